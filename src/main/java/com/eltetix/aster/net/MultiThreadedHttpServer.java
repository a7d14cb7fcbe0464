/*
 * Spreads HTTP serving over a fixed set of threads, each running its own EventDriver loop and
 * EventDrivenHttpServer. The constructor starts the threads and blocks on this object's monitor
 * until every thread has published its server or failed. Thread 0 also watches the listening
 * channel for accepts, and addConnectionInternal posts each new socket to a randomly chosen
 * thread's driver. Handler changes, flushes, lingering and shutdown work by posting a callback to
 * every thread's EventDriver; the blocking ones then wait until a shared counter reaches
 * numThreads_. This object's monitor guards the shared vectors and counters and is also the object
 * waited on and notified.
 */
package com.eltetix.aster.net;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.Vector;

// Runs one EventDrivenHttpServer per thread. Thread 0 accepts incoming
// connections and hands each one to a randomly chosen thread.
public class MultiThreadedHttpServer extends HttpServer {

  public MultiThreadedHttpServer(
      int numThreads,
      int port) 
  throws IOException, InterruptedException {
    // Uses the default idle timeout, no termination callback, and unencrypted reads and writes.
    this(numThreads, port, httpServerDefaultIdleTimeoutSecs_, null, false, false);
  }  
  
  /**
   * MultiThreadedHttpServer constructor.
   *
   * The constructor mirrors the superclass constructor; each thread gets
   * its own EventDrivenHttpServer using the given idle timeout. Returns
   * once all threads have initialized their servers.
   */
  public MultiThreadedHttpServer(
      int numThreads,
      int port,
      int idleTimeoutSecs,
      Function.IFunc3<Void, TerminationReason, TcpEndpointPair, Long> terminationCb,
      boolean encryptedReads,
      boolean encryptedWrites)
  throws IOException, InterruptedException {
    super(null, numThreads, port, idleTimeoutSecs, terminationCb, encryptedReads, encryptedWrites);

    // Fills one null slot per thread first, so that each thread can set its server at its own
    // index; Vector.set throws if that index does not exist yet.
    for (int i=0; i<numThreads; ++i) {
      httpServerVec_.add(null);
    }
    for (int i=0; i<numThreads; ++i) {
      // Each thread runs threadFunc with its index, which is also its slot in httpServerVec_.
      Thread thd = new Thread(new ThreadFuncRunnable(this, i));
      threadVec_.add(thd);
      thd.start();
    }
    
    // Checking the count under the lock covers threads that finished setting up before the
    // constructor got here. With 4 threads and 3 already done, it waits until the fourth raises
    // the count to 4 and calls notifyAll.
    synchronized(this) {
      if (numInitialized_ < numThreads_) {
        this.wait();
      }
    }
    // initError_ is set by ThreadFuncRunnable when a thread throws. close() posts an exit only to
    // threads that stored a server, then joins all of them.
    if (initError_ != null) {
      // A thread failed to set up its server: stop the others.
      try {
        close();
      } catch (Exception e) {
        // The setup failure is the one reported.
      }
      throw new IOException(initError_);
    }
  }

  /**
   * Posts a loop-exit callback to every live thread's driver, then joins the threads, then closes
   * the superclass part; the exits are posted before any join.
   */
  public void close()
  throws Exception {
    synchronized (this) {
      // Null slots are skipped: they belong to threads that failed before storing a server or that
      // have already left their loop.
      for (EventDrivenHttpServer server : httpServerVec_) {
        if (server != null) {
          EventDriver ed = server.eventdriver();
          assert ed != null;
          Function.IFunc0<Void> cb =
              new HttpServer.MakeLoopExitCallback(ed, 1);
          ed.addEvent(cb);
        }
      }
    }

    // The join happens outside the lock because each thread takes this monitor after its loop
    // returns to clear its slot; joining while holding the lock would deadlock.
    for (Thread thd : threadVec_) {
      thd.join();
    }
    threadVec_.clear();
    
    // By now every thread has closed its own server and driver.
    super.close();
  }

