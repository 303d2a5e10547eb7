/*
 * Caches visit profiles by customer id, loading each one through the utility on its first lookup
 * and serving later lookups from memory. The handler registered with the route calendar reacts to
 * visit refresh events for customers that have a cached profile. It drops that profile if it has
 * not been looked up within the last minute, or if the visit's version is newer than the last one
 * seen. It then publishes the profile it read before the drop.
 */
package dk.jalrolix.dispatch.gui.customer;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;
import dk.au.perpos.core.events.EventHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class VisitProfileEmployeeClientCache implements VisitProfileProvider {

    private final VisitProfileUtil util;
    private final DefaultResourceEventStream<VisitProfile> resourceUpdated = new DefaultResourceEventStream<>(true);
    /**
     * Milliseconds of the last getVisitProfile call per customer id; a missing entry counts as
     * stale.
     */
    private final Map<String, Long> lastLookup = new HashMap<>();

    private final Map<String, VisitProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Last version seen per visit id, read with the null version as default.
     */
    private final Map<String, Version> visitVersion = new HashMap<>();
    private EventHandler<VersionRefreshResourceEvent<ServiceVisit>> visitUpdateHandler;

    public VisitProfileEmployeeClientCache(VisitProfileUtil util, RouteCalendar routeCalendar) {
        this.util = util;
        visitUpdateHandler = (s, eventArgs) -> {
            // The cast goes through the raw type to reach the generic event type.
            VersionRefreshResourceEvent<ServiceVisit> e = (VersionRefreshResourceEvent<ServiceVisit>) (VersionRefreshResourceEvent) eventArgs;
            ServiceVisit v = e.getUpdated();
            String customerId = v.getCustomerId();
            VisitProfile profile = profiles.get(customerId);
            // Visits of customers with no cached profile are ignored, and their version is not
            // recorded.
            if (profile != null) {
                // For example, a lookup at 1000 ms and an event at 62000 ms give 61000 > 60000, so
                // the profile is removed.
                synchronized (profiles) {
                    // Evict when not looked up within the last minute, or when the visit is newer than last seen
                    if (Optional
                            .ofNullable(lastLookup.get(customerId))
                            .map(l -> System.currentTimeMillis()-l > 1000*60)
                            .orElse(true)) {
                        profiles.remove(customerId);
                    } else if (visitVersion
                            .getOrDefault(v.getId(), Version.getNullVersion())
                            .isBefore(v.getVersion())) {
                        profiles.remove(customerId);
                    }
                }
                // Recorded even after eviction, so the next event compares against this version.
                visitVersion.put(v.getId(), v.getVersion());
                resourceUpdated
                        .publishUpdate(
                                this,
                                new VersionUpdateEvent<>(new VersionResource<>(
                                        profile.getVersion(),
                                        profile
                                ))
                        );
            }
        };
        routeCalendar.resourceUpdated().addRefreshHandler(visitUpdateHandler);
    }

    @Override
    public boolean hasVisitProfile(String customerId) {
        return profiles.containsKey(customerId);
    }

    @Override
    public VisitProfile getVisitProfile(String customerId) {
        // Stamped before loading so the handler sees a fresh lookup.
        lastLookup.put(customerId, System.currentTimeMillis());
        // The utility is called only when the id is not cached.
        return profiles.computeIfAbsent(customerId, x -> util.getVisitProfile(customerId));
    }

    @Override
    public ResourceEventStream<VisitProfile> resourceUpdated() {
        return resourceUpdated;
    }
}
