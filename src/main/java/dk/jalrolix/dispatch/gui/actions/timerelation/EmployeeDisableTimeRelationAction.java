/*
 * Turns off the "timeRelation" feature for one employee by taking it out of the employee's feature
 * list and storing the result as the "enabledFeatures" property. The action is offered only while
 * the employee still has the feature.
 */
package dk.jalrolix.dispatch.gui.actions.timerelation;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.GuiFeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class EmployeeDisableTimeRelationAction extends AbstractAction<Employee> {
    
    public final static String ID = "employeeDisableTimeRelation";
    
    public EmployeeDisableTimeRelationAction(ServiceManager sm) {
        super(ID, sm);
    }
    
    @Override
    public void performAction(Employee e, JComponent component, LocalDate day) {
        // Built from the version carried by the employee object and passed along with the property
        // write below.
        VersionModifier versionModifier = sm.getVersionModifier(e.getVersion());
        String features = GuiFeatureConfigurationMonitor.removeFeature(e, "timeRelation");
        sm.getEmployeeService().setResourceProperty(e.getId(), "enabledFeatures", features, versionModifier);
    }

    @Override
    public boolean isEligible(Employee e, LocalDate day) {
        // The checks short-circuit left to right, so the inherited eligibility test runs only
        // after the profile and both feature tests pass.
        return sm.hasProfile("config") && sm.isFeatureEnabled("timeRelation") &&
                GuiFeatureConfigurationMonitor.isFeatureEnabled(e, "timeRelation") && super.isEligible(e, day);
    }    
}
