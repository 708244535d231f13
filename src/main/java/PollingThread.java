/*
 * Background thread that combines a cancel deadline for HTTP requests with a retry queue for
 * outgoing messages. While no deadline is set, it waits up to about five minutes at a time and
 * sweeps the queue after each wake. Once setTimeout arms a deadline, it checks once a second. When
 * the deadline passes it calls HttpTransport.cancel and returns to the idle mode. shutdown ends
 * both loops, and each notify wakes the idle wait early.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PollingThread extends Thread
{
    /**
     * Absolute time in ms at which to cancel, or -2 when no deadline is armed.
     */
    private long wakeTime;
    /**
     * Entries keyed by Integer request id; also the lock held by dequeue and purgeExpired.
     */
    private Hashtable pending;
    private boolean stopped;
    
    public PollingThread()
    {
        this.wakeTime = -2L;
        this.pending = new Hashtable();
    }
    
    public final synchronized void setTimeout(final long timeout) {
        // For example, setTimeout(30000) at time 1000 arms a deadline of 31000 and wakes the idle
        // wait so the armed loop starts.
        this.wakeTime = System.currentTimeMillis() + timeout;
        this.notify();
    }
    
    public final synchronized void resetTimeout() {
        this.wakeTime = -2L;
        this.notify();
    }
    
    /**
     * Entries are keyed by requestId, so enqueueing the same id again replaces the earlier entry.
     * attempts becomes the entry's starting attempt count.
     */
    public final void enqueue(final String from, final String to, final String text, final int attempts, final int requestId) {
        final long currentTimeMillis = System.currentTimeMillis();
        this.pending.put(new Integer(requestId), new Entry(from, to, text, attempts, currentTimeMillis, requestId));
    }
    
    /**
     * An id that is not queued is ignored.
     */
    public final void dequeue(final int id) {
        synchronized (this.pending) {
            if (this.pending.containsKey(new Integer(id))) {
                this.pending.remove(new Integer(id));
            }
        }
    }
    
    public final void run() {
        while (!this.stopped) {
            while (!this.stopped && this.wakeTime == -2L) {
                synchronized (this) {
                    try {
                        // One millisecond longer than the 300000 ms age used in purgeExpired, so
                        // an entry that was too young at one purge is usually old enough at the
                        // next. The deadline is checked again under the lock, so a setTimeout
                        // just before this wait is not missed.
                        if (this.wakeTime == -2L) this.wait(300001L);
                    }
                    catch (InterruptedException ex) {}
                }
                this.purgeExpired();
            }
            while (!this.stopped && this.wakeTime != -2L) {
                // Snapshot used below to notice whether setTimeout or resetTimeout changed the
                // deadline in the meantime.
                final long wakeTime = this.wakeTime;
                synchronized (this) {
                    // Tested and reset under the lock, so a concurrent setTimeout cannot slip in
                    // between the test and the reset and be lost.
                    if (this.wakeTime <= System.currentTimeMillis()) {
                        HttpTransport.cancel();
                        this.wakeTime = -2L;
                    }
                }
                this.purgeExpired();
                // Sleeps only when the deadline is unchanged. After a cancel or a new deadline the
                // loop re-checks at once, and after a cancel the -2 value ends this loop.
                if (this.wakeTime == wakeTime) {
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
    }
    
    // Entries older than five minutes are dropped after 11 attempts, resent when connected, otherwise rescheduled.
    private void purgeExpired() {
        synchronized (this.pending) {
            final Enumeration keys = this.pending.keys();
            while (keys.hasMoreElements()) {
                final Entry entry = (Entry)this.pending.get(keys.nextElement());
                if (entry.enqueuedAt + 300000L <= System.currentTimeMillis()) {
                    // Example: an entry enqueued with 9 attempts and kept offline goes to 10, then
                    // 11, five minutes apart, and is dropped at the following sweep.
                    if (entry.attempts >= 11) {
                        this.pending.remove(new Integer(entry.id));
                    }
                    else if (!AppScreen.connectionBar.connected) {
                        ++entry.attempts;
                        // Resetting the timestamp postpones the next try by another five minutes.
                        entry.enqueuedAt = System.currentTimeMillis();
                    }
                    else {
                        // Removed before sending, so an IOException drops the entry after logging
                        // instead of retrying it.
                        this.pending.remove(new Integer(entry.id));
                        try {
                            JGGCMidlet.connection.protocol.sendMessage(JGGCMidlet.connection.sessionId, JGGCMidlet.connection.protocol.nextTransactionId(), entry.from, entry.to, entry.text, 1, entry.attempts);
                        }
                        catch (IOException ex) {
                            JGGCMidlet.logger.logException(ex);
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The idle wait is woken at once; the armed loop sees the flag after at most its current
     * one-second sleep.
     */
    public final synchronized void shutdown() {
        this.stopped = true;
        this.notify();
    }
    
    private static final class Entry
    {
        public String from;
        public String to;
        public String text;
        public int attempts;
        public long enqueuedAt;
        public int id;
        
        Entry(final String from, final String to, final String text, final int attempts, final long enqueuedAt, final int id) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.attempts = attempts;
            this.enqueuedAt = enqueuedAt;
            this.id = id;
        }
    }
}
