/*
 * Lists service visits for every route of a chosen route group on one chosen day. A change to
 * either the group combo box or the date selector runs applySelection. That method sends the
 * group's routes and the day to the model, but only when both are set. Clicking a visit opens its
 * visit dialog with Calendar origin.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionComboBox;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;

public class VisitByGroupTableToolbar extends ResourceByDateTableToolbar<ServiceVisit>  {
	
	private RouteSelectionComboBox groupComboBox;
	private VisitBySourceTableModel<Route> myModel;
	
	public VisitByGroupTableToolbar(
		ResourceTable<ServiceVisit> table,
		VisitBySourceTableModel<Route> visitTableModel,
		ServiceManager serviceManager)
	{
		super(table, visitTableModel, serviceManager);
		myModel = visitTableModel;
		JLabel groupComboLabel = new JLabel(GuiConstants.routesTab() + ": ");
		// The callback runs applySelection on each selection change, so picking a group refetches
		// at once for the current date.
		groupComboBox = new RouteSelectionComboBox(serviceManager, x -> applySelection());
		// The combo box starts with nothing selected, so applySelection does nothing until a group
		// is picked.
		groupComboBox.setSelectedItem(null);
		setComponentList(
			List.of(
				groupComboLabel,
				groupComboBox,
				dateSelectorLabel,
				dateSelector,
				filterLabel,
				filterText,
				reportLable,
				reportCombo,
				reportButton,
				exportButton));
	}
	
	@Override
	protected void dateChanged(LocalDate d) {
		applySelection();
	}

	private void applySelection() {
		// Both the group and the date must be set. The same date is passed as both from and to, so
		// a day of D fetches visits from D to D on all of the group's routes.
		if(groupComboBox.getSelectedGroup() != null && dateSelector.getLocalDate() != null)
			myModel.setSourceIds(
				groupComboBox.getSelectedGroup().getRoutes(),
				dateSelector.getLocalDate(),
				dateSelector.getLocalDate());
	}

	@Override
	protected void resourceClicked(ServiceVisit r, MouseEvent e) {
		ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(table, serviceManager, r, ServiceVisit.Origin.Calendar);
	}

}
