/**
 * Polls in the background to keep a session alive, stepping its delay through
 * AppResources.timeoutsMs. The static backoffIndex, failureCount and lastSyncTime are shared by
 * all instances, and each constructor resets them. Each loop pass refreshes the session under lock
 * only when a connection with a non-blank sessionId exists and the midlet is not paused, then
 * sleeps. It stops after shutdown.
 */
public final class SyncThread extends Thread {
    private static Object lock = new Object();
    private static int backoffIndex = 0;
    private static int failureCount = 0;
    private static long lastSyncTime = System.currentTimeMillis();

    public SyncThread() {
        backoffIndex = 0;
        failureCount = 0;
        lastSyncTime = System.currentTimeMillis();
    }

    public static final void refreshNow() {
        synchronized (lock) {
            if (JGGCMidlet.connection != null) JGGCMidlet.connection.refreshSession();
        }
    }

    public static final void resetBackoff() {
        synchronized (lock) {
            backoffIndex = 0;
            failureCount = 0;
        }
    }

    private static void increaseBackoff() {
        // Caps the index at the last entry of timeoutsMs, so the sleep never grows past the
        // longest timeout.
        if (backoffIndex != AppResources.timeoutsMs.length - 1) backoffIndex++;
        failureCount = 0;
    }

    public static final void decreaseBackoff() {
        synchronized (lock) {
            if (backoffIndex != 0) backoffIndex--;
            failureCount = 0;
        }
    }

    public static final synchronized void syncNow() {
        lastSyncTime = System.currentTimeMillis();
        JGGCMidlet.instance.updateChecker.getAdv(DeviceProfile.screenWidth, DeviceProfile.screenHeight);
    }

    public static final synchronized void syncIfDue() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so syncNow runs at most once a day from this path.
        if (System.currentTimeMillis() - lastSyncTime >= 24 * 60 * 60 * 1000) syncNow();
    }

    public final void run() {
        while (!stopped) {
            if (JGGCMidlet.connection != null
                    && !StringUtil.isBlank(JGGCMidlet.connection.sessionId)
                    && !JGGCMidlet.instance.paused) {
                synchronized (lock) {
                    // failureCount rises on every refresh, so starting from 0 the fourth pass
                    // steps backoff up, and then every third pass does, unless decreaseBackoff or
                    // resetBackoff clears it.
                    if (failureCount >= 3) {
                        increaseBackoff();
                    }
                    if (JGGCMidlet.connection != null) JGGCMidlet.connection.refreshSession();
                    failureCount++;
                    syncIfDue();
                }
            }
            try {
                Thread.sleep(AppResources.timeoutsMs[backoffIndex]);
            }
            catch (InterruptedException ignored) {
            }
        }
    }

    private volatile boolean stopped;

    public final void shutdown() {
        stopped = true;
    }
}
