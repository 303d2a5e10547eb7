/*
 * Refreshes resources one at a time on a worker thread in the order they were first requested,
 * with a pause before or after each one. A map from id to resource and a FIFO list of ids are
 * guarded together by the list's lock, which also serves as the wait/notify monitor. The subclass
 * implements performAction. close() ends the run loop.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncResourceUpdateHandler<R extends AbstractResource> implements Runnable {
    protected final Logger log = Logger.getLogger(this.getClass().getName());
    boolean running = true;
    private final PropertySetValueMonitor<Long> delay;
    private boolean delayBefore;
    
    /**
     * Holds the latest resource object for each queued id, and ids present here are also in
     * requested.
     */
    Map<String,R> resources = new HashMap<>();
    LinkedList<String> requested = new LinkedList<>();

    public AsyncResourceUpdateHandler(PropertyService propertyService, String configurationSetId, String delayPropertyId) {
    	// By default there is no pause, and it comes after the action.
    	this(propertyService, configurationSetId, delayPropertyId, 0,false);
    }
    
    public AsyncResourceUpdateHandler(PropertyService propertyService, String configurationSetId, String delayPropertyId, long defaultDelay,boolean delayBeforeUpdate) {
        delay = PropertySetValueMonitor.getLongValueMonitor(propertyService, configurationSetId, delayPropertyId, defaultDelay);
        this.delayBefore = delayBeforeUpdate;
    }

	public abstract void performAction(R resource);
	
	public void requestRefresh(R r) {
		synchronized (requested) {
			// When the id is already queued, put swaps in the newer resource but keeps the
			// original queue place, so only the most recent object gets processed.
			if (resources.put(r.getId(), r) == null) {
				requested.add(r.getId());
			}
			requested.notify();
		}
	}

	public void close() {
	    synchronized (requested) {
	        running = false;
	        requested.notify();
	    }
	}
	
	long getRefreshDelay() {
		return delay.getValue();
	}

	@Override
    public void run() {
        while (running) {
        	String requestId;
            R r;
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
                // Removes from the head, so ids are handled in the order first requested.
                requestId = requested.remove(0);
                r = resources.remove(requestId);
            }
            // delayBefore decides if the pause comes before performAction or after it, and only
            // one of the two runs per item.
            if (delayBefore) {
            	delay();
            }
            try {
            	performAction(r);
            } catch (Exception e) {
                log.log(Level.SEVERE,"Async update handler failed, resourceId=" + requestId, e);
            }
            if (!delayBefore) {
            	delay();
            }
        }        
    }
    
    private void delay() {
        try {
            Thread.sleep(getRefreshDelay());
        } catch (InterruptedException e1) {
            log.log(Level.WARNING, "Wait interrupted", e1);
        }
    }

}
