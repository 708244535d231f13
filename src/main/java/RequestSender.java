/*
 * Sends HTTP requests one at a time on a single worker thread started by the constructor. Work
 * comes from a FIFO queue filled by enqueue and from one immediate slot filled by setImmediate,
 * and the immediate request is always taken first. Each result is tagged with its request's id and
 * tag and handed to the request's callback, onEnter on success or onLeave on failure. The object's
 * own monitor guards the queue and request slots and wakes the worker, queueLock keeps callback
 * delivery apart from cancelActive, and pauseLock holds the worker while the midlet is paused
 * until resume is called.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class RequestSender implements Runnable {
    private int nextId = 0;
    /**
     * The head stays in the queue while it is being sent and is removed only after its callback
     * returns.
     */
    private Vector queue;
    /**
     * The single immediate-request slot, cleared when it finishes or is cancelled.
     */
    private HttpRequest activeRequest;
    public Thread worker;
    /**
     * The request being sent right now, compared against activeRequest by cancelActive.
     */
    private HttpRequest currentRequest;
    private boolean stopped = false;
    /**
     * Reset to true before each send and cleared by any failure or cancellation; picks onEnter or
     * onLeave.
     */
    private boolean succeeded = true;
    private Object queueLock;
    public boolean crashed;
    /**
     * True while the request being sent is the queue head, so the worker knows to remove or rotate
     * it.
     */
    private boolean queuedHead;
    private Object pauseLock;
    public RequestSender() {
        this.queue = new Vector();
        this.queueLock = new Object();
        this.crashed = false;
        this.pauseLock = new Object();
        this.activeRequest = null;
        this.currentRequest = null;
        this.queuedHead = false;
        // The worker starts last, after every field it reads has been set.
        this.worker = new Thread(this);
        this.worker.start();
    }

    private synchronized int nextRequestId() {
        return this.nextId++;
    }

    /**
     * An id is used up even when the call then throws. The id travels in request.id and comes
     * back as the response's requestId.
     */
    public final synchronized int enqueue(HttpRequest request) throws HttpException {
        int id = this.nextRequestId();
        if (this.stopped) {
            JGGCMidlet.logger.logLine("[h] th stop");
            throw new HttpException("th stop");
        }
        request.id = id;
        this.queue.addElement(request);
        notify();
        return id;
    }

    /**
     * Only one immediate request may be pending; a second throws until the first finishes or is
     * cancelled. Its timeout is set to -1 and, like enqueue, an id is used up even if it throws.
     */
    public final synchronized int setImmediate(HttpRequest request) throws HttpException {
        int id = this.nextRequestId();
        if (this.stopped) {
            JGGCMidlet.logger.logLine("[h] th stop");
            throw new HttpException("th stop");
        }
        if (this.activeRequest != null) {
            JGGCMidlet.logger.logLine("[h] imm > 1");
            throw new HttpException("imm > 1");
        }
        this.activeRequest = request;
        this.activeRequest.timeout = -1L;
        request.id = id;
        notify();
        return id;
    }

    /**
     * The callback gets onUpdate(null) under queueLock, so it cannot interleave with a result
     * delivery. A request already in transit keeps running to its end and its callback still
     * receives onLeave.
     */
    public final synchronized void cancelActive() {
        if (this.activeRequest == null) {
            return;
        }
        if (this.activeRequest == this.currentRequest) {
            HttpTransport.cancel();
            // Only the request in transit is marked failed; a queued one being sent keeps its result.
            this.succeeded = false;
        }
        synchronized (this.queueLock) {
            if (this.activeRequest.callback != null) {
                this.activeRequest.callback.onUpdate(null);
            }
            this.activeRequest = null;
        }
    }

    public final void run() {
        try {
            HttpRequest request = null;
            while (!this.stopped) {
                try {
                    synchronized (this.pauseLock) {
                        // A single wait: one resume notify lets the worker go on.
                        if (JGGCMidlet.instance.paused) {
                            try {
                                this.pauseLock.wait();
                            } catch (InterruptedException ie) {
                            }
                        }
                    }
                    synchronized (this) {
                        request = null;
                        // The queue head is read but not removed here; it is removed after its
                        // callback.
                        if (this.activeRequest != null) {
                            request = this.activeRequest;
                        } else if (this.queue.size() > 0) {
                            request = (HttpRequest)this.queue.elementAt(0);
                            this.queuedHead = true;
                        } else {
                            try {
                                // Woken by enqueue, setImmediate or shutdown; request stays null,
                                // so the loop just re-checks. An interrupt ends the worker.
                                wait();
                            } catch (InterruptedException ie) {
                                this.stopped = true;
                            }
                        }
                        this.currentRequest = request;
                        this.succeeded = true;
                    }
                    if (request != null) {
                        ResponseListener callback = request.callback;
                        Bundle response = null;
                        try {
                            // Memory is reclaimed before each send.
                            MemoryUtil.collectGarbage();
                            // a missing connection is retried once
                            try {
                                response = HttpTransport.execute(request);
                            } catch(ConnectionNotFoundException exc){
                                response = HttpTransport.execute(request);
                            }
                            // Any status other than 200 becomes an error response that carries
                            // the message, and the callback gets onLeave.
                            if (response.status != 200) {
                                throw new HttpException("response code: " + response.status);
                            }
                        } catch (HttpException exc) {
                            JGGCMidlet.logger.logExceptionWithMessage("[h]", exc);
                            response = new Bundle();
                            response.message = exc.getMessage();
                            this.succeeded = false;
                        } catch (SecurityException exc) {
                            JGGCMidlet.disconnectRequested = true;
                            AppScreen.showAlert(
                                "Wyjście",
                                "Nie wyrażono zgody na komunikację sieciową, aplikacja nie może działać bez połączenia z Internetem. Nastąpi zakończenie aplikacji.",
                                null,
                                false,
                                AppResources.iconWarning,
                                AppResources.exitCommand2,
                                null,
                                true
                            );
                        } catch (Exception exc) {
                            JGGCMidlet.logger.logExceptionWithMessage("[h]", exc);
                            response = new Bundle();
                            response.message = exc.getMessage();
                            this.succeeded = false;
                        }
                        // The id and tag let the callback match the response to its request.
                        response.requestId = request.id;
                        response.tag = request.tag;
                        synchronized (this) {
                            // The slot is cleared only if it still holds this request, since
                            // cancelActive may have cleared it or a newer immediate request may be
                            // there.
                            if (request == this.activeRequest) {
                                this.activeRequest = null;
                            }
                            this.currentRequest = null;
                        }
                        synchronized (this.queueLock) {
                            if (callback != null) {
                                if (this.succeeded) {
                                    callback.onEnter(response);
                                } else {
                                    JGGCMidlet.logger.logLine("[h] err: " + response.requestId);
                                    callback.onLeave(response);
                                }
                            }
                        }
                        synchronized (this) {
                            // Removal happens after the callback, so requests enqueued meanwhile
                            // stay behind the one just handled.
                            if (this.queuedHead) {
                                this.queuedHead = false;
                                this.queue.removeElementAt(0);
                            }
                        }
                    }
                } catch (OutOfMemoryError error) {
                    JGGCMidlet.logger.logLine("[h] oom: " + (request != null ? request.id : -1));
                    MemoryUtil.collectGarbage();
                    synchronized (this) {
                        // On running out of memory while sending the queue head, the head is moved
                        // to the back of the queue up to twice and dropped on the third time.
                        // Example: flags 0 moves it (now 1), 1 moves it (now 2), 2 drops it.
                        if (this.queuedHead) {
                            this.queuedHead = false;
                            HttpRequest head = (HttpRequest)this.queue.elementAt(0);
                            if (head.flags++ < 2) {
                                this.queue.addElement(this.queue.elementAt(0));
                                this.queue.removeElementAt(0);
                            } else {
                                this.queue.removeElementAt(0);
                            }
                        }
                    }
                    // Waits three seconds before the next attempt.
                    MemoryUtil.sleep(3000);
                } catch (SecurityException se) {
                    JGGCMidlet.disconnectRequested = true;
                    AppScreen.showAlert(
                        "Wyjście",
                        "Nie wyrażono zgody na komunikację sieciową, aplikacja nie może działać bez połączenia z Internetem. Nastąpi zakończenie aplikacji.",
                        null,
                        false,
                        AppResources.iconWarning,
                        AppResources.exitCommand2,
                        null,
                        true
                    );
                }
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
            JGGCMidlet.logger.logExceptionWithMessage("[h] re", re);
            // Any runtime exception ends the worker for good; crashed lets other code see that it
            // has stopped.
            this.crashed = true;
        }
        this.stopped = true;
    }

    /**
     * Wakes the worker if it is waiting in the paused state.
     */
    public final void resume() {
        synchronized (this.pauseLock) {
            this.pauseLock.notify();
        }
    }

    /**
     * Also cancels the send in progress and wakes an idle worker so it sees the stop flag.
     */
    public final synchronized void shutdown() {
        this.stopped = true;
        HttpTransport.cancel();
        notify();
    }
}