  /**
   * Posts one registration callback to each thread and returns only after all numThreads_ of them
   * have reported through the shared counter.
   */
  public void registerHandler(
      String uri,
      Function.IFunc2<Void, HttpRequest, HttpResponse> cb)
  throws IOException, InterruptedException {
    // A fresh counter per call, shared only by this call's callbacks, so that concurrent calls do
    // not mix their counts.
    Ref<Integer> numDone =  new Ref<Integer>(0);
    synchronized (this) {
      for (EventDrivenHttpServer server : httpServerVec_) {
        EventDriver ed = server.eventdriver();
        assert ed != null;
        Function.IFunc0<Void> callback =
            new RegisterHandlerWithNotifyCallback(
                server,
                uri,
                cb,
                this,
                numThreads_,
                numDone);
        ed.addEvent(callback);
      }
    }
    // The while loop re-checks the count, so a notify sent before the caller reaches this wait is
    // not lost. With 3 threads whose callbacks have all finished already, the count is 3 and the
    // caller never waits.
    synchronized (this) {
      while (numDone.val() < numThreads_) {
        this.wait();
      }
    }
  }
  
  /**
   * Same pattern as registerHandler: one callback per thread, then wait until the shared count
   * equals numThreads_.
   */
  public void unregisterHandler(String uri)
  throws IOException, InterruptedException {
    Ref<Integer> numDone =  new Ref<Integer>(0);
    synchronized(this) {
      for (EventDrivenHttpServer server : httpServerVec_) {
        EventDriver ed = server.eventdriver();
        assert ed != null;
        UnregisterHandlerWithNotifyCallback cb =
            new UnregisterHandlerWithNotifyCallback(
                server,
                uri,
                this,  // object caller blocks upon
                numThreads_,
                numDone);
        ed.addEvent(cb);
      }
    }
    synchronized (this) {
      while (numDone.val() < numThreads_) {
        this.wait();
      }
    }
  }
  
  /**
   * Does not wait: it returns before any thread has applied the setting.
   */
  public void enableLinger()
  throws IOException {
    synchronized(this) {
      for (EventDrivenHttpServer server : httpServerVec_) {
        EventDriver ed = server.eventdriver();
        assert ed != null;
        Function.IFunc0<Void> cb = new EnableLingerCallback(server);
        ed.addEvent(cb);
      }
    }
  }
  
  /**
   * Blocks until every thread's flushCallbacksWithNotify call has been counted.
   */
  public void flushCallbacks()
  throws Exception {
    Ref<Integer> numDone = new Ref<Integer>(0);
    synchronized (this) {
      for (EventDrivenHttpServer server : httpServerVec_) {
        EventDriver ed = server.eventdriver();
        assert ed != null;
        Function.IFunc0<Void> cb = new FlushCallbacksWithNotifyCallback(server, this, numThreads_, numDone);
        ed.addEvent(cb);
      }
    }
    
    synchronized (this) {
      while (numDone.val() < numThreads_) {
        this.wait();
      }
    }
  }
    
  /**
   * Reads the slot under the lock because threads fill and clear their slots concurrently.
   */
  public EventDriver threadEventDriver(int threadIndex) {
    assert threadIndex < numThreads_;
    synchronized (this) {
      return httpServerVec_.get(threadIndex).eventdriver();
    }
  }
  
  public void suspendConnection(SocketChannel clisock) {
    assert false;
  }
  
  public void resumeConnection(SocketChannel clisock) {
    assert false;    
  }  

  /**
   * Hands the connection to a randomly chosen thread.
   */
  protected void addConnectionInternal(
      SocketChannel clisock,
      String peerIp,
      int peerPort)
  throws IOException {
    final Random generator = new Random();

    // floorMod keeps the index in [0, numThreads_) even when nextInt is negative. For example, -7
    // with 4 threads gives 1, where -7 % 4 would give -3.
    int chosen = Math.floorMod(generator.nextInt(), numThreads_);
    // The connection is handed over as an event, so addConnectionCallback runs on the chosen
    // thread's own loop.
    synchronized (this) {
      EventDriver ed = httpServerVec_.get(chosen).eventdriver();
      assert ed != null;
      Function.IFunc0<Void> cb =
          new AddConnectionCallback(
              httpServerVec_.get(chosen),
              clisock,
              peerIp,
              peerPort);

      ed.addEvent(cb);
    }
  }

