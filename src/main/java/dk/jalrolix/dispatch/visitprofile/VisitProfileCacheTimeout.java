/*
 * VisitProfileProvider that builds a customer's VisitProfile on demand from that customer's
 * activity log, read from TimeUtility.firstDate() onward, and keeps it in a Guava cache until the
 * given timeout in milliseconds has passed since it was written. hasVisitProfile returns true for
 * any id, and resourceUpdated returns this instance's own event stream.
 */
package dk.jalrolix.dispatch.visitprofile;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class VisitProfileCacheTimeout implements VisitProfileProvider {

  private final DefaultResourceEventStream<VisitProfile> resourceUpdated = new DefaultResourceEventStream<>(true);

  private final ActivityLogService activityLogService;
  
  /**
   * Keyed by customer id; an entry is rebuilt by getVisitProfile only after it expires.
   */
  private final Cache<String, VisitProfile> profiles;
  
  private VisitProfileEncoder visitProfileUtil;
  
  public VisitProfileCacheTimeout(PropertyService propertyService, ActivityLogService activityLogService, long timeout) {
    this.activityLogService = activityLogService;
    visitProfileUtil = new VisitProfileEncoder(propertyService);
    profiles = CacheBuilder.newBuilder()
      .expireAfterWrite(timeout, TimeUnit.MILLISECONDS)
      .build();
  }

  @Override
  public boolean hasVisitProfile(String customerId) {
    return true;
  }

  @Override
  public VisitProfile getVisitProfile(String customerId) {
    try {
      // Cache.get runs the loader only on a miss, and concurrent calls for the same id wait for
      // one load instead of each reading the log.
      return profiles.get(customerId, () -> {
        ActivityLog al = activityLogService.getActivityLogBySourceId(Customer.class, customerId, TimeUtility.firstDate());
        return visitProfileUtil.getVisitProfile(al, true);
      });
    } catch (ExecutionException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  public ResourceEventStream<VisitProfile> resourceUpdated() {
    return resourceUpdated;
  }

}
