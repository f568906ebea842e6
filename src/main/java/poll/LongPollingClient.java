/*
 * Holds the single-thread executor that each PollTask runs on and queues itself back onto, so
 * polls run one after another and never overlap. The lazy Holder creates the one client on first
 * use, and its thread is a daemon, so a poll left waiting does not keep the process alive.
 */
package poll;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the long poll (PollTask) on its one background thread.
 */
public final class LongPollingClient {
    public static final class Holder {
        public static final LongPollingClient instance = new LongPollingClient();
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "LongPolling");
            thread.setDaemon(true);
            return thread;
        }
    });

    private LongPollingClient() {
    }
}
