/*
 * Counts in-flight network calls in a static counter and times each call, optionally logging slow
 * calls and calls made on UI threads. begin starts a timer, may schedule a one-shot timeout log,
 * and increments the counter. It returns a monitor whose close cancels the timeout, decrements the
 * counter, records the elapsed nanoseconds in the statistics and decides what to log.
 * networkStateChanged gets true when the count rises from zero to one, and false when it falls
 * back to zero.
 */
package dk.au.perpos.core.webservice;

import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Handles network activity logging and events.
 * To enable logging including stack traces on particular thread, make sure that the
 * log delegate is registered.
 */
public class NetworkActivity {
    // Network calls on the UI thread taking longer than this (1 second) are logged with a stack trace
    private static final long logDurationThreshold = TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * Each begin must be matched by exactly one close. Otherwise the count never returns to zero
     * and the false event never fires.
     */
    private static final AtomicInteger activeRequests = new AtomicInteger(0);
    private static final EventHandlerCollection<ValueEventArgs<Boolean>> eventCollection = new EventHandlerCollection<>();
    /**
     * The same collection as eventCollection, exposed publicly under the Event type.
     */
    public static final Event<EventHandler<ValueEventArgs<Boolean>>> networkStateChanged = eventCollection;
    private static SimpleStatistics stats = new SimpleStatistics();
    /**
     * Keys are full stack-trace texts and values are their hash codes; one entry is kept per
     * distinct trace.
     */
    private static final Map<String, Integer> stackTraceHashes = new HashMap<>();
    /**
     * When null, logWithStackTrace and the logging done at close do nothing.
     */
    public static Consumer<String> log = null;
    /**
     * Given in seconds; zero or less means no timeout task is scheduled.
     */
    public static long logNetworkActivityTimeout = 0;
    /**
     * One scheduler thread runs the timeout tasks of all monitors.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public static void logWithStackTrace(String message) {
        if (log != null)
            doLogWithStackTrace(message);
    }

    private static void doLogWithStackTrace(String message) {
        StringWriter sw = new StringWriter();
        // Creating a Throwable captures the current call stack without throwing it.
        new Throwable().printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        int stackTraceDigest = stackTrace.hashCode();
        // put returns the previous value. The first time a trace is seen it returns null and the
        // full trace is logged; a later identical trace logs "omitted" with the same digest, so it
        // can be matched to the earlier line.
        Integer storedDigest = stackTraceHashes.put(stackTrace, stackTraceDigest);

        log.accept(String.format("%s stackTraceDigest=%d stackTrace=%s",
                message, stackTraceDigest, storedDigest == null ? stackTrace : "omitted"));
    }

    /**
     * Narrows close so it throws no checked exception, letting try-with-resources skip a catch and
     * a lambda implement it.
     */
    public interface NetworkActivityMonitor extends AutoCloseable {
        void close();
    }

    /**
     * Should be put in a try-with-resource
     * Start logging network activity for the given thread.
     * Log the network duration once done.
     */
    public static NetworkActivityMonitor begin(String url) {
        final long activityStartTime = System.nanoTime();
        // Fires once. With a timeout of 5, a call still open after 5 s logs its elapsed
        // milliseconds and url.
        final ScheduledFuture<?> task =
                logNetworkActivityTimeout <= 0 ? null : executor.schedule(
                        () -> {
                            long elapsedTime = System.nanoTime() - activityStartTime;
                            log.accept(String.format("Network thread log timeout: duration=%d, url=%s",
                                    TimeUnit.MILLISECONDS.convert(elapsedTime, TimeUnit.NANOSECONDS), url));
                        },
                        logNetworkActivityTimeout, java.util.concurrent.TimeUnit.SECONDS);

        registerBegin();

        return () -> {
            if (task != null) {
                // cancel(false) does not interrupt a log task that is already running, and has no
                // effect if the task has already fired.
                task.cancel(false);
            }

            registerEnd();

            long elapsedTime = System.nanoTime() - activityStartTime;

            stats.addEvent(elapsedTime);

            if (log != null) {
                // Only a call over one second on a thread whose name contains "AWT" gets a stack
                // trace; such calls skip the every-100th statistics check.
                if (elapsedTime > logDurationThreshold && Thread.currentThread().getName().contains("AWT")) {
                    doLogWithStackTrace(String.format("Network on UI thread completed: duration=%d",
                            TimeUnit.MILLISECONDS.convert(elapsedTime, TimeUnit.NANOSECONDS)));
                } else {
                    if (stats.getCount() % 100 == 0) {
                        // Log statistics for every 100th request
                        log.accept(String.format("Logging stats for every 100th request %s", stats));
                    }
                }
            }
        };
    }

    private static void registerBegin() {
        // Increase the reference count
        int after = activeRequests.incrementAndGet();

        try {
            // A result of 1 means the counter just went from idle to busy.
            if (after == 1) {
                eventCollection.raiseAsynchronous(activeRequests, new ValueEventArgs<>(true));
            }

            // Logs at the start of every call made on an AWT-named thread, whatever its duration.
            if (log != null && Thread.currentThread().getName().contains("AWT")) {
                doLogWithStackTrace("Network on UI thread:");
            }
        } catch (Exception ex) {
            // Failures in raising the event or logging are printed and swallowed, so begin still
            // returns a monitor and the increment stands.
            ex.printStackTrace();
        }
    }

    private static void registerEnd() {
        // Decrease the reference count
        int after = activeRequests.decrementAndGet();

        try {
            // A result of 0 means the last open call just closed.
            if (after == 0) {
                eventCollection.raiseAsynchronous(activeRequests, new ValueEventArgs<>(false));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isNetworkActive() {
        return activeRequests.get() > 0;
    }
    public static int getNetworkActiveCount() {
        return activeRequests.get();
    }
}
