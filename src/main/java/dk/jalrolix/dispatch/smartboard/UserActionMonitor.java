/*
 * Tracks mouse activity through a global AWT listener and a Stopwatch that restarts on every
 * event. attach starts the watch and registers the listener only once, and detach removes it. Both
 * are synchronized, so repeated calls do nothing extra. Each event checks the gap since the
 * previous event before restarting the watch. getLastUserActionTime turns the same watch into an
 * absolute timestamp.
 */
package dk.jalrolix.dispatch.smartboard;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.gui.utils.ClientLogService;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Monitors the time since the last user mouse event and logs long periods of
 * inactivity to the client log.
 */
public class UserActionMonitor {
    private static final String TAG = UserActionMonitor.class.getName();
    private final ClientLogService log;
    private final Stopwatch userEventWatch;
    private boolean attached = false;
    /**
     * Only mouse events are received, so keyboard input never counts as activity.
     */
    private long eventMask = AWTEvent.MOUSE_EVENT_MASK;
    private AWTEvent lastUserEvent;
    // Same listener instance for adding and removing
    private final AWTEventListener eventListener = this::eventDispatched;

    /**
     * The threshold is in seconds and is compared with the whole-second part of the elapsed gap.
     */
    private final long logThreshold;

    public UserActionMonitor(final ClientLogService log) {
        this(log, Stopwatch.createUnstarted(), 60L);
    }

    public UserActionMonitor(final ClientLogService log, Stopwatch stopwatch, long logThreshold) {
        this.log = log;
        this.userEventWatch = stopwatch;
        this.logThreshold = logThreshold;
    }


    public synchronized void attach() {
        if (attached == false) {
            userEventWatch.reset().start();
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, eventMask);
            attached = true;
        }
    }

    public synchronized void detach() {
        if (attached == true) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            attached = false;
        }
    }

    public void eventDispatched(AWTEvent event) {
        Duration elapsed = userEventWatch.elapsed();
        // getSeconds truncates, so with the default 60 a gap of 60.9 s is not logged but 61 s is.
        // The logged event is the previous one, i.e. the last activity before the gap.
        if (elapsed.getSeconds() > logThreshold) {
            this.log.info(TAG, "timeSincelastUserEvent=" + elapsed + " event=" + this.lastUserEvent);
        }
        userEventWatch.reset().start();
        lastUserEvent = event;
    }

    public long getLastUserActionTime() {
        // E.g. 90 s since the last event gives now minus 90000 ms. Before attach, the unstarted
        // watch reads zero, which gives the current time.
        return System.currentTimeMillis() - userEventWatch.elapsed(TimeUnit.MILLISECONDS);
    }

}
