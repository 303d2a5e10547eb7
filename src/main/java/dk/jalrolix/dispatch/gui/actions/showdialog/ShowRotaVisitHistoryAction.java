/*
 * Action for a rota visit that opens its history panel, and is eligible only for visits the user
 * has not excluded through the resource group controller.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.RotaVisitHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowRotaVisitHistoryAction extends AbstractAction<RotaVisit> {

  public static final String ID = "showRotaVisitHistoryAction";

  public ShowRotaVisitHistoryAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(RotaVisit resource, JComponent component, LocalDate day) {
    RotaVisitHistoryPanel.showPanel(sm, resource);
  }

  @Override
  public boolean isEligible(RotaVisit v, LocalDate day) {
    return !sm.getResourceGroupController().isExcludedByUser(v);
  }

}
