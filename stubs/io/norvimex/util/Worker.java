package io.norvimex.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's Worker, written from its callers in this project:
 * a shared pool of daemon threads that grows as needed.
 */
public final class Worker {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "worker");
        thread.setDaemon(true);
        return thread;
    });

    private Worker() {
    }

    public static void submit(Runnable task) {
        POOL.execute(task);
    }
}
