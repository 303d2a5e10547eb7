/*
 * Binds the resource command utility to activity logs under the visit-profile recalculation
 * command id, with a fixed default delay for queued commands.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

public class VisitProfileCommandUtil extends ResourceCommandUtil<ActivityLog> {
  
  public static final String VISIT_PROFILE_RECALC = "visitProfileRecalc";

  public static final String VISIT_PROFILE_RECALC_ALL = "visitProfileRecalcAll";

  public VisitProfileCommandUtil() {
    // Commands are keyed on VISIT_PROFILE_RECALC.
    super(VISIT_PROFILE_RECALC);
  }

  /**
   * Keys commands on the given id instead, while the default delay of 15000 still applies.
   */
  public VisitProfileCommandUtil(String commandId) {
    super(commandId);
  }
  
  @Override
  protected int getDefaultCommandDelay() {
    // Default delay of 15000 before a queued recalculation runs.
    return 15000;
  }

}
