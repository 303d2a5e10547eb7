/*
 * Keeps visit profiles in memory, keyed by profile id, and builds them from activity-log updates
 * rather than on request. The constructor subscribes to the activity log service. The given
 * encoder turns each updated log into a profile, which is stored and republished on this cache's
 * own event stream with the profile's version. A lookup for an unknown id asks the service for
 * that source's whole log, whose update is expected to pass through the same handler and fill the
 * map.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.ProfileEncoder;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeesEncoder;
import dk.jalrolix.dispatch.visitprofile.VisitProfilePackageEncoder;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class VisitProfileCache implements VisitProfileProvider {

    /**
     * Listeners of this cache get one update for each profile stored, wrapped as a versioned
     * resource.
     */
    private final DefaultResourceEventStream<VisitProfile> resourceUpdated = new DefaultResourceEventStream<>(true);

    private ActivityLogService activityLogService;
    /**
     * Concurrent map because the refresh handler may put entries while other threads read them.
     */
    private Map<String, VisitProfile> profiles = new ConcurrentHashMap<>();
    /**
     * Resource class whose activity logs are requested on a miss: Customer or ServiceAgreement,
     * depending on the factory used.
     */
    private final Class<? extends AbstractResource> sourceType;

    /**
     * Profiles of customers, read from their activity logs.
     */
    public static VisitProfileCache createEmployeeVisitProfileCache(PropertyService propertyService, ActivityLogService activityLogService) {
        return new VisitProfileCache(new VisitProfileEmployeesEncoder(propertyService), Customer.class, activityLogService);
    }

    /**
     * Package profiles of service agreements, read from their activity logs.
     */
    public static VisitProfileCache createPackageVisitProfileCache(PropertyService propertyService, ActivityLogService activityLogService) {
        return new VisitProfileCache(new VisitProfilePackageEncoder(propertyService), ServiceAgreement.class, activityLogService);
    }

    private VisitProfileCache(ProfileEncoder visitProfileUtil, Class<? extends AbstractResource> sourceType, ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
        this.sourceType = sourceType;
        activityLogService.resourceUpdated().addRefreshHandler((s, e) ->
                Optional.ofNullable(visitProfileUtil.getVisitProfile(e.getUpdated(), true)).ifPresent(p -> {
                    profiles.put(p.getId(), p);
                    resourceUpdated.publishUpdate(this, new VersionUpdateEvent<>(new VersionResource<>(p.getVersion(), p)));
                }));
    }

    @Override
    public boolean hasVisitProfile(String customerId) {
        // Every id is reported as having a profile; whether one exists is only known after
        // getVisitProfile loads it.
        return true;
    }


    @Override
    public VisitProfile getVisitProfile(String customerId) {
        // Loading the customer's activity log fills the cache through the refresh handler
        if (!profiles.containsKey(customerId)) {
           activityLogService.getActivityLogBySourceId(sourceType, customerId, TimeUtility.firstDate());
        }
        // Returns null when the load stored no profile under this id.
        return profiles.get(customerId);
    }


    @Override
    public ResourceEventStream<VisitProfile> resourceUpdated() {
        return resourceUpdated;
    }
}
