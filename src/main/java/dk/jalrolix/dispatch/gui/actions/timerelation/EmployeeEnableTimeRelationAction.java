/*
 * Turns on the "timeRelation" feature for one employee by adding it to the employee's feature list
 * and saving the resulting string as the "enabledFeatures" property. It mirrors the disable action
 * and is offered only while the employee lacks the feature.
 */
package dk.jalrolix.dispatch.gui.actions.timerelation;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.GuiFeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class EmployeeEnableTimeRelationAction extends AbstractAction<Employee> {
    
    public final static String ID = "employeeEnableTimeRelation";
    
    public EmployeeEnableTimeRelationAction(ServiceManager sm) {
        super(ID, sm);
    }
    
    @Override
    public void performAction(Employee e, JComponent component, LocalDate day) {
        // Built from the version carried by the employee object and passed along with the property
        // write below.
        VersionModifier versionModifier = sm.getVersionModifier(e.getVersion());
        String features = GuiFeatureConfigurationMonitor.addFeature(e, "timeRelation");
        sm.getEmployeeService().setResourceProperty(e.getId(), "enabledFeatures", features, versionModifier);
    }

    @Override
    public boolean isEligible(Employee e, LocalDate day) {
        // The negated per-employee test is the only difference from the disable action's check, so
        // at most one of the two is eligible for an employee at a time.
        return sm.hasProfile("config") && sm.isFeatureEnabled("timeRelation") &&
                !GuiFeatureConfigurationMonitor.isFeatureEnabled(e, "timeRelation") && super.isEligible(e, day);
    }    
}
