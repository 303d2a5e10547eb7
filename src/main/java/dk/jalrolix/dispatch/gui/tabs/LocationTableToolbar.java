/*
 * Toolbar for the location table, built on ActiveResourceTableToolbar. Creating and clicking a row
 * each construct a LocationDialog, and the row popup menu gets an extra entry for approving a
 * location's GPS address.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.LocationDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.Location;

import java.awt.event.MouseEvent;

import javax.swing.JMenu;

/**
 * {@link ActiveResourceTableToolbar} for {@link Location}.
 */
public class LocationTableToolbar extends ActiveResourceTableToolbar<dk.jalrolix.dispatch.location.Location> {


    public LocationTableToolbar(ResourceTable<dk.jalrolix.dispatch.location.Location> table, LocationTableModel model, ServiceManager serviceManager) {
        super(table, model, serviceManager);
    }

    @Override
    protected JMenu getPopupMenu(Location l) {
        // Starts from the inherited popup menu and appends the action registered under that name,
        // bound to the clicked location and labelled with the approval text.
        JMenu popupMenu = super.getPopupMenu(l);
        ActionUtil.popupAdd(popupMenu, "approveLocationAddressAction", l, GuiConstants.approveGPSAddress());
        return popupMenu;
    }

    @Override
    protected void resourceCreated() {
        new LocationDialog(table, serviceManager);
    }

    @Override
    protected void resourceClicked(dk.jalrolix.dispatch.location.Location r, MouseEvent e) {
        new LocationDialog(table, serviceManager, r);
    }
}
