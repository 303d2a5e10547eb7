/*
 * Looks up and caches the VisitProfileGoal of each resource group, deriving it through
 * VisitProfileGoalUtil from the group fetched by the ResourceProvider. With a positive timeout,
 * entries expire that many milliseconds after being written; with zero or less they never expire
 * and are instead invalidated when the provider reports a refresh of that group. getGoal reads
 * from the given goal first and falls back to the resource group's own cached goal.
 */
package dk.jalrolix.dispatch.visitprofile;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.PartOfDay;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class VisitProfileDefaultGoalUtil {

  public static boolean hasVisitProfileGoal(ResourceGroup rg) {
    // A group counts as having a goal whenever the visitProfileGoal property is set, whatever its
    // value.
    return rg.getProperty("visitProfileGoal") != null;
  }
  
  private VisitProfileGoalUtil util;
  
  private ResourceProvider<ResourceGroup> resourceGroupService;
  
  private Cache<String, VisitProfileGoal> goals;
  
  public VisitProfileDefaultGoalUtil(ResourceProvider<ResourceGroup> resourceGroupService, VisitProfileGoalUtil util,
      long timeout) {
    this.resourceGroupService = resourceGroupService;
    this.util = util;
    
    goals = timeout <= 0 ?
      CacheBuilder.newBuilder()
        .build() :
      CacheBuilder.newBuilder()
        .expireAfterWrite(timeout, TimeUnit.MILLISECONDS)
        .build();
    
    // Without expiry, cached goals are dropped when their resource group is refreshed
    if (timeout <= 0) {
      resourceGroupService.resourceUpdated().addRefreshHandler((s, e) -> {
        goals.invalidate(e.getUpdated().getId());
      });
    }
  }
  
  public VisitProfileGoal getVisitProfileGoal(String resourceGroupId) {
    // A missing group or a null goal puts nothing in the cache, so that lookup is repeated on each
    // call and null is returned.
    VisitProfileGoal goal = goals.getIfPresent(resourceGroupId);
    if (goal == null) {
      Optional.ofNullable(resourceGroupService.getResource(resourceGroupId))
        .map(util::getVisitProfileGoal)
        .ifPresent(g -> {
          goals.put(resourceGroupId, g);
        });
    }
    // Read back from the cache, which covers both an entry already present and one just put.
    return goals.getIfPresent(resourceGroupId);
  }

  public Double getGoal(VisitProfileGoal visitProfileGoal, String resourceGroup,
      PartOfDay partOfDay) {
    // The passed goal must be non-null; if it has no value for group X in the morning, the goal
    // configured on group X itself is used, and null if neither has one.
    return Optional.ofNullable(visitProfileGoal.getGoal(resourceGroup, partOfDay))
      .orElseGet(() -> Optional.ofNullable(getVisitProfileGoal(resourceGroup))
        .map(vpg -> vpg.getGoal(resourceGroup, partOfDay))
        .orElse(null));
  }

}
