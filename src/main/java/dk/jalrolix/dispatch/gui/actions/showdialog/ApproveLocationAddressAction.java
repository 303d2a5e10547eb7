/*
 * Action that approves a location's address by clearing the encodingWarning property on its single
 * geo location.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ApproveLocationAddressAction extends AbstractAction<Location> {
    public static final String ID = "approveLocationAddressAction";

    public ApproveLocationAddressAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * The null check runs first, so a location without a geo location is never eligible. That lets
     * performAction dereference the geo location.
     */
    @Override
    public boolean isEligible(Location c, LocalDate day) {
        return c.getGeoLocation() != null && !GeoLocation.isValid(c.getGeoLocation());
    }

    @Override
    public void performAction(Location customer, JComponent component, LocalDate day) {
        // The version modifier comes from the geo location's version, not the location's.
        sm.getGeoLocationService().setResourceProperty(customer.getGeoLocation().getId(), "encodingWarning", null,
                sm.getVersionModifier(customer.getGeoLocation().getVersion()));
    }

}
