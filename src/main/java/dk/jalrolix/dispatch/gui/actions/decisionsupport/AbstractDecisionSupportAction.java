/*
 * Base for decision-support actions that act on a ServiceVisit, giving subclasses the service
 * manager's current route selection.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionList;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

public abstract class AbstractDecisionSupportAction extends AbstractAction<ServiceVisit>
{
  public AbstractDecisionSupportAction(String id, ServiceManager sm)
  {
    super(id, sm);
  }

  protected RouteSelectionList getRouteSelection()
  {
    return sm.getRouteSelection();
  }

  /**
   * Every visit on every day is eligible; subclasses override this to restrict when the action is
   * offered.
   */
  @Override
  public boolean isEligible(ServiceVisit r, LocalDate day)
  {
    return true;
  }
}
