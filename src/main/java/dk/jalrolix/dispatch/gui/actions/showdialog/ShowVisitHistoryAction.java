/*
 * Action that opens the history panel of a service visit, eligible only while the user has not
 * excluded the visit through the resource group controller.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.VisitHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowVisitHistoryAction extends AbstractAction<ServiceVisit> {

  public static final String ID = "showVisitHistoryAction";

  public ShowVisitHistoryAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceVisit resource, JComponent component, LocalDate day) {
    VisitHistoryPanel.showPanel(sm, resource);
  }


  @Override
  public boolean isEligible(ServiceVisit v, LocalDate day) {
    return !sm.getResourceGroupController().isExcludedByUser(v);
  }

}
