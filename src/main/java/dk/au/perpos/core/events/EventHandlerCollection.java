/*
 * Keeps a list of distinct handlers and delivers events to them either in the caller's thread or
 * through one single-thread executor per handler. Both raise paths first keep only the handlers
 * that informHandler accepts, building that filtered list while holding the eventHandlers lock.
 * The synchronous path also decides, at most every 30 seconds, whether debug logging is on for a
 * logger named after the first sender's class plus ".events", and then logs each raise and each
 * handler's call time. Removing a handler or clearing the list shuts down the matching executors.
 */
package dk.au.perpos.core.events;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Collection of event handlers that can be raised synchronously or asynchronously.
 *
 * @param <T>
 */
public class EventHandlerCollection<T extends EventArgs> implements Event<EventHandler<T>> {

    /**
     * Maximum number of pending events per handler for asynchronous raising. While a
     * handler's queue is full, further events for that handler are dropped.
     */
    private static final int MAX_EVENT_QUEUE_LENGTH = 3;

    /**
     * Null until the first synchronous raise reads the debug level; after that it is refreshed at
     * most every 30 seconds.
     */
    private Boolean logging = null;
    /**
     * Milliseconds of the last logging check, compared with the current time in doRaise.
     */
    private long lastLoggingCheck = 0;
    // Access synchronized on eventHandlers
    private final Collection<EventHandler<T>> eventHandlers = new LinkedList<>();
    /**
     * One executor per handler, created on that handler's first asynchronous raise; the shown code
     * reads and changes it only under the eventHandlers lock.
     */
    private final Map<EventHandler<T>, ThreadPoolExecutor> executors = new HashMap<>();

    /**
     * When false, both raise methods return without calling or queueing any handler.
     */
    private boolean enabled = true;

    /**
     * Created lazily from loggingClass the first time a synchronous raise actually logs.
     */
    protected Logger log;
    /**
     * Fixed at the first logging check from that raise's sender; later senders of other classes
     * reuse the same logger name.
     */
    private String loggingClass;


    /**
     * A handler already present by equals is not added again, so each handler is called at most
     * once per raise.
     */
    private void add(EventHandler<T> h) {
        synchronized (eventHandlers) {
            if (!eventHandlers.contains(h)) {
                eventHandlers.add(h);
            }
        }
    }

    private void remove(EventHandler<T> h) {
        synchronized (eventHandlers) {
            if (eventHandlers.contains(h)) {
                eventHandlers.remove(h);
                // Shutting down lets events already queued for this handler still run but rejects
                // new ones.
                if (executors.containsKey(h)) {
                    executors.remove(h).shutdown();
                }
            }
        }
    }

    /**
     * Raises the event synchronously on all handlers, if the collection is enabled.
     */
    public void raise(Object sender, T eventArgs) {
        if (enabled) {
            doRaise(sender, eventArgs);
        }
    }

	/**
	 * Raises the event, each registered handler being called on its own single-thread
	 * executor. Returns immediately without waiting for the handlers.
	 *
	 * @param sender
	 * @param eventArgs
	 */
	public void raiseAsynchronous(Object sender, T eventArgs) {
		if (!enabled) {
			return;
		}
		Collection<EventHandler<T>> eventHandlers;
		synchronized (this.eventHandlers) {
			// The lock taken here is held until every handler has been submitted, which is also
			// what guards the executors map.
			eventHandlers = new ArrayList<>(this.eventHandlers)
					.stream()
					.filter(x -> informHandler(x, eventArgs))
					.collect(Collectors.toList());
		for (final EventHandler<T> eventHandler : eventHandlers) {
			if (!executors.containsKey(eventHandler)) {
				// Exactly one worker thread, so this handler's events run one at a time in
				// submission order.
				ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
						0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				executors.put(eventHandler, executor);
			}
			ThreadPoolExecutor executorService = executors.get(eventHandler);
			// The running task is not in the queue, so a handler can have one event running and 3
			// waiting; a fifth event arriving then is dropped for this handler only, while other
			// handlers still receive it.
			if (executorService.getQueue().size() < MAX_EVENT_QUEUE_LENGTH) {
				executorService.execute(new Runnable() {
					@Override
					public void run() {
						eventHandler.handle(sender, eventArgs);
					}
				});
			}
		}
		}
	}

