package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.TreeMap;

/**
 * Clean booking/move data when a visit is moved by someone other than the booking system
 *
 */
public class ResetBookedByPreUpdateRule
    implements PreResourceUpdateRule<ServiceVisit> {

  @Override
  public String getId() {
    return "reset movedBy";
  }

  @Override
  public boolean enabled() {
    return true;
  }


  @Override
  public Map<String, String> apply(ServiceVisit prev, ServiceVisit update) {
    // Map.of is immutable, so it is copied into a TreeMap before any put. A TreeMap accepts the
    // null values used to reset properties.
    Map<String, String> resets = Map.of();
    // New visits (prev null) are never reset. Moves made by the booking system keep their marks.
    if (prev != null
        && ServiceVisitUtil.wasMoved(prev, update)
        && !update.getVersion().isUser(Version.Users.booking)) {
      // remove move indictors if not updated by the booking system
      if (MovedBy.isMarkedMovedBy(update)) {
        resets = new TreeMap<>(resets);
        resets.put("movedBy", null);
      }
      if (VisitLifeCycleState.isNew(update)) {
        resets = new TreeMap<>(resets);
        VisitLifeCycleState.resetState(resets);
      }
    }

    return resets;
  }
}
