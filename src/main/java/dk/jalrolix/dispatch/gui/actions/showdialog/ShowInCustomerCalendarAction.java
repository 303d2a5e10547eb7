/*
 * Action that moves the view to a visit's customer on the visit's own date.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowInCustomerCalendarAction extends AbstractAction<ServiceVisit> {
    public static final String ID = "showInCustomerCalendarAction";

    public ShowInCustomerCalendarAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
        // Focuses on the date the visit takes place, taken from when(), not on the day argument
        // passed in.
        sm.focusOn(v.getCustomer(), v.when().getLocalDate());
    }

    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        // Only external visits are offered, the same test ShowCustomerAction makes.
        return ServiceVisitUtil.isExternal(v);
    }

}