  /**
   * Per-thread thread function.
   */
  private void threadFunc(int threadNum)
  throws Exception {
    // Each thread creates and owns its driver and server; nothing else closes them.
    EventDriver ed = new EventDriver();
    EventDrivenHttpServer httpServer = new EventDrivenHttpServer(
        ed,
        0,
        idleTimeoutSecs_,
        terminationCb_,
        encryptedReads_,
        encryptWrites_);

    // Publishes the server and counts it. The last thread to do so wakes the constructor and
    // thread 0.
    synchronized (this) {
      httpServerVec_.set(threadNum, httpServer);
      ++numInitialized_;
      if (numInitialized_ == numThreads_) {
        this.notifyAll();
      }
    }

    // Only thread 0 registers the listening channel, so every accept is handled on thread 0's loop
    // by acceptNewConnection.
    if (threadNum == 0 && listenSockChannel_ != null) {
      // This thread accepts incoming connections and distributes them
      // among the participating threads.
      AcceptNewConnectionCallback acceptCb = new AcceptNewConnectionCallback(this);
      ed.registerChannel(listenSockChannel_, acceptCb, SelectionKey.OP_ACCEPT);

      // Thread 0 holds back its loop until every slot holds a server, so accepting starts only
      // when all threads can take connections.
      synchronized(this) {
        if (numInitialized_ < numThreads_) {
          this.wait();
        }
      }
    }

    // Start thread event loop
    ed.loop();

    // Clears the slot once the loop has returned, so close() and later lookups skip this thread.
    synchronized (this) {
      httpServerVec_.set(threadNum,null);
    }
    
    // The server is closed before the driver it was built on.
    httpServer.close();
    httpServer = null;
    ed.close();
    ed = null;
  }

  /**
   * All data structure accesses protected by MultiThreadedHttpServer lock.
   */
  private Vector<Thread> threadVec_ = new Vector<Thread>();
  /**
   * Slot i holds thread i's server; it is null before that thread publishes it and after its loop
   * ends.
   */
  private Vector<EventDrivenHttpServer> httpServerVec_ = new Vector<EventDrivenHttpServer>();
  /**
   * Counts threads that stored their server, plus threads that failed before storing one.
   */
  private int numInitialized_ = 0;
  /**
   * Holds the last exception thrown by any thread's threadFunc.
   */
  private Exception initError_ = null;

  /**
   * Runs threadFunc for one thread index and turns a failure into a count plus initError_, so that
   * the constructor does not wait forever.
   */
  class ThreadFuncRunnable implements Runnable {
    private final MultiThreadedHttpServer server_;
    private final int threadNum_;

    public ThreadFuncRunnable(
        MultiThreadedHttpServer server,
        int threadNum) {
      server_ = server;
      threadNum_ = threadNum;
    }

    public void run() {
      try {
        server_.threadFunc(threadNum_);
      } catch (Exception e) {
        e.printStackTrace();
        synchronized (server_) {
          // A thread that failed to set up its server counts as done, so
          // that the constructor stops waiting and reports the failure.
          server_.initError_ = e;
          // Counts the failed thread only if its slot is still null, meaning it failed before
          // threadFunc counted it. With 3 threads, if one fails while creating its driver and the
          // others succeed, the count still reaches 3 and notifyAll fires.
          if (server_.httpServerVec_.get(threadNum_) == null &&
              ++server_.numInitialized_ == server_.numThreads_) {
            server_.notifyAll();
          }
        }

        assert false;
      }
    }
  }
  
  /**
   * Callback to add a connection to a specific thread's server.
   */
  private static class AddConnectionCallback
      implements Function.IFunc0<Void> {
    private final EventDrivenHttpServer server_;
    private final SocketChannel clisock_;
    private final String peerIp_;
    private final int peerPort_;
    
    public AddConnectionCallback(
        EventDrivenHttpServer server,
        SocketChannel clisock,
        String peerIp,
        int peerPort) {
      server_ = server;
      clisock_ = clisock;
      peerIp_ = peerIp;
      peerPort_ = peerPort;
    }
    
    /**
     * Runs on the thread that owns the target server, not on the thread that accepted the socket.
     */
    public Void invoke()
    throws Exception {
      server_.addConnectionCallback(clisock_, peerIp_, peerPort_);
      return null;
    }
  }
  
