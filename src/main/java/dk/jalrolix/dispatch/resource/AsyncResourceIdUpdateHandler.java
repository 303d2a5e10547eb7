/*
 * Runs queued refresh requests, keyed by source id and date, on a worker thread, one at a time,
 * with a pause between them. Callers use requestRefresh to add a request, and the thread running
 * run() picks up the entries. All queue state is guarded by the lock on the sorted set, which also
 * serves as the wait/notify monitor. A request for a date and source that is already queued is
 * dropped. The subclass supplies performAction, which is called outside the lock. close() stops
 * the loop.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncResourceIdUpdateHandler implements Runnable {

	protected final Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Cleared only by close() while it holds the queue lock; run() checks it before waiting and
     * again after each action.
     */
    boolean running = true;
    private String sourceType;
    private PropertySetValueMonitor<Long> refreshDelay;
    /**
     * Maps a request id ("date_source") to its queued sort key ("date_timestamp_source"), so
     * duplicate requests can be found without scanning the set.
     */
    private Map<String,String> requestIdToSortkey = new HashMap<>();
	/**
	 * Queued sort keys, compared as strings, so the date text orders first and then the timestamp
	 * digits.
	 */
	private TreeSet<String> requested = new TreeSet<>();
	
	public AsyncResourceIdUpdateHandler(String sourceType, PropertyService propertyService, String configurationSetId, String delayPropertyId) {
	    // The default pause between actions is 50 ms, since run() passes the value to
	    // Thread.sleep.
	    this(sourceType, propertyService, configurationSetId, delayPropertyId, 50l);
	}

	public AsyncResourceIdUpdateHandler(String sourceType, PropertyService propertyService, String configurationSetId, String delayPropertyId, long defaultDelay) {
        this.sourceType = sourceType;
        // The monitor is read again on every pass of run(), so a changed property applies from the
        // next pause.
        refreshDelay = PropertySetValueMonitor.getLongValueMonitor(propertyService, configurationSetId, delayPropertyId, defaultDelay);     
    }

	/**
	 * Called on the worker thread without the queue lock; any exception is logged by run() and the
	 * loop goes on.
	 */
	public abstract void performAction(String resourceId, LocalDate date);
	
	public void requestRefresh(String sourceId, LocalDate date) {
        String action = "skipped";
        Level level = Level.FINE;
        String dateStr;
	    Long timestamp;
        int queueSize;
        synchronized (requested) {
            dateStr = DateFormatter.formatDateOnly(date);
            timestamp = System.currentTimeMillis();
            String requestId = dateStr + "_" + sourceId;
            String sortKey = dateStr + "_" + timestamp + "_" + sourceId;
            // putIfAbsent keeps the first sort key, so a repeat request leaves the original
            // timestamp and place in the queue unchanged and is only logged at FINE.
            if (requestIdToSortkey.putIfAbsent(requestId, sortKey) == null) {
                requested.add(sortKey);
                action = "requested";
                level = Level.INFO;
            }
            queueSize = requested.size();
            // Notify is sent even for a skipped request; a worker that wakes to a non-empty queue
            // just goes on.
            requested.notify();
        }
        log.log(level, String.format("resource refresh action=%s, sourceType=%s, id=%s, date=%s, timestamp=%d, queued=%d", action, sourceType, sourceId, dateStr, timestamp, queueSize));
	}

	public void close() {
	    synchronized (requested) {
	        running = false;
	        requested.notify();
	    }
	}

    @Override
    public void run() {
        while (running) {
            String dateStr, resourceId, sortKey;
            String warning = null;
            Long timestamp;
            int queueSize;
            synchronized (requested) {
                while (running && requested.isEmpty()) {
                    try {
                        requested.wait();
                    } catch (InterruptedException e) {
                        log.log(Level.WARNING,"Wait interrupted",e);
                        continue;
                    }
                }
                if (!running) return;
                // Takes the smallest key, meaning the earliest date text, and within that the
                // earliest timestamp.
                sortKey = requested.pollFirst();
                // the resource id is the last token and may itself contain '_'
                String tokens[] = sortKey.split("_", 3);
                dateStr = tokens[0];
                timestamp = Long.parseLong(tokens[1]);
                resourceId = tokens[2];
                String requestId = dateStr + "_" + resourceId;
                // Frees the request id, so a new request for the same date and source can be
                // queued while this one runs.
                requestIdToSortkey.remove(requestId);
                queueSize = requested.size();
                // Both collections should hold one entry per queued request, so unequal sizes are
                // reported after the lock is released.
                if (requested.size() != requestIdToSortkey.size()) {
                    warning = "resource refresh data mismatch, requested=" + requested.size() + ", requestIdToSortkey=" + requestIdToSortkey.size();
                }
            }
            if (warning != null) {
                log.log(Level.WARNING, warning);
            }
            try {
                long t1 = System.currentTimeMillis();
                LocalDate date = DateFormatter.parseDateOnly(dateStr);
                performAction(resourceId, date);
                long t2 = System.currentTimeMillis();
                // delay is the time from the request to the end of the action, and time is how
                // long performAction took.
                log.log(Level.INFO, String.format("resource refresh action=performed, sourceType=%s, id=%s, date=%s, timestamp=%d, queued=%d, delay=%d, time=%d", sourceType, resourceId, dateStr, timestamp, queueSize, (t2-timestamp), (t2-t1)));
            } catch (Exception e) {
                log.log(Level.SEVERE,"Async update handler failed, requestId=" + sortKey, e);
            }
            try {
                Thread.sleep(refreshDelay.getValue());
            } catch (InterruptedException e) {
                log.log(Level.WARNING, "Wait interrupted", e);
            }
        }        
    }

}
