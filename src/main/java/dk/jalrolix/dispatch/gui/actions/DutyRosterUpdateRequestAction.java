/*
 * Flags a resource group for a duty roster update by setting requestDutyRosterUpdate to true on
 * its activity log at the first date. If no such log exists yet, one is created.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class DutyRosterUpdateRequestAction extends AbstractAction<ResourceGroup> {
  /**
   * This string serves both as the action id and as the property key written to the log.
   */
  private static final String REQUEST = "requestDutyRosterUpdate";

  public final static String ID = REQUEST;

  public DutyRosterUpdateRequestAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ResourceGroup r, JComponent component, LocalDate climateState) {
    ActivityLog al = sm.getActivityService().getActivityLogBySourceId(ResourceGroup.class, r.getId(), TimeUtility.firstDate());
    // With no log yet, a new one is created with the flag already in its properties, so one
    // setResource call both creates the log and records the request.
    if (al == null) {
      // The null modifier is used because there is no existing log version to derive one from.
      VersionModifier versionModifier = getNullVersionModifier();
      Map<String, String> properties = new TreeMap<>();
      properties.put(REQUEST, "true");
      sm.getActivityService().setResource(ActivityLogFactory.createActivityLog(r.getId(), TimeUtility.firstDate(), ResourceGroup.class, properties), versionModifier);
    } else {
      VersionModifier versionModifier = getVersionModifier(al);
      // For an existing log, only this one property key is set.
      sm.getActivityService().setResourceProperty(al.getId(), REQUEST, "true", versionModifier);
    }
  }

  @Override
  public boolean isEligible(ResourceGroup r, LocalDate day) {
    // No conditions are added beyond the base class check.
    return super.isEligible(r, day);
  }
}
