/*
 * Action that opens the customer dialog for the customer of a service visit.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.CustomerDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowCustomerAction extends AbstractAction<ServiceVisit> {
    public static final String ID = "showCustomerAction";

    public ShowCustomerAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
        // The dialog is built with the triggering component, and no reference to it is kept here.
        new CustomerDialog(component, sm, v.getCustomer());
    }

    /**
     * Offered only for external visits that the resource group controller does not report as
     * excluded by the user.
     */
    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        return ServiceVisitUtil.isExternal(v) && !sm.getResourceGroupController().isExcludedByUser(v);
    }

}
