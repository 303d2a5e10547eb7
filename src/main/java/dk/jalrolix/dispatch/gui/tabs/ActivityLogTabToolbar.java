/*
 * Duty-roster toolbar that adds a combo for choosing which activity logs to show by approval
 * status. Choosing an entry shows only the action button that fits that status, sets the refresh
 * button's visibility, and passes the filter and both selected dates to
 * ActivityLogTableModel.applyFilter. Clicking a log opens a duty roster dialog limited to a single
 * editor tab.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.dialogs.DutyRosterDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ActivityLogTableModel.FilterType;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class ActivityLogTabToolbar extends DutyRosterTabToolbar {

	private ActivityLogTableModel myModel;
	
	public ActivityLogTabToolbar(ResourceTable<ActivityLog> table, ActivityLogTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		
		myModel = model;
		
		// Hidden at start to match the initial None filter; the combo's listener recomputes it on
		// each later selection.
		refreshButton.setVisible(false);
		
		JLabel label = new JLabel("Vis poster:");
		JComboBox<ActivityLogTableModel.FilterType> type = getTypeCombo();
		// The label is placed relative to the employee combo, and the type combo relative to the
		// label.
		addToComponentList(label, employeeComboBox);
		addToComponentList(type, label);
	}

	private JComboBox<ActivityLogTableModel.FilterType> getTypeCombo() {
		JComboBox<ActivityLogTableModel.FilterType> type = new JComboBox<ActivityLogTableModel.FilterType>();
		type.addItem(ActivityLogTableModel.FilterType.None);
		type.addItem(ActivityLogTableModel.FilterType.ReadyForApproval);
		type.addItem(FilterType.Approved);
		type.addItem(FilterType.ApprovedAndReported);
		type.addItem(FilterType.All);
		// Selected before the listener is attached, so this initial choice triggers no filtering.
		type.setSelectedIndex(0);
		type.addItemListener(e -> {
			FilterType item = (FilterType)e.getItem();
			// A combo box also fires a deselect event for the old item, so only the newly selected
			// item is acted on.
			if (e.getStateChange() == ItemEvent.SELECTED){
				approveAllButton.setVisible(item == FilterType.ReadyForApproval);
				markSubmittedButton.setVisible(item == FilterType.Approved);
				markUnSubmittedButton.setVisible(item == FilterType.ApprovedAndReported);
				// Refresh is offered for every choice except All and ApprovedAndReported.
				refreshButton.setVisible(item != FilterType.All &&
						item != FilterType.ApprovedAndReported);
				myModel.applyFilter(item, dateSelector.getLocalDate(), 
						dateSelectorTo.getLocalDate());
			}
		});
		return type;
	}

	@Override
	protected void resourceClicked(ActivityLog r, MouseEvent e) {
		Employee emp = serviceManager.getEmployeeService().getResource(r.getSourceId());
		// The title joins the edit caption, the employee's name with login, and the log's
		// formatted date.
		String title = GuiConstants.editActivityLog() + ": " + EmployeeFactory.getNameWithLogin(emp) + " - " + GuiConstants.dateFormat(r.getDate());
		new DutyRosterDialog(table, r, serviceManager, title) {
			@Override
			protected List<String> getEditorTabs() {
				return Arrays.asList(new String[] { "lon-editor" });
			}			
		};
	}
}
