/*
 * Turns on decision support for one employee by rewriting its enabledFeatures property with
 * "decisionSupport" added. The action is offered only to users with the config profile, while the
 * feature is enabled globally and still off for that employee. Because the disable action requires
 * the opposite per-employee state, at most one of the two applies to an employee.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.GuiFeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

/**
 * Enables the decision support feature for the employee.
 *
 */
public class EmployeeEnableDecisionSupportAction extends AbstractAction<Employee> {
    /**
     * Reference to <i>employeeEnablePlanning</i> action.
     */
    public static final String ID = "employeeEnablePlanning";

    public EmployeeEnableDecisionSupportAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(Employee e, JComponent c, LocalDate day) {
        // The modifier comes from the employee's current version, taken before the property is
        // rewritten.
        VersionModifier versionModifier = sm.getVersionModifier(e.getVersion());
        // Produces the employee's current feature list plus "decisionSupport"; this whole string
        // then replaces enabledFeatures.
        String features = GuiFeatureConfigurationMonitor.addFeature(e, "decisionSupport");
        sm.getEmployeeService().setResourceProperty(e.getId(), "enabledFeatures", features, versionModifier);
    }

    @Override
    public boolean isEligible(Employee e, LocalDate day) {
        // Cheap global checks come first; the inherited eligibility check runs last.
        return sm.hasProfile("config") &&
                sm.isFeatureEnabled("decisionSupport") &&
                !GuiFeatureConfigurationMonitor.isFeatureEnabled(e, "decisionSupport") &&
                super.isEligible(e, day);
    }
}
