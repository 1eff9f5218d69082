package com.pelnotra.lismo3_0.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Calls lismo.setIdle(true) once, timeoutSeconds after the last start, on one named thread.
 */
class IdleTimer {
    private final int timeoutSeconds;
    private final Lismo lismo;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            // A daemon, so that the idle timer does not keep the JVM alive after tearDown.
            Thread thread = new Thread(r, "Idle Timer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ScheduledFuture<?> timer;

    IdleTimer(Lismo lismo, int timeoutSeconds) {
        this.lismo = lismo;
        this.timeoutSeconds = timeoutSeconds;
    }

    public synchronized void start() {
        stop(); // Stop any currently existing timer.
        timer = executor.schedule(new Runnable() {
            @Override public void run() {
                lismo.setIdle(true);
            }
        }, timeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * Only rearms a timer that is still pending; after it fired or was stopped, returns false and
     * does nothing.
     */
    public synchronized boolean restart() {
        if (timer != null && !timer.isDone()) {
            start(); // A timer exists (must not be done) so restart it.
            return true;
        }
        return false;
    }

    public synchronized void stop() {
        if (timer != null) {
            // Cancelling with interrupt may interrupt setIdle if it is already running.
            timer.cancel(true);
            timer = null;
        }
    }
}
