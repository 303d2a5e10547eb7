/*
 * Action that opens the service agreement dialog for a service visit. The dialog gets the visit's
 * customer and agreement. It is eligible only for external, non-parent visits that the user has
 * not excluded.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowServiceAgreementAction extends AbstractAction<ServiceVisit> {

  public static final String ID = "showServiceAgreementAction";

  public ShowServiceAgreementAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
    // The dialog is built from the customer and agreement stored on the visit, anchored to the
    // triggering component.
    ResourceDialogFactory.getServiceAgreementDialog(component, sm, v.getCustomer(),
        v.getServiceAgreement());
  }

  @Override
  public boolean isEligible(ServiceVisit v, LocalDate day) {
    // All three conditions must hold; a parent visit or a non-external visit is never eligible,
    // whatever its exclusion state.
    return (!ServiceVisitFamilyUtil.isParent(v) && ServiceVisitUtil.isExternal(v))
        && (!sm.getResourceGroupController().isExcludedByUser(v));
  }

}