  /**
   * Accept callback for new connections.
   */
  private static class AcceptNewConnectionCallback
      implements Function.IFunc1<Void, SelectionKey> {
    private final MultiThreadedHttpServer server_;

    public AcceptNewConnectionCallback(
        MultiThreadedHttpServer server) {
      server_ = server;
    }

    /**
     * Called by thread 0's driver when the listening channel is ready to accept.
     */
    @Override
    public Void invoke(SelectionKey key)
    throws Exception {
      server_.acceptNewConnection(key);
      return null;
    }
  }

  // Enable lingering
  private static class EnableLingerCallback
      implements Function.IFunc0<Void> {
    private final EventDrivenHttpServer server_;

    public EnableLingerCallback(
        EventDrivenHttpServer server) {
      server_ = server;
    }

    @Override
    public Void invoke() throws Exception {
      // Runs on the owning thread's loop, so the server is changed only from its own thread.
      server_.enableLinger();
      return null;
    }
  }
  
  // Register handler
  private static class RegisterHandlerWithNotifyCallback
      implements Function.IFunc0<Void> {
    private final EventDrivenHttpServer server_;
    private final Function.IFunc2<Void, HttpRequest, HttpResponse> cb_;
    private final String uri_;
    /**
     * The MultiThreadedHttpServer whose monitor the caller waits on.
     */
    private final Object lock_;
    private final int numThreads_;
    private final Ref<Integer> numDone_;

    public RegisterHandlerWithNotifyCallback(
        EventDrivenHttpServer server,
        String uri,
        Function.IFunc2<Void, HttpRequest, HttpResponse> cb,
        Object lock,
        int numThreads,
        Ref<Integer> numDone) {
      server_ = server;
      uri_ = uri;
      cb_ = cb;
      lock_ = lock;
      numThreads_ = numThreads;
      numDone_ = numDone;
    }

    /**
     * After registering on this thread, it reads the shared count under the lock and wakes the
     * waiting caller once the count has reached numThreads_.
     */
    public Void invoke()
    throws Exception {
      server_.registerHandlerWithNotify(uri_, cb_, lock_, numDone_);
      synchronized (lock_) {
        if (numDone_.val() == numThreads_) {
          lock_.notifyAll();
        }
      }
      return null;
    }
  }
  
  // Unregister handler
  private static class UnregisterHandlerWithNotifyCallback
      implements Function.IFunc0<Void> {
    private final EventDrivenHttpServer server_;
    private final String uri_;
    private final Object lock_;
    private final int numThreads_;
    private final Ref<Integer> numDone_;

    public UnregisterHandlerWithNotifyCallback(
        EventDrivenHttpServer server,
        String uri,
        Object lock,
        int numThreads,
        Ref<Integer> numDone) {
      server_ = server;
      uri_ = uri;
      lock_ = lock;
      numThreads_ = numThreads;
      numDone_ = numDone;
    }

    /**
     * Same as the register callback: unregister on this thread, then notify the caller once the
     * shared count equals numThreads_.
     */
    public Void invoke()
    throws Exception {
      server_.unregisterHandlerWithNotify(uri_, lock_, numDone_);
      synchronized (lock_) {
        if (numDone_.val() == numThreads_) {
          lock_.notifyAll();
        }
      }
      return null;
    }
  }

  // Flush callbacks
  private static class FlushCallbacksWithNotifyCallback
      implements Function.IFunc0<Void> {
    private final EventDrivenHttpServer server_;
    private final Object lock_;
    private final int numThreads_;
    private final Ref<Integer> doneFlush_;

    public FlushCallbacksWithNotifyCallback(
        EventDrivenHttpServer server,
        Object lock,
        int numThreads,
        Ref<Integer> doneFlush) {
      server_ = server;
      lock_ = lock;
      numThreads_ = numThreads;
      doneFlush_ = doneFlush;
    }

    /**
     * Flushes this thread's server, then wakes the caller once every thread has been counted in
     * doneFlush_.
     */
    public Void invoke()
    throws Exception {
      server_.flushCallbacksWithNotify(lock_, doneFlush_);
      synchronized(lock_) {
        if (doneFlush_.val() == numThreads_) {
          lock_.notifyAll();
        }
      }
      return null;
    }
  }
}
