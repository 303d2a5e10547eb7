/*
 * Opens a popup holding one RouteSelector, created once, so its checked routes persist between
 * popups. build refills the checkboxes, and getRouteSelection returns the selector's current list.
 */
package dk.jalrolix.dispatch.gui.routechooser;

import dk.jalrolix.dispatch.gui.utils.JButtonPopupDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import javax.swing.JComponent;

public class RouteSelectorButton extends JButtonPopupDialog {

	RouteSelector checkBoxList;

	public RouteSelectorButton(String name, ServiceManager sm, EventHandlerCollection<ValueEventArgs<RouteSelectionList>> groupSelected) {
		super(name);

		checkBoxList = new RouteSelector(sm, groupSelected);
	}

	@Override
	protected JComponent getPopupComponent() {
		return checkBoxList;
	}

	@Override
	protected void build() {
		checkBoxList.fillRouteCheckboxList();
	}

	@Override
	protected boolean downwards() {
		return true;
	}

	public RouteSelectionList getRouteSelection() {
		return checkBoxList.getSelectedRoutes();
	}
}
