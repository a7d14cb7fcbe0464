/*
 * Runs MuleInterface.fetchImpl on a background thread and queues each FetchReturn for a consumer
 * that takes them with nextResult. Producer and consumer share results_ and shouldStop_, both
 * guarded by the impl_ monitor. Impl's wait and notifyAll calls block the producer while 25
 * results are queued and block the consumer while none are. start must be called before stop or
 * interruptThread, because the worker thread is only created there. Fetching ends after an
 * end-of-data or error result is queued, on stop, or when the worker throws.
 */
package com.eltetix.aster.mule;

import java.util.LinkedList;

/**
 * Fetches result in separate thread.
 *
 */
public class ResultFetcher {

    /**
     * Queue size at which the worker pauses until nextResult removes an entry.
     */
    private static final int kPrefetchAmount = 25;

    public ResultFetcher(MuleInterface   muleInterface,
                         int             rowsPerFetch) {
        muleInterface_ = muleInterface;
        rowsPerFetch_  = rowsPerFetch;
    }

    public void start() {
        impl_.start();
    }

    /**
     * Sets the flag under the monitor so both wait loops see it, wakes any waiter, then joins the
     * worker; a fetch already in progress finishes first.
     */
    public void stop() throws InterruptedException {
        synchronized(impl_) {
            shouldStop_ = true;
        }

        impl_.signalStop();
        impl_.waitForTermination();
    }

    public void run() throws Exception {
        boolean exitLoop = false;
        while (!exitLoop) {
            synchronized(impl_) {
                impl_.waitForCapacityToFetch();
                exitLoop = shouldStop_;
            }

            // Don't bother fetching if we're stopping.
            if (exitLoop) {
               break;
            }

            // Called outside the monitor so nextResult can keep draining the queue during a slow
            // fetch.
            final MuleInterface.FetchReturn ret = muleInterface_.fetchImpl(rowsPerFetch_);
            synchronized(impl_) {
                if (ret.fetchRet().endOfData() ||
                    ret.fetchRet().errInfoExists() && MuleInterface.isError(ret.fetchRet().errInfo())) {
                    shouldStop_ = true;
                    exitLoop = true;
                }
                // The final end-of-data or error result is queued too, so the consumer receives it
                // before nextResult starts returning null.
                results_.add(ret);
            }

            impl_.signalNewFetchResult();
        }
    }


    // Blocks until next result is available.
    public MuleInterface.FetchReturn nextResult()
           throws InterruptedException {
        MuleInterface.FetchReturn ret = null;
        synchronized(impl_) {
            impl_.waitForFetchedResults();
            // The queue can only be empty here once shouldStop_ is set, so null means no more
            // results will come.
            if (results_.isEmpty()) { return null; }
            ret = results_.size() == 0 ? null : results_.removeFirst();
        }

        impl_.signalFetchResultConsumed();

        return ret;
    }

    /**
     * Interrupting the worker makes a pending wait throw; ResultFetcherRunnable then sets the stop
     * flag and wakes the consumer.
     */
    public void interruptThread() {
        impl_.interruptThread();
    }

    private MuleInterface muleInterface_ = null;

    private int rowsPerFetch_              = 0;

    private Impl impl_                     = new Impl(this);

    private boolean shouldStop_            = false;

    private LinkedList<MuleInterface.FetchReturn> results_ = new LinkedList<MuleInterface.FetchReturn>();


    private static class Impl {

        private static class ResultFetcherRunnable implements Runnable {

            public ResultFetcherRunnable(ResultFetcher resultFetcher) {
                resultFetcher_ = resultFetcher;
            }

            public void run() {
                try {
                    resultFetcher_.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized(resultFetcher_.impl_) {
                        resultFetcher_.shouldStop_ = true;
                    }
                    resultFetcher_.impl_.signalStop();
                }
            }

            private final ResultFetcher resultFetcher_;
        }

        public Impl(ResultFetcher resultFetcher) {
            resultFetcher_ = resultFetcher;
        }

        public void start() {
            thread_ = new Thread(new ResultFetcherRunnable(resultFetcher_));
            thread_.start();
        }

        public void waitForTermination() throws InterruptedException {
            thread_.join();
        }

        public void waitForCapacityToFetch() throws InterruptedException {
            while (resultFetcher_.results_.size() >= kPrefetchAmount &&
                    !resultFetcher_.shouldStop_) {
                wait();
            }
        }

        public void waitForFetchedResults() throws InterruptedException {
            while (resultFetcher_.results_.isEmpty() && !resultFetcher_.shouldStop_) {
                wait();
            }
        }

        public synchronized void signalStop() {
            notifyAll();
        }

        public synchronized void signalNewFetchResult() {
            notifyAll();
        }

        public synchronized void signalFetchResultConsumed() {
            notifyAll();
        }

        public void interruptThread() {
    	    thread_.interrupt();
        }

        private ResultFetcher resultFetcher_ = null;
        private Thread        thread_        = null;
    }
}
