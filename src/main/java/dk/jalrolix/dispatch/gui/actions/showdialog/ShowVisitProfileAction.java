/*
 * Action that opens the visit profile dialog for a visit's customer. It is eligible only when the
 * "visitprofile" feature is enabled, the visit is external and the user has not excluded it.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.VisitProfileDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowVisitProfileAction extends AbstractAction<ServiceVisit> {

  public static final String ID = "showVisitProfileAction";

  public ShowVisitProfileAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
    // The profile belongs to the customer, so the dialog receives the customer taken from the
    // visit, anchored to the triggering component.
    new VisitProfileDialog(component, sm, v.getCustomer());
  }

  @Override
  public boolean isEligible(ServiceVisit v, LocalDate day) {
    // The feature check comes first, so when it is off the visit is not inspected further.
    return sm.isFeatureEnabled("visitprofile") && ServiceVisitUtil.isExternal(v)
        && (!sm.getResourceGroupController().isExcludedByUser(v));
  }
}
