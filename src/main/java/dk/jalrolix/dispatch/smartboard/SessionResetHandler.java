/*
 * Periodically renews the session cookie after the user has been idle too long. start runs this
 * task every 10 seconds on its own single thread. Each run reads the configured timeout and asks
 * the activity provider when the user was last active. It calls SessionManager.reset only when
 * both the idle time and the time since the previous reset exceed the timeout.
 */
package dk.jalrolix.dispatch.smartboard;

import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericSynchronizer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class SessionResetHandler implements Runnable {

    private static final Logger log = Logger.getLogger(SessionResetHandler.class.getName());
    private final ScheduledExecutorService executorService;
    private final GenericSynchronizer.LastActivityProvider lastActivityProvider;
    private final PropertySetValue<Long> sessionResetTimeout;
    private final SessionManager sessionManager;
    
    /**
     * This is zero until the first reset, so the first reset depends only on the inactivity check.
     */
    private long lastreset;

    public SessionResetHandler(GenericSynchronizer.LastActivityProvider lastActivityProvider,
            PropertySetValue<Long> sessionResetTimeout,
            SessionManager sessionManager) {
        super();
        this.sessionManager = sessionManager;
        this.executorService = Executors.newScheduledThreadPool(1);
        this.lastActivityProvider = lastActivityProvider;
        this.sessionResetTimeout = sessionResetTimeout;
    }
    
    public void start() {
        log.info("Starting session reset handler");
        executorService.scheduleWithFixedDelay(this, 0, 10, TimeUnit.SECONDS);   
    }

    public boolean isEnabled() {
        return sessionResetTimeout.getValue() > 0L;
    }
    
    public long getTimeout() {
        // The timeout is clamped to at least one minute, e.g. a setting of 30000 ms yields 60000
        // ms.
        return Math.max(sessionResetTimeout.getValue(), 1* 60 * 1000L);
    }

    @Override
    public void run() {
        if (!this.isEnabled()) {
            return;
        }
        
        long now = System.currentTimeMillis();
        long timeout = getTimeout();
        if(now - lastActivityProvider.getLastActivity() > timeout) {
            // This limits resets to one per timeout while the idle period lasts. With 60000 ms, a
            // user idle for five minutes gets a reset roughly every 60 to 70 seconds, given the
            // 10-second polling.
            if(now - lastreset > timeout) {
                log.info("resets session header");
                lastreset = now;
                sessionManager.reset();
            }
        }
    }

}
