/*
 * Runs submitted tasks on a fixed pool of three threads; further tasks wait in the pool's
 * unbounded queue, so at most three requests block at once.
 */
package com.obnotix.gpscsy.net;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background threads for network and other blocking work.
 */
public class AppExecutors {
    private static final Executor NETWORK_IO = Executors.newFixedThreadPool(3);

    public static void runNetworkIO(Runnable runnable) {
        NETWORK_IO.execute(runnable);
    }
}
