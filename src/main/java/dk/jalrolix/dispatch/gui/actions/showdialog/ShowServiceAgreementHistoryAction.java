/*
 * Action that opens the history panel for a service agreement. It passes only the service manager
 * and the agreement, and the component and day are ignored.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.ServiceAgreementHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowServiceAgreementHistoryAction extends AbstractAction<ServiceAgreement> {

  public static final String ID = "showServiceAgreementHistoryAction";

  public ShowServiceAgreementHistoryAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceAgreement resource, JComponent component, LocalDate day) {
    ServiceAgreementHistoryPanel.showPanel(sm, resource);
  }

}
