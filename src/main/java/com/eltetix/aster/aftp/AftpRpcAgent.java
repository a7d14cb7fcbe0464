/*
 * Client side of the AFTP protocol for one server address: it builds request messages, sends them
 * as RPCs over HTTP through a generated service stub, and turns RPC status into an AsyncResult or
 * an AftpException. The session, null and get-attr calls read the outcome right after the stub
 * call returns, while open, write, read and close attach completion callbacks that post the
 * caller's callback to the event driver. Every request goes through populateHeader, which rejects
 * an ended session, starts a session lazily and takes a slot for reads and writes; processResponse
 * gives the slot back. A bad-session reply resets the client id, re-runs the original command and
 * queues other failed commands until the new session exists.
 */
package com.eltetix.aster.aftp;

import com.eltetix.aster.net.EventDriver;
import com.eltetix.aster.net.Function.IFunc0;
import com.eltetix.aster.net.Function.IFunc1;
import com.eltetix.aster.net.HttpClient;
import com.eltetix.aster.net.Rpc;
import com.eltetix.aster.net.RpcClientOnHttp;
import com.eltetix.aster.net.RpcResponseHeader.RpcStatus;
import com.eltetix.aster.net.TestErrorInjectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class AftpRpcAgent
{
    private static Logger         Log = Logger.getLogger(AftpRpcAgent.class);
    /**
     * Sentinel values for clientId_: 0 means no session yet, -1 means endSession was called;
     * startSession treats only values above 0 as an open session.
     */
    public static long SESSION_UNINITIALIZED = 0;
    public static long SESSION_CLOSED = -1;
    
    private EventDriver ed_;
    private HttpClient  httpClient_;
    private String      ip_;
    protected RuntimeParams  runtimeParams_;
    /**
     * Generated client stub; every call pairs an xxxAllocateRpc with the matching send method on
     * the same Rpc object.
     */
    private AftpService serverStubProvider_;
    // Min value for clientId id/serverInstance
    private static final long  MinimumIdValue = 1000000;
    // If clientslots exceed this limit, we must exit the event loop after
    // completing one request or after one quantum has expired
    private float hardLimitPct_;
    // If client slots exceed soft limit, and if there is some other event
    // ready, bail out of event loop to service it. If there are no other events
    // keep looping.
    private float softLimitPct_;
    //    If client slots exceed soft limit, start a quantum timer
    //    when this timer expires, bail out of event loop after this
    //    request.
    private int   exitQuantumMs_;
    // event id. we set this when we detect that we have close to max
    // slots in use. Use to cancel quantum timer when slot becomes non-full
    private int   exitOnLimits_ = -1;
    //    nesting level when enabled
    private int   exitNestingLevel_ = -1;
    //    set if quantum exceeded
    private boolean exitQuantumExpired_; 
    /**
     * RPC timeout applied to every request, in milliseconds, set from a seconds property in the
     * constructor.
     */
    public int aftpClientTimeoutMSecs_;

    /**
     * Null when no session restart is under way; while a restart is pending it collects commands
     * to rerun once startSession finishes, and populateHeader drains it to the event driver.
     */
    private Vector<IFunc0<Void>> onSessionStarted_;
    


    /**
     * Wires HttpClient, RpcClientOnHttp and the service stub together, then reads slot limits and
     * the timeout from system properties; no session is opened here.
     */
    public AftpRpcAgent(
            EventDriver ed,
            String ip,
            short port) throws UnknownHostException
    {
        // Must be created first because the limits below and every request read their state from
        // it.
        runtimeParams_ = new RuntimeParams();
        ed_      = ed;
        ip_      = ip;
        
        httpClient_ = new HttpClient(ed_, ip, port);
        
        RpcClientOnHttp rpcClient = new RpcClientOnHttp(httpClient_);
        AftpService service = AftpService.clientStub(rpcClient);

        runtimeParams_.clientDesc_      = null;
        serverStubProvider_ = service;

        // Integer.getInteger returns the default when the property is absent or not a number; the
        // integer is widened into the float field.
        hardLimitPct_ = Integer.getInteger(
                "com.eltetix.aster.aftp.slotsHardLimitPct", 90);

        // A soft limit of 0 percent makes takeSlot enter the limit loop whenever any slot is in
        // use and the event driver has ready events.
        softLimitPct_ = Integer.getInteger(
                "com.eltetix.aster.aftp.slotsSoftLimitPct", 0);

        exitQuantumMs_ = Integer.getInteger(
                "com.eltetix.aster.aftp.slotQuantumMs", 100);

        if (Log.isTraceEnabled())
        {
          Log.trace("Slot limit pcts soft=" + softLimitPct_ + " hard="
              + hardLimitPct_);
        }
        // The property is in seconds; the default of 3*60 gives 180 seconds, stored as 180000
        // milliseconds.
        aftpClientTimeoutMSecs_ = 1000*Integer.getInteger(
                "com.eltetix.aster.aftp.rpcTimeoutSecs", 3*60);

        onSessionStarted_ = null;
    }

    
    /**
     * Synchronized so concurrent callers close the HTTP client once; nulling httpClient_ is what
     * marks the agent as closed.
     */
    public synchronized void close() throws IOException
    {
        if (!isClosed())
        {
            httpClient_.close();
            httpClient_ = null;
            ed_ = null;
        }

    }
    
    /**
     * Closed state is derived from the HTTP client reference rather than a separate flag.
     */
    private boolean isClosed()
    {
        return (null == httpClient_);
    }

    
    /**
     * Always returns true so the assert in finalize never fails; it exists to log the warning only
     * when assertions are enabled.
     */
    private boolean finalizeAssertion()
    {
        if (!isClosed())
        {
            String msg = "This object was not explicitly closed";
            Log.warn(msg);
        }
        return true;
    }
    
    /**
     * Safety net for agents dropped without close(); close() is a no-op if it already ran.
     */
    protected void finalize() throws Throwable
    {
        assert finalizeAssertion();
        close();
    }
    
    
    
    /**
     * Round-trip with no payload, used to check the connection; it does not require a session, so
     * the header carries whatever clientId_ currently holds.
     */
    public void nullRpc() throws Exception
    {
        Log.trace("nullRpc()");
        assert !isClosed(): "This agent is closed";
        //
        //  Prepare a request
        //

        boolean useSlot = false;
        
        NullOpReq request = new NullOpReq();

        // No client id required and no slot taken, so this works before startSession and cannot
        // trigger the slot loop.
        populateHeader(request.headerMutable(), false, false);

        //
        //  All set. Invoke rpc.
        //
        Rpc<NullOpReq, NullOpRes> rpc = serverStubProvider_.nullOpAllocateRpc();
        rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
        rpc.requestIs(request);

        serverStubProvider_.nullOp(rpc);
        
        // No callback is registered, so the response status is read directly after the stub call
        // returns.
        AsyncResult result = processResponse("null", rpc, useSlot);
        if (result.isError())
            throw result.exception();        

        NullOpRes response = rpc.response();
        
        // Also records the server instance and maxSlots the first time the server reports them.
        checkHeader(request.header(), response.header());

    }

    
    /**
     * Idempotent while a session is open: a positive client id means a session already exists and
     * nothing is sent.
     */
    public void startSession() throws Exception
    {
        Log.trace("startSession()");
        assert !isClosed(): "This agent is closed";
        boolean useSlot = false;
        
        if (runtimeParams_.clientId_ > SESSION_UNINITIALIZED)
        {
            assert null != runtimeParams_.clientDesc_;
            if (Log.isDebugEnabled())
            {
                Log.debug("Active session already open: " 
                        + runtimeParams_.clientId());
            }
            return;
        }

        // Reset so checkHeader adopts the instance number reported for the new session.
        runtimeParams_.serverInstance_ = -1;
        StartSessionReq request = new StartSessionReq();

        // Passes requireClientId=false, so populateHeader does not call back into startSession; it
        // still throws if the session was ended (client id -1).
        populateHeader(request.headerMutable(), false, false);

        // A fresh description per session, of the form C-<epoch millis>-<random UUID>.
        runtimeParams_.clientDesc_ = newClientDesc();
        request.clientDescIs(runtimeParams_.clientDesc_);
        
        //
        //  All set. Invoke rpc.
        //
        Rpc<StartSessionReq, StartSessionRes> rpc =
                serverStubProvider_.startSessionAllocateRpc();
        rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
        rpc.requestIs(request);

        serverStubProvider_.startSession(rpc);
        
        AsyncResult result = processResponse("startsession", rpc, useSlot);
        if (result.isError())
            throw result.exception();

        StartSessionRes response = rpc.response();
        
        checkHeader(request.header(), response.header());

        // A reply without a client id is treated as a protocol error, leaving clientId_ at 0 so
        // the next request that needs a session tries again.
        if (!response.clientIdExists())
        {
            throw new AftpException("start session did not return client id"
                    + " (unexpected)");
        }
        else if (Log.isTraceEnabled())
        {
            Log.trace("Client id from start session="+response.clientId());
        }
        
        runtimeParams_.clientId_ = response.clientId();

        // Limits are only overwritten when present; otherwise the previous values (0 at first)
        // stay and read() treats 0 as no limit.
        if (response.maxReadSizeBytesExists())
        {
          runtimeParams_.maxReadSizeBytes_ = response.maxReadSizeBytes();
        }
        if (response.maxWriteSizeBytesExists())
        {
          runtimeParams_.maxWriteSizeBytes_ = response.maxWriteSizeBytes();
        }
    }

    
    
    
    /**
     * Ends the server session; afterwards populateHeader rejects every request, including a new
     * startSession.
     */
    public void endSession() throws Exception
    {
        Log.trace("endSession()");
        assert !isClosed(): "This agent is closed";
        //
        //  No fields in end session req
        //
        //
        //  Prepare a request
        //

        boolean useSlot = false;
        
        EndSessionReq request = new EndSessionReq();

        populateHeader(request.headerMutable(), false, false);

        Rpc<EndSessionReq, EndSessionRes> rpc =
                serverStubProvider_.endSessionAllocateRpc();

        rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
        rpc.requestIs(request);

        serverStubProvider_.endSession(rpc);

        // Set before the response is checked, so the session is treated as ended even when the RPC
        // fails or times out.
        runtimeParams_.clientId_ = SESSION_CLOSED;
        
        AsyncResult result = processResponse("end session", rpc, useSlot);
        if (result.isError())
            throw result.exception();

    }
    
    
    
    /**
     * Convenience form: read-only, no create, exclusive or truncate options.
     */
    public void open(
            final String path,
            AftpOpenDoneCallback cb) throws Exception
    {
      open(path,
           AftpConstants.OPEN_NONE,
           Mode.AFTP_RO,
           cb);
    }
    
    
    /**
     * Builds the open request inside a command object so the same command can be replayed as the
     * retry when the server reports a bad session.
     */
    public void open(
            final String path,
            final int openFlagBits,
            final Mode mode,
            AftpOpenDoneCallback cb) throws Exception
    {
      //  No open slot for this
      boolean useSlot = false;
      AftpRpcAgent agent = this;
      // The command's fields copy the arguments so a replay later, from the event driver, rebuilds
      // the request with the same path, flags and mode.
      IFunc0<Void> command = new IFunc0<Void>()
      {

        @Override
        public Void invoke() throws Exception
        {
          Log.trace("open()");
          assert !isClosed(): "This agent is closed";

          //
          //  Translate the open flag bits into create options.
          //
          final boolean createFlag = ((AftpConstants.OPEN_CREATE
              & bits_) > 0);
          // Each option is true when its constant's bits overlap openFlagBits; for example
          // OPEN_CREATE|OPEN_TRUNCATE gives create and trunc true and exclusive false.
          final boolean exclusiveFlag = ((AftpConstants.OPEN_EXCLUSIVE
              & bits_) > 0);
          final boolean truncateFlag = ((AftpConstants.OPEN_TRUNCATE
              & bits_) > 0);

          OpenReq request = new OpenReq();

          // Requires a client id, so the first open on a fresh agent starts the session
          // synchronously here; opens take no slot.
          populateHeader(request.headerMutable(), true, false);

          request.pathIs(path_);
          request.createHowMutable().createIs(createFlag);
          request.createHowMutable().exclusiveIs(exclusiveFlag);
          request.createHowMutable().truncIs(truncateFlag);
          request.modeIs(mode_);

          Rpc<OpenReq, OpenRes> rpc = serverStubProvider_.openAllocateRpc();
          rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
          rpc.requestIs(request);

          // this is the command itself, handed over as the retry action; agent is passed
          // explicitly because this no longer refers to the outer agent inside the anonymous
          // class.
          OpenDoneCallback openDone = new OpenDoneCallback(agent, this, cb_,
              useSlot);
          rpc.clientResponseCallbackIs(openDone);
            
          serverStubProvider_.open(rpc);
          return null;
        }

        private String path_ = path;
        private int bits_ = openFlagBits;
        private Mode mode_ = mode;
        private AftpOpenDoneCallback cb_ = cb;
      };

      // The first attempt runs immediately on the caller's thread; only retries go through the
      // event driver.
      command.invoke();
    }

    
    /**
     * Sends one write with the stream as payload; completion is reported through cb via
     * WriteDoneCallback.
     */
    public void write(
            final long fh,
            final long offset,
            final ByteArrayOutputStream data,
            final StableHow stableHow,
            final AftpWriteDoneCallback cb) throws Exception
    {
      boolean useSlot = true;
      // The size check runs once, before the command is built, so a replay after a bad session is
      // not checked again against a possibly changed limit.
      if (data.size() > runtimeParams_.maxWriteSizeBytes_)
      {
          AftpError err = new AftpError(ReturnCode.AFTP_REQUEST_TOO_BIG,
              "Write size requested larged than allowed");
          throw new AftpException(err.getMessage());
      }
      
      IFunc0<Void> command = new IFunc0<Void>()
      {

        @Override
        public Void invoke() throws Exception
        {
          Log.trace("write()");
          assert !isClosed(): "This agent is closed";

          WriteReq request = new WriteReq();
          
          // Writes count against the server's slot limit; this may start a session and may run the
          // nested event loop in takeSlot before returning.
          populateHeader(request.headerMutable(), true, true);
          
          request.fhIs(fh_);
          if (Log.isTraceEnabled())
          {
              Log.trace("handle="+fh_
                        +" offset="+offset_
                        +" len="+data_.size());
          }
          
          request.offsetBytesIs(offset);
          request.stableHowIs(stableHow);
          request.sizeBytesIs(data.size());
          Rpc<WriteReq, WriteRes> rpc =
              serverStubProvider_.writeAllocateRpc();
          rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
          rpc.requestIs(request);
          rpc.requestPayloadIs(data_);

          // The slot flag is true so processResponse returns the slot taken in populateHeader when
          // the reply arrives.
          WriteDoneCallback writeCb =
                  new WriteDoneCallback(this, cb_, true);
          rpc.clientResponseCallbackIs(writeCb);
          // When the test injection point reports it handled the rpc, the stub is not called and
          // the command returns as if the write had been sent.
          if(TestErrorInjectionManager.instance()
                  .errorInjectionPoint("aftp.rpc.write", ed_, rpc))
          {
              Log.info("Injected rpc error for write");
              return null;
          }
          serverStubProvider_.write(rpc);
          
          Log.trace("write sent");
          return null;
        }

        private long fh_ = fh;
        private long offset_ = offset;
        private ByteArrayOutputStream data_ = data;
        private StableHow stableHow_ = stableHow;
        private AftpWriteDoneCallback cb_ = cb;
        
      };
      
      // First attempt runs synchronously; a bad-session reply makes WriteDoneCallback schedule
      // this same command again.
      command.invoke();
    }

    

    
    /**
     * Sends one read for up to size bytes; the server may return fewer bytes or report end of
     * file.
     */
    public void read(
            final long fh,
            final long offset,
            int size,
            final AftpReadDoneCallback cb) throws Exception
    {
      boolean useSlot = true;
      
      // 0: the server set no maximum
      if (runtimeParams_.maxReadSizeBytes_ > 0 && size > runtimeParams_.maxReadSizeBytes_)
      {
        Log.debug ("Read size " + size + " requested larger than allowed "
            + runtimeParams_.maxReadSizeBytes_ + ". Truncating request");
          size = runtimeParams_.maxReadSizeBytes_;
      }
      
      // size is reassigned above, so this final copy is what the anonymous command can capture;
      // e.g. a request of 100000 with a 65536 limit becomes 65536 here.
      final int requested = size;
      
      IFunc0<Void> command = new IFunc0<Void>()
      {

        @Override
        public Void invoke() throws Exception
        {
          Log.trace("read()");
          assert !isClosed(): "This agent is closed";
          //
          //  Prepare a request
          //
          ReadReq request = new ReadReq();

          // Like write, a read takes a slot that processResponse in ReadDoneCallback gives back.
          populateHeader(request.headerMutable(), true, true);

          request.fhIs(fh_);
          request.offsetBytesIs(offset_);
          request.sizeBytesIs(size_);

          Rpc<ReadReq, ReadRes> rpc =  serverStubProvider_.readAllocateRpc();
          rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
          rpc.requestIs(request);

          // The requested size travels with the callback for trace output of returned versus
          // requested bytes.
          ReadDoneCallback readCb =
                  new ReadDoneCallback(this, size_, cb_, true);
          rpc.clientResponseCallbackIs(readCb);

          if (Log.isTraceEnabled())
              Log.trace("Sending read request. size=" + size_);
          
          // When the test injection point claims the rpc, it is not sent from here.
          if(TestErrorInjectionManager.instance()
                  .errorInjectionPoint("aftp.rpc.read", ed_, rpc))
          {
              Log.info("Injected rpc error for read");
              return null;
          }

          serverStubProvider_.read(rpc);
          return null;
        }

        private long fh_ = fh;
        private long offset_ = offset;
        private int size_ = requested;
        private AftpReadDoneCallback cb_ = cb;
      };

      command.invoke();
    }

    


    /**
     * Closes a server file handle; syncOnClose is forwarded in the request, and the outcome is
     * posted to cb.
     */
    public void close(final long fh,
            final boolean syncOnClose,
            final AftpOpDoneCallback cb) throws Exception
    {
        boolean useSlot = false;
        IFunc0<Void> command = new IFunc0<Void>()
                {

                    @Override
                    public Void invoke() throws Exception
                    {
                      Log.trace("close()");
                      assert !isClosed(): "This agent is closed";
                      //
                      //  A Fh and bool fields for a close
                      //

                      CloseReq request = new CloseReq();
                      
                      // Needs a session but no slot, so close is never blocked by the slot limits.
                      populateHeader(request.headerMutable(), true, false);
                      request.fhIs(fh_);
                      request.syncIs(sync_);

                      Rpc<CloseReq, CloseRes> rpc =
                              serverStubProvider_.closeAllocateRpc();

                      rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
                      rpc.requestIs(request);

                      // Slot flag false matches the false passed to populateHeader above, keeping
                      // the slot count balanced.
                      CloseDoneCallback closeCb =
                              new CloseDoneCallback(this, cb_, false);
                      rpc.clientResponseCallbackIs(closeCb);

                      serverStubProvider_.close(rpc);
                      
                      return null;
                    }
                    
                    private long fh_ = fh;
                    private boolean sync_ = syncOnClose;
                    private final AftpOpDoneCallback cb_ = cb;
                };
        
        command.invoke();
    }
    
 
    /**
     * Synchronous attribute lookup; errors are thrown instead of delivered through a callback, and
     * checkHeader is not applied to this reply.
     */
    public GetAttrRes getAttr(String path) throws Exception
    {
        Log.trace("getAttr");
        assert !isClosed(): "This agent is closed";
        boolean useSlot = false;
        //
        //  Make a request:
        //
        //  string  path
        //
        
        GetAttrReq request = new GetAttrReq();
        
        // May start a session first if none exists yet.
        populateHeader(request.headerMutable(), true, false);
        request.pathIs(path);

        Rpc<GetAttrReq, GetAttrRes> rpc =
                serverStubProvider_.getAttrAllocateRpc();
        rpc.timeoutMsecsIs(aftpClientTimeoutMSecs_);
        rpc.requestIs(request);


        serverStubProvider_.getAttr(rpc);
        
        // A bad-session reply is only thrown here; this path does not go through the retry logic
        // in maybeHandleResult.
        AsyncResult result = processResponse("get attr", rpc, useSlot);
        if (result.isError())
            throw result.exception();

        GetAttrRes attrs = rpc.response();


        return attrs;
    }
    

    
    /**
     * maxSlots_ starts at Integer.MAX_VALUE and only shrinks once a reply header carries maxSlots.
     */
    public boolean hasSlots()
    {
        return runtimeParams_.slots_ < runtimeParams_.maxSlots_;
    }
    
    
    private String newClientDesc()
    {
        return "C-" + System.currentTimeMillis() + "-" +
                UUID.randomUUID().toString();
    }
    
    
    /**
     * Reserves one in-flight slot, first servicing outstanding responses in a nested event loop
     * when usage is high; throws if still at the maximum afterwards.
     */
    private synchronized void takeSlot() throws Exception
    {
        // Limits are percentages of maxSlots_ truncated to int; with maxSlots 10, 90 percent and 0
        // percent they are 9 and 0.
        int hardLimit = (int)(runtimeParams_.maxSlots_*hardLimitPct_/100.0);
        int softLimit = (int)(runtimeParams_.maxSlots_*softLimitPct_/100.0);
        int slots = runtimeParams_.slots_;
        if (Log.isTraceEnabled())
        {
          Log.trace("slots=" + slots + " hard limit=" + hardLimit
              + " soft limit=" + softLimit);
        }
        
        // if slot stats are non-zero enter event loop to service some
        // outstanding responses. This would need to be done only in the
        // top level when reentrancy exists (ideally never)
        // If slots exceed hard limit, loop till we get one slot by servicing
        // exactly one or more outstanding requests.
        // if a quantum timer is set, and it expires, bail out of loop
        if (0 != slots &&
              (slots >= hardLimit ||
                (slots >= softLimit && ed_.hasReadyEvents())))
        {
          Log.debug ("Slot limit reached. Servicing some responses");
          // Records the level of the loop about to start so putSlot can ask the driver to leave
          // exactly that level.
          exitNestingLevel_ = ed_.nestingLevel() + 1;
          exitQuantumExpired_ = false;
          // Quantum timer: after exitQuantumMs_ it only sets a flag, which putSlot uses to allow
          // an exit below the hard limit even when events are ready.
          exitOnLimits_ = ed_.addEvent(new IFunc0<Void>()
          {

            @Override
            public Void invoke()
            {
              Log.trace("Quantum expired");
              exitQuantumExpired_ = true;
              return null;
            }
          }, exitQuantumMs_);
          
          // Runs until putSlot cancels the timer and requests exit; responses handled inside call
          // putSlot through processResponse.
          ed_.loop();
          // putSlot resets exitOnLimits_ to -1 when it ends the loop, so this holds only if the
          // loop ended through putSlot.
          assert -1 == exitOnLimits_;
          exitNestingLevel_ = -1;

          if (Log.isTraceEnabled())
          {
            Log.trace("Slot loop completed. slots=" + runtimeParams_.slots_);
          }
        }
        
        // Example: maxSlots 10 and 10 slots still in use after the loop gives this exception
        // rather than exceeding the server limit.
        if (runtimeParams_.slots_ >= runtimeParams_.maxSlots_)
        {
            throw new AftpException("Unable to allocate more slots");
        }

        runtimeParams_.slots_++;
        if (Log.isTraceEnabled())
        {
          Log.trace("takeSlot - slots in use=" + runtimeParams_.slots_);
        }
    } 

    
    /**
     * Releases one slot and, if takeSlot is waiting in its nested loop, decides whether that loop
     * may end now.
     */
    private synchronized void putSlot()
    {
        runtimeParams_.slots_--;
        assert runtimeParams_.slots_ >= 0: "Logic bug with slots";
        // exitOnLimits_ is -1 except while takeSlot's loop is running.
        if (-1 != exitOnLimits_)
        {
          int hardLimit = (int)(runtimeParams_.maxSlots_*hardLimitPct_/100.0);
          int softLimit = (int)(runtimeParams_.maxSlots_*softLimitPct_/100.0);
          int slots = runtimeParams_.slots_;
          boolean hasReady = ed_.hasReadyEvents();
          // Trace with maxSlots 10, hard 9, soft 0: going from 9 to 8 slots exits if nothing else
          // is ready or the quantum expired; going to 0 always exits.
          if ((0 == slots)
              || (slots < softLimit)
              || (slots < hardLimit && !hasReady)
              || (slots < hardLimit && exitQuantumExpired_))
          {
            if (Log.isTraceEnabled())
            {
              Log.trace("Exiting loop. slots=" + slots
                  + " soft=" + softLimit
                  + " hard=" + hardLimit
                  + " expired=" + exitQuantumExpired_
                  + " hasready=" + hasReady);
            }
            // Cancelling the timer and clearing the id must happen before the exit request so
            // takeSlot's assertion after loop() holds.
            ed_.cancelEvent(exitOnLimits_);
            exitOnLimits_ = -1;
            assert exitNestingLevel_ > 0: "Nesting level not set. Are we looping?";
            // Leaves the nested loop entered by takeSlot, not the caller's outer loop.
            ed_.makeLoopExit(exitNestingLevel_);
          }
        }
        if (Log.isTraceEnabled())
        {
          Log.trace("putSlot - slots in use=" + runtimeParams_.slots_);
        }
    }
    

    
    
    /**
     * Common request preparation: rejects ended sessions, starts a session when required, takes a
     * slot when asked, then stamps the client id.
     */
    private void populateHeader(
            RequestHeader header,
            boolean requireClientId,
            boolean useSlot) throws Exception
    {
        // -1 (or any lower value) means endSession ran; any request, including startSession, then
        // fails here.
        if (runtimeParams_.clientId_ <= SESSION_CLOSED)
        {
            throw new AftpException("Wrong aftp clientId "
                    + runtimeParams_.clientId_);
        }

        // Lazy session start; clientId_ is 0 both before the first session and after
        // maybeHandleResult invalidated a bad one.
        if (requireClientId && runtimeParams_.clientId_ ==
            SESSION_UNINITIALIZED)
        {
            try
            {
                startSession();
            }
            finally
            {
                // Runs even when startSession throws, so queued retries are always handed to the
                // event driver and onSessionStarted_ returns to null, re-enabling a new restart.
                if (null != onSessionStarted_)
                {
                    if (Log.isDebugEnabled())
                    {
                        Log.debug("Flushing out session"
                            + " started queue size=" + onSessionStarted_.size());
                    }
                    for (IFunc0<Void> func: onSessionStarted_)
                    {
                        ed_.addEvent(func);
                    }
                    onSessionStarted_ = null;
                }
            }
            assert SESSION_UNINITIALIZED != runtimeParams_.clientId();
        }
        
        // Taken after the session start so a failed start never leaves a slot held.
        if (useSlot)
        {
            takeSlot();
        }
        
        // Written last, so the header carries the id of a session started just above.
        header.clientIdIs(runtimeParams_.clientId_);
    }
    
    
    /**
     * Turns the RPC status into an AsyncResult without throwing; an Ok status gives a result
     * without error.
     */
    private AsyncResult processResponse(
            String opName,
            Rpc rpc,
            boolean useSlot
    )
    {
        AsyncResult result;
        
        // Slot is released before anything else, so every reply frees its slot whatever its
        // status.
        if (useSlot)
        {
            putSlot();
        }
        
        RpcStatus status = rpc.responseStatus();

        result = new AsyncResult();
        
        if (Log.isTraceEnabled())
        {
          Log.trace("processResponse(" + opName + ") status=" + status);
        }
        
        // Transport errors and timeouts carry only the server address; other failures take the
        // server's reason text.
        switch (status)
        {
        case Ok:
            break;
            
        case TransportError:
            result.exceptionIs(new AftpException("Transport error to "
                    + ip_));
            break;
            
        case Timeout:
            result.exceptionIs(new AftpException("RPC timeout to "
                    + ip_));
            break;

        // The app status is used as an ordinal into ReturnCode, so server codes must follow the
        // enum's declaration order; this is the only case that sets a return code, which
        // maybeHandleResult relies on.
        case AppError:
            // Convert application specific error to an AftpException
            ReturnCode rc = ReturnCode.values()[rpc.responseAppStatus()];
            Log.info("Operation " + opName + " App Status=" + rc);

            AftpError err = new AftpError(rc, rpc.responseErrorReason());
            result.exceptionIs(new AftpException(err.getMessage()));
            result.returnCodeIs(rc);
            break;
            
        // Any other RPC status becomes an error built from the status itself and the reason text.
        default:
            assert status != RpcStatus.Ok;

            err = new AftpError(rpc.responseStatus(),
                                          rpc.responseErrorReason());
            result.exceptionIs(new AftpException(err.getMessage()));
            break;
        }
        
        return result;
    }

    
    /**
     * Validates the reply header and copies server-provided state into runtimeParams_; throws only
     * on a version mismatch.
     */
    private void checkHeader(RequestHeader req, ResponseHeader resp)
            throws AftpException
    {
        AftpError err;
        
        // Versions must be equal; there is no range of compatible versions.
        if (req.version() != resp.version())
        {
            err = new AftpError(ReturnCode.AFTP_VERSMISMATCH,
                                          "server-client version mismatch");
            
            throw new AftpException(err.getMessage());
        }
        
        // The instance is adopted only while still -1, i.e. once per startSession, and only when
        // the server sends a positive value.
        if (resp.instance() > 0 && runtimeParams_.serverInstance_ == -1)
        {
            if (Log.isTraceEnabled())
                Log.trace("Using server instance=" + resp.instance());
            runtimeParams_.serverInstance_ = resp.instance();
        }
        
        //
        //  If the response includes max-slots, use it
        //
        if (resp.maxSlotsExists() && resp.maxSlots() != runtimeParams_.maxSlots_)
        {
            // Updates the slot limit on any reply that carries it, so hasSlots and takeSlot use
            // the latest server value.
            runtimeParams_.maxSlots_ = resp.maxSlots();
            if (Log.isTraceEnabled())
              Log.trace("Setting max slots=" + resp.maxSlots());
        }
    }

    /**
     * Mutable per-agent state shared by the agent's methods and callbacks: session id, server
     * instance and server-imposed limits.
     */
    public class RuntimeParams
    {
        ////////////////////////////////////////////////////////////////////
        //
        //  Fields that represent a server instance
        //

        /**
         * Whether the server is in archive mode.
         */
        private boolean serverInArchiveMode_ = false;
        
        /**
         * Server instance reported by the server, -1 until known.
         */
        private int    serverInstance_ = -1;

        /**
         * Both sizes stay 0 until startSession receives them; read treats 0 as no limit, while
         * write compares against it directly.
         */
        private int     maxReadSizeBytes_;
        private int     maxWriteSizeBytes_;
        
        /////////////////////////////////////////////////////////////////////
        //
        //  Fields that maintain state of requests to a server, if any
        //

        /**
         * limit set by server
         */
        private int    maxSlots_;
        
        /**
         * Slots currently in use
         */
        private int    slots_ = 0;

        /**
         * ClientId on server
         */
        private long clientId_ = SESSION_UNINITIALIZED;
        /**
         * Replaced with a generated description when a session starts; the constructor then sets
         * it to null.
         */
        private String clientDesc_ = "";


        /**
         * maxSlots_ starts unbounded so requests are not limited before the server reports a
         * value.
         */
        public RuntimeParams()
        {
            maxSlots_ = Integer.MAX_VALUE;
        }
        
        public long clientId()
        {
          return clientId_;
        }
        
        public void clientIdIs(long id)
        {
          clientId_ = id;
        }

    }
    
    /**
     * Check if this call can be retried after the server reported a bad
     * session. The first such request invalidates the session and schedules
     * its retry, which starts a new session; requests failing while that is
     * in progress are queued and run once the session has been started.
     * @param result
     * @param retry_
     * @return true if result is a bad session error and the request has been
     * scheduled or queued for retry, else false.
     */
    private boolean maybeHandleResult(
        AsyncResult result,
        final IFunc0<Void> retry_)
        throws Exception
    {
      if (result.isError())
      {
        if (ReturnCode.AFTP_BAD_SESSION == result.returnCode())
        {
          // No restart pending: this request drives the restart by resetting the id and being
          // replayed first.
          if (null == onSessionStarted_)
          {
            Log.info("Invalidating old session due to server response");
            // Resetting to 0 rather than -1 makes the replayed command's populateHeader call
            // startSession instead of rejecting.
            runtimeParams_.clientIdIs(SESSION_UNINITIALIZED);
            // Scheduled rather than run inline, so the retry happens outside this response
            // callback.
            ed_.addEvent(retry_);
            //  Add queue for any other requests.
            onSessionStarted_ = new Vector<IFunc0<Void>>();
          }
          else
          {
            // While a restart is pending the id stays 0, so later failures only queue;
            // populateHeader posts them once startSession returns.
            assert runtimeParams_.clientId() == SESSION_UNINITIALIZED;
            Log.debug("Another request is starting up the session."
                + " Queueing this one");
            onSessionStarted_.add(retry_);
          }
          // True tells the callback to stop, so the caller's callback is not posted for this
          // attempt; the retry will post it.
          return true;
        }
        else
          return false;
      }
      else
        return false;
    }

    /**
     * Completion for open: converts the reply, handles bad-session retry, and on success builds
     * the AftpHandle given to the caller's callback.
     */
    private class OpenDoneCallback implements IFunc1<Void, Rpc<OpenReq, OpenRes>>
    {
      private AftpRpcAgent agent_;
      private IFunc0<Void> retry_;
      private AftpOpenDoneCallback openCb_;
      private boolean useSlot_;
      
      public OpenDoneCallback(
              AftpRpcAgent agent,
              IFunc0<Void> onRetry,
              AftpOpenDoneCallback cb,
              boolean useSlot)
      {
        agent_ = agent;
        retry_ = onRetry;
        openCb_ = cb;
        useSlot_ = useSlot;
      }

      /**
       * Exceptions from processing, including checkHeader, are folded into the result instead of
       * propagating to the RPC layer.
       */
      @Override
      public Void invoke(Rpc<OpenReq, OpenRes> rpc) throws IOException
      {
        Log.trace("OpenDoneCallback()");
        
        // Read before the status is known; it is only dereferenced when the result has no error.
        OpenRes response = rpc.response();
        
        AsyncResult result = new AsyncResult();
        try
        {
            result =
                    processResponse("open", rpc, useSlot_);
            if (maybeHandleResult(result, retry_))
              return null;
            
            checkHeader(rpc.request().header(), rpc.response().header());
        }
        catch (Exception ex)
        {
            result.exceptionIs(ex);
        }
        // The result is set on every path except a bad-session retry, and the handle only on
        // success.
        openCb_.setResult(result);
        if (!result.isError())
        {
          // The handle takes the file handle from the reply and the mode from the original
          // request.
          AftpHandle aftpHandle = new AftpHandle();
          aftpHandle.fhIs(response.fh());
          aftpHandle.modeIs(rpc.request().mode());
          aftpHandle.resultIs(result);
          aftpHandle.aftpRpcAgentIs(agent_);
          openCb_.setHandle(aftpHandle);
        }
        
        // Posted to the event driver instead of called directly, so the caller's code runs outside
        // the RPC response path.
        ed_.addEvent(openCb_);
        return null;
      }
    }
    
    /**
     * Completion for close; reports only success or failure to the caller's callback.
     */
    private class CloseDoneCallback
    implements IFunc1<Void, Rpc<CloseReq, CloseRes>>
    {
      private AftpOpDoneCallback closeCb_;
      private IFunc0<Void> retry_;
      private boolean useSlot_;
  
      public CloseDoneCallback(
          IFunc0<Void> onRetry,
          AftpOpDoneCallback cb,
          boolean useSlot)
      {
        retry_      = onRetry;
        closeCb_    = cb;
        useSlot_    = useSlot;
      }

      @Override
      public Void invoke(Rpc<CloseReq, CloseRes> rpc) throws IOException
      {
        Log.trace("CloseDoneCallback()");
        
        CloseRes response = rpc.response();
        
        AsyncResult result = new AsyncResult();
        try
        {
            result = processResponse(
                    "close",
                    rpc, useSlot_);
            if (maybeHandleResult(result, retry_))
              return null;
            
            
            checkHeader(rpc.request().header(), rpc.response().header());
        }
        catch (Exception ex)
        {
            result.exceptionIs(ex);
        }
        // Set on every path except a bad-session retry, which returns earlier.
        closeCb_.setResult(result);
        
        // Delivered through the event driver, like the other completion callbacks.
        ed_.addEvent(closeCb_);
        
        return null;
      }
    }
    
    
    /**
     * Completion for write; reports the server's byte count and the result to the caller's
     * callback.
     */
    private class WriteDoneCallback
    implements IFunc1<Void, Rpc<WriteReq, WriteRes>>
    {
      private AftpWriteDoneCallback writeCb_;
      private IFunc0<Void> retry_;
      private boolean useSlot_;
  
      public WriteDoneCallback(
          IFunc0<Void> onRetry,
          AftpWriteDoneCallback cb,
          boolean useSlot)
      {
        retry_      = onRetry;
        writeCb_    = cb;
        useSlot_    = useSlot;
      }

      @Override
      public Void invoke(Rpc<WriteReq, WriteRes> rpc) throws IOException
      {
        Log.trace("WriteDoneCallback()");
        // Stays 0 when the reply carries no size, so callers see 0 bytes written rather than the
        // requested size.
        int bytesWritten = 0;
        WriteRes response = rpc.response();
        
        AsyncResult result = new AsyncResult();
        try
        {
            result = processResponse("write", rpc, useSlot_);
            if (maybeHandleResult(result, retry_))
              return null;
            
            checkHeader(rpc.request().header(), rpc.response().header());

            // The byte count is only set on success; on error the caller's callback gets just the
            // result.
            if (!result.isError())
            {
                if (rpc.response().sizeBytesExists())
                {
                    bytesWritten = rpc.response().sizeBytes();
                    if (Log.isTraceEnabled())
                      Log.trace("bytesWritten in this callback="+bytesWritten);
                }
                writeCb_.setBytesWritten(bytesWritten);
            }
        }
        catch (Exception ex)
        {
            result.exceptionIs(ex);
        }
        writeCb_.setResult(result);
        
        ed_.addEvent(writeCb_);
        
        return null;
      }
    }

    

    /**
     * Completion for read; hands the returned bytes, or null at end of file, and the result to the
     * caller's callback.
     */
    private class ReadDoneCallback
    implements IFunc1<Void, Rpc<ReadReq, ReadRes>>
    {
      private AftpReadDoneCallback readCb_;
      private int requested_;
      private IFunc0<Void> retry_;
      private boolean useSlot_;
  
      public ReadDoneCallback(
          IFunc0<Void> onRetry,
          int size,
          AftpReadDoneCallback cb,
          boolean useSlot)
      {
        readCb_     = cb;
        requested_  = size;
        retry_      = onRetry;
        useSlot_    = useSlot;
      }

      @Override
      public Void invoke(Rpc<ReadReq, ReadRes> rpc) throws IOException
      {
        
        if (Log.isTraceEnabled())
          Log.trace("ReadDoneCallback (" + this + ") for requested length="
              + requested_);
        //  Extract data
        ReadRes response = rpc.response();
        
        AsyncResult result = new AsyncResult();
        try
        {
            result = processResponse("read", rpc, useSlot_);
            if (maybeHandleResult(result, retry_))
              return null;
            
            checkHeader(rpc.request().header(), rpc.response().header());


            // Fetched before the error check; used only when the result is not an error.
            ByteArrayOutputStream responseData = rpc.responsePayload();
            if (!result.isError())
            {
                //
                //  May have a return size and a buffer.
                //
                boolean eof = rpc.response().eofExists()
                                && rpc.response().eof();
                byte[] buffer = null;
        
                // At end of file the payload is ignored and a null buffer is passed to setData.
                if (!eof)
                {
                    // Without end of file a payload is required; a missing one is reported as an
                    // error through the catch below.
                    if (null != responseData)
                    {
                        buffer = responseData.toByteArray();
                        if (Log.isTraceEnabled())
                        {
                            Log.trace("Bytes returned=" + buffer.length
                                + " requested=" + requested_);
                        }
                    }
                    else
                    {
                        // The header's declared payload size is logged to help compare it with the
                        // missing payload.
                        Log.error("payload size=" + rpc.responseHeader().payloadSize());
                        throw new Exception("Null buffer returned and eof"
                                            + " is false");
                    }
                }
                else
                {
                    Log.trace("eof");
                }
                 
                // buffer may hold fewer bytes than requested; the caller gets exactly what the
                // server sent.
                readCb_.setData(buffer);
                
            }
        }
        catch (Exception ex)
        {
            result.exceptionIs(ex);
        }
        
        readCb_.setResult(result);
        // Posted through the event driver on every path except a bad-session retry.
        ed_.addEvent(readCb_);
        return null;
      }
      
    }

}
