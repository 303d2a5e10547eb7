/*
 * Keeps a GenericServiceProxy in step with the server by polling from a background thread.
 * setOnline starts that thread the first time the state changes and stamps a new online session.
 * updateLoop does one initial fetch, then waits on syncVar and fetches changes since the proxy's
 * current version after each wait. Resource refresh events wake the thread early, and getSyncDelay
 * shortens the wait to 5 s after recent activity.
 */
package dk.jalrolix.dispatch.smartboard.webclient.generic;

import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.events.EventHandler;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for keeping data up to date with server through polling.
 *
 * Has a default thread that continually polls the server.
 * The sync delay can be customized depending on when the last call was issued
 */
public class GenericSynchronizer<R extends AbstractResource> implements WebClient {

    protected final Logger log = Logger.getLogger(this.getClass().getName());

    private GenericServiceProxy<R> resourceService;

    /**
     * Time of the last online/offline switch; updateResources skips a fetch if it changed while
     * waiting for the lock.
     */
    private long currentOnlineSession;

    // State variables
    private boolean online = false;
    private boolean running = false;

    protected Thread synchronizer;
    private Date syncFrom;
    private long syncDelay = 30 * 1000;
    private long lastRequest;
    private long lastResourceSync;
    /**
     * Monitor for wait/notify between the polling thread and the refresh handler.
     */
    protected Object syncVar = new String();
    protected Runnable sync;

    @FunctionalInterface
    public interface LastActivityProvider {
        long getLastActivity();
    }

    private LastActivityProvider lastActivityProvider = () -> 0L;

    public GenericSynchronizer(LastActivityProvider lastActivityProvider, GenericServiceProxy<R> resourceService, boolean syncAll) {
        this(lastActivityProvider, resourceService, syncAll ? new Date(0) : null);
    }

    public GenericSynchronizer(LastActivityProvider lastActivityProvider, GenericServiceProxy<R> resourceService, Date syncFrom) {
        this.lastActivityProvider = lastActivityProvider;
        this.resourceService = resourceService;
        this.syncFrom = syncFrom;
        sync = this::updateLoop;

        this.resourceService.resourceUpdated().addRefreshHandler(syncDelayHandler);
    }

    // Wakes the sync thread early when a resource update arrives long enough after the last sync
    private EventHandler<VersionRefreshResourceEvent<R>> syncDelayHandler = (s, e) -> {
        R gd = e.getValue().getResource();
        if (gd.getVersion().isNull()) {
            return;
        }

        lastRequest = System.currentTimeMillis();
        long timeSinceLastSync = lastRequest - lastResourceSync;
        if (timeSinceLastSync > getSyncDelay(lastRequest)) {
            synchronized (syncVar) {
                syncVar.notify();
            }
        }
    };

    protected void updateLoop() {
        // With syncAll the first fetch starts at the epoch.
        if (syncFrom != null) {
            updateResources(syncFrom);
        } else {
            updateResources(new Date(Long.MAX_VALUE));
        }
        while (running) {
            try {
                synchronized (syncVar) {
                    long lastActivity = lastActivityProvider.getLastActivity();
                    // The wait is bounded by the delay, so a missed notify only postpones the next
                    // poll; interrupts are ignored and the loop runs until deactivate.
                    syncVar.wait(getSyncDelay(lastActivity > 0 ? lastActivity : lastRequest));
                }
            } catch (InterruptedException ex) {
            }
            if (resourceService.getCurrentVersion() != null) {
                updateResources(resourceService.getCurrentVersion().getModified());
            }
        }
    }

    /**
     * Returns the current sync delay based on time since last sync request
     * 
     * @return sync delay in ms
     */
    protected long getSyncDelay(long lastRequest) {
        // Example: a request 12 s ago gives d = 12 and 5000 ms; 45 s ago, or a time of 0, gives
        // syncDelay, 30000 ms by default.
        long d = (System.currentTimeMillis() - lastRequest) / 1000L;
        long delay;
        if (d < 30) {
            delay = 5000;
        } else {
            delay = syncDelay;
        }
        return delay;
    }

    public void setSyncDelay(long syncDelay) {
        this.syncDelay = syncDelay;
    }

    @Override
    public void deactivate() {
        running = false;
    }

    public void updateResources(Date version) {
        if (resourceService.isOnline() || resourceService.isForceGetResource()) {
            try {
                // The session is read before taking the lock; if setOnline changed it meanwhile,
                // the fetch is skipped.
                long thisSession = currentOnlineSession;
                synchronized (this) {
                    // Handle leaving offline mode while getting version
                    if ((resourceService.isOnline() || resourceService.isForceGetResource())
                            && thisSession == currentOnlineSession) {
                        lastResourceSync = System.currentTimeMillis();
                        resourceService.getResources(version);
                    }
                }
            } catch (OnlineException ex) {
                if (resourceService.isOnline()) {
                    log.log(Level.WARNING, "Could not synchronize resources.", ex);
                } else {
                    log.log(Level.INFO, "Could not synchronize resources.", ex);
                }
            }
        }
    }

    @Override
    public void setOnline(String host, boolean online) {
        // XOR: acts only on an actual change of state.
        if (this.online ^ online) {
            this.online = online;
            synchronized (this) {
                currentOnlineSession = new Date().getTime();
            }

            // The thread starts once while running is set; going offline leaves it polling, and
            // updateResources then fetches only when the proxy is online or forcing.
            if (!running) {
                running = true;
                synchronizer = new Thread(sync);
                synchronizer.start();
            }
        }
    }
}
