/*
 * Builds the toolbar for the employee resource table. It adds an import button and, when the
 * "severalDayRouteAssignments" feature is enabled, a search button that finds employees by login
 * id and includes them in the resource group. Creating or clicking a resource opens an
 * EmployeeDialog on the shared table and service manager. The popup menus extend the base menus
 * with employee actions looked up by action key.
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
        ActionListener importActionListener = e -> {};

        this.importbutton = createButton(GuiConstants.import_(), importActionListener);
        importbutton.setEnabled(true);

        // showInputDialog returns null on cancel, so nothing happens then. An entered id "abc" is
        // searched as the external source key "Practitioner/abc".
        ActionListener searchActionListener = e -> {
            String userId = JOptionPane.showInputDialog(this, GuiConstants.employee() + " " + GuiConstants.getLoginId(), GuiConstants.searchResource(), JOptionPane.PLAIN_MESSAGE);
            if (userId != null) {
                List<Employee> employees = serviceManager.getEmployeeService().getResourcesBySource(ExternalResource.class, "Practitioner/" + userId);
                if (employees.isEmpty()) {
                    JOptionPane.showMessageDialog(this, GuiConstants.unknown() + " " + GuiConstants.employee().toLowerCase() + " '" + userId + "'", GuiConstants.searchResource(), JOptionPane.ERROR_MESSAGE);
                } else {
                    // Each match is included by id, and updateFilter then refreshes the table so
                    // the included employees appear.
                    employees.forEach(r -> serviceManager.getResourceGroupController().includeResource(r.getId()));
                    updateFilter();
                }
            }
        };
        this.searchButton = createButton(GuiConstants.searchResource(), searchActionListener);
        searchButton.setEnabled(true);

        // Without this feature the search button is created but never placed in the component
        // list.
        if (serviceManager.getPropertyService().getFeatureMonitor("severalDayRouteAssignments").isEnabled()) {
            this.addToComponentList(searchButton, include);
        }

        this.addToComponentList(List.of(importbutton));
    }

    @Override
    public Component add(Component comp) {
        // The map is rebuilt on every call and holds only the import button. That button is routed
        // to the three-argument overload with the "importButton" name; any other component uses
        // the default add.
        Map<Object, String> map = new HashMap<>();
        map.put(importbutton, "importButton");
        return map.get(comp) != null ? add(comp, map.get(comp),true) : super.add(comp);
    }

    public ActionListener getActionInactivateListener(JComponent owner) {
        // Employees being inactivated are labelled by their name together with their login.
        return getActionInactivateListener(owner, r -> EmployeeFactory.getNameWithLogin(r));
    }

    protected void resourceCreated() {
        new EmployeeDialog(table, serviceManager);
    }

    protected void resourceClicked(Employee r, MouseEvent e) {
        new EmployeeDialog(table, serviceManager, r);
    }

    protected JMenu getPopupMenu(Employee e) {
        // A single employee gets five extra entries on top of the base menu: planning and
        // time-relation show/hide toggles, and history.
        JMenu popupMenu = super.getPopupMenu(e);
        ActionUtil.popupAdd(popupMenu,"employeeEnablePlanning", e, GuiConstants.showAssistant());
        ActionUtil.popupAdd(popupMenu,"employeeDisablePlanning", e, GuiConstants.hideAssistant());
        ActionUtil.popupAdd(popupMenu,"employeeEnableTimeRelation", e, GuiConstants.showTimeRelations());
        ActionUtil.popupAdd(popupMenu,"employeeDisableTimeRelation", e, GuiConstants.hideTimeRelations());
        ActionUtil.popupAdd(popupMenu,"showEmployeeHistoryAction", e, GuiConstants.showHistory());
        return popupMenu;
    }

    protected JMenu getPopupMenu(List<Employee> resources) {
        // A multi-selection adds only the working-hours reset, passing null for the two trailing
        // arguments.
        JMenu popupMenu = super.getPopupMenu(resources);
        ActionUtil.popupAdd(popupMenu,"resetWorkingHours", resources, GuiConstants.resetWorkingHours(), null, null);
        return popupMenu;
    }
}
