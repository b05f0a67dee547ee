package ai.syrizo.noise.reduction.mediacodec;

/**
 * Runs onTimeout once, on its own thread, when feed() has not been called for timeoutSeconds.
 * Watching starts with the constructor and ends with kill(), after which onTimeout never runs.
 */
public class Watchdog {
    private final long timeoutNs;
    private final Runnable onTimeout;
    private volatile long lastFeed = System.nanoTime();
    private boolean killed;

    public Watchdog(double timeoutSeconds, Runnable onTimeout) {
        this.timeoutNs = (long) (timeoutSeconds * 1e9);
        this.onTimeout = onTimeout;

        Thread thread = new Thread(this::watch, "Watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    public void feed() {
        lastFeed = System.nanoTime();
    }

    // Waits for a running onTimeout, so that it is over once kill() returns.
    public synchronized void kill() {
        killed = true;
        notifyAll();
    }

    private synchronized void watch() {
        try {
            long left;
            while (!killed && (left = lastFeed + timeoutNs - System.nanoTime()) > 0) {
                wait(left / 1000000 + 1);
            }
        } catch (InterruptedException e) {
            return;
        }

        if (!killed) {
            killed = true;
            onTimeout.run();
        }
    }
}