    private void doRaise(Object sender, T eventArgs) {
        Collection<EventHandler<T>> eventHandlers;

        // Filtered copy taken under the lock, so handlers added or removed while the calls below
        // run do not affect this raise.
        synchronized (this.eventHandlers) {
            eventHandlers = this.eventHandlers.stream()
                    .filter(h -> informHandler(h, eventArgs))
                    .collect(Collectors.toList());
        }

        long now = System.currentTimeMillis();
        long loggingCheckTimeout = now - this.lastLoggingCheck;
        /* Re-evaluate logging in case it was activated during runtime. */
        if (this.logging == null || loggingCheckTimeout > 30 * 1000) {
            this.lastLoggingCheck = now;
            try {
                // A null sender makes getClass throw here; the catch then leaves logging off.
                if (this.loggingClass == null)
                    this.loggingClass = sender.getClass().getName() + ".events";
                this.logging = LoggerFactory.getLogger(this.loggingClass).isDebugEnabled();
            } catch (Exception ex) {
                ex.printStackTrace();
                this.logging = false;
            }
        }

        // Declared outside the logging branch so the per-handler timing messages reuse the same
        // rendered argument text.
        String args = "null";
        if (this.logging && eventHandlers.size() > 0) {
            if (this.log == null)
                this.log = Logger.getLogger(this.loggingClass);

            StringBuffer sb = new StringBuffer();
            sb.append("Raise Event: ");
            sb.append("type=" + getEventType(eventArgs));
            sb.append(", source=" + sender.getClass().getName());

            sb.append(", args=[");
            if (eventArgs.getValue() == null) {
                args = "null";

            } else {
                // For a VersionResource wrapping an AbstractResource only the ids are rendered,
                // e.g. resource "r1" at version "v3" gives "r1@v3", instead of the value's
                // toString.
                if (eventArgs.getValue() instanceof VersionResource
                        && ((VersionResource) eventArgs.getValue()).getResource() instanceof AbstractResource) {
                    AbstractResource r = (AbstractResource) ((VersionResource) eventArgs.getValue()).getResource();
                    args = r.getId() + "@" + r.getVersion().getId();
                } else
                    args = eventArgs.getValue().toString();
            }
            sb.append(args).append("], handlers=[");

            for (EventHandler<T> eventHandler : eventHandlers) {
                sb.append(getName(eventHandler));
                sb.append(",");
            }
            // Turns the trailing comma into the closing bracket; the list cannot be empty because
            // the branch requires at least one handler.
            sb.setCharAt(sb.length() - 1, ']');
            this.log.logp(Level.FINE, this.loggingClass, "doRaise", sb.toString());
        }

        // Handlers run one after another in the caller's thread; an exception from one propagates
        // out of raise and the remaining handlers are not called.
        for (EventHandler<T> eventHandler : eventHandlers) {
            long time = System.currentTimeMillis();
            eventHandler.handle(sender, eventArgs);
            if (this.logging) {
                time = System.currentTimeMillis() - time;
                String msg = "Raise Event Call: type=" + getEventType(eventArgs) +
                        " args=[" + args + "] time=" + time +
                        " handler=" + getName(eventHandler);
                this.log.logp(Level.FINEST, this.loggingClass, "doRaise", msg);
            }
        }
    }

    /**
     * Hook for subclasses; the label is used only in log messages.
     */
    protected String getEventType(T eventArgs) {
        return "update";
    }

    /**
     * Hook that lets subclasses skip a handler for particular arguments; it runs under the
     * eventHandlers lock on every raise.
     */
    protected boolean informHandler(EventHandler<T> h, T eventArgs) {
        return true;
    }

    /**
     * Name shown in log messages; defaults to the handler's class name.
     */
    protected String getName(EventHandler<T> h) {
        return h.getClass().getName();
    }

    @Override
    public void addHandler(EventHandler<T> handler) {
        add(handler);
    }

    @Override
    public void removeHandler(EventHandler<T> handler) {
        remove(handler);
    }

    public int size() {
        return eventHandlers.size();
    }

    /**
     * Handlers and executors are cleared under the same lock; queued asynchronous events still
     * run, but no new ones are accepted.
     */
    public void clear() {
        synchronized (eventHandlers) {
            eventHandlers.clear();
            for (Map.Entry<EventHandler<T>, ThreadPoolExecutor> e : executors.entrySet()) {
                e.getValue().shutdown();
            }
            executors.clear();
        }
    }

    /**
     * Only affects later raises; events already queued on executors still run.
     */
    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }
}
