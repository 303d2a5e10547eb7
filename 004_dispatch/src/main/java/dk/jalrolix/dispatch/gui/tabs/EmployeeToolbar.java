/*
 * A toolbar for the employee table. Its constructor adds an import button and a search button that
 * finds employees by an external login id and includes them in the resource group controller. The
 * search button is added only when the "severalDayRouteAssignments" feature is enabled. The rest
 * of the class sends clicks, creation and popup menus to employee dialogs and named actions.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.EmployeeDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class EmployeeToolbar extends ActiveResourceTableToolbar<Employee> {

	JButton importbutton;
	JButton searchButton;

	public EmployeeToolbar(ResourceTable<Employee> table, EmployeeTableModel tableModel, ServiceManager serviceManager) {
		super(table, tableModel, serviceManager);
		ActionListener importActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		};
		// The button is enabled at once. Its listener does nothing in this class, so clicking it
		// has no effect here.
		importbutton = createButton(GuiConstants.import_(), importActionListener);
		importbutton.setEnabled(true);

		ActionListener searchActionListener = e -> {
			// The dialog returns null when the user cancels, and then nothing is searched. An
			// empty string is not null, so it is still searched as "Practitioner/".
			String userId = JOptionPane.showInputDialog(this,
					GuiConstants.employee() + " " + GuiConstants.getLoginId(), GuiConstants.searchResource(),
					JOptionPane.PLAIN_MESSAGE);
			if (userId != null) {
				// Matches are looked up by their ExternalResource source key, which is the login
				// id with the "Practitioner/" prefix.
				final List<Employee> employees = serviceManager.getEmployeeService().getResourcesBySource(ExternalResource.class,
						"Practitioner/" + userId);
				if (employees.isEmpty())
					JOptionPane.showMessageDialog(this,
							GuiConstants.unknown() + " " + GuiConstants.employee().toLowerCase() + " '" + userId + "'",
							GuiConstants.searchResource(), JOptionPane.ERROR_MESSAGE);
				else
					employees.forEach(r -> {
						// Every match is included by id, so one login id can include several
						// employees if several share that source.
						serviceManager.getResourceGroupController().includeResource(r.getId());
					});
			}
		};
		this.searchButton = createButton(GuiConstants.searchResource(), searchActionListener);
		searchButton.setEnabled(true);
		// Without this feature the search button is created but never placed in the toolbar. When
		// placed, it is passed together with the inherited include component.
		if (serviceManager.getPropertyService().getFeatureMonitor("severalDayRouteAssignments").isEnabled())
			addToComponentList(this.searchButton, this.include);

		addToComponentList(List.of(importbutton));

	}

	@Override
	public Component add(Component comp) {
		Map<Object, String> map = new HashMap<Object, String>();
		map.put(importbutton, "importButton");
		// A new map is built on each call. Only importbutton has an entry, so only it goes to the
		// three-argument add under the name "importButton". Every other component, including any
		// added before importbutton is assigned, goes to the inherited add.
		return (map.get(comp) != null) ? add(comp, map.get(comp), true) : super.add(comp);
	}

	@Override
	public ActionListener getActionInactivateListener(JComponent owner) {
		// Inactivation is delegated to the generic listener, and each employee is labelled by name
		// plus login.
		return getActionInactivateListener(owner, EmployeeFactory::getNameWithLogin);
	}

	@Override
	protected void resourceCreated() {
		new EmployeeDialog(table, serviceManager);
	}

	@Override
	protected void resourceClicked(Employee r, MouseEvent e) {
		new EmployeeDialog(table, serviceManager, r);
	}

	@Override
	protected JMenu getPopupMenu(Employee r) {
		final JMenu popupMenu = super.getPopupMenu(r);
		// The single-employee menu keeps the inherited entries and appends a history action bound
		// to that employee.
		ActionUtil.popupAdd(popupMenu, "showEmployeeHistoryAction", r, GuiConstants.showHistory());
		return popupMenu;
	}

	@Override
	protected JMenu getPopupMenu(List<Employee> resources) {
		final JMenu popupMenu = super.getPopupMenu(resources);
		// The multi-selection menu appends one working-hours reset action for the whole selection.
		ActionUtil.popupAdd(popupMenu, "resetWorkingHours", resources, GuiConstants.resetWorkingHours(),
				null, null);
		return popupMenu;
	}

}
