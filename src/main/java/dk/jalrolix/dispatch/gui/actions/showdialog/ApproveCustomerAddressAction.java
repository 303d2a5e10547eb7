/*
 * Action that approves a customer's address by clearing the encodingWarning property on each of
 * the customer's geo locations.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ApproveCustomerAddressAction extends AbstractAction<Customer> {
    public static final String ID = "approveCustomerAddressAction";

    public ApproveCustomerAddressAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * Eligibility looks at the geo location valid on today's date, not at the day argument. The
     * action is offered only while that location is not valid.
     */
    @Override
    public boolean isEligible(Customer c, LocalDate day) {
        return !GeoLocation.isValid(c.getGeoLocationOn(LocalDate.now()));
    }

    @Override
    public void performAction(Customer c, JComponent component, LocalDate day) {
        // Each geo location is written separately, using a version modifier built from its own
        // version.
        c.getGeoLocations().forEach(gl -> sm.getGeoLocationService().setResourceProperty(gl.getId(), "encodingWarning", null,
                sm.getVersionModifier(gl.getVersion())));
    }
}
