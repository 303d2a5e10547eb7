/*
 * Lists routes, rejecting child routes in a route family and inactive routes, and can mark a
 * route's label when its default employee lacks a required set of qualifications. The mark is
 * worked out in getResourceAsString at each call by looking the employee up through the service
 * manager. It appears only after setQualificationsNeeded has stored a non-null set; with no set,
 * no lookup happens.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.attributes.RouteName;

import java.util.Set;

/**
 * A combo box that displays and contains Routes. Can display warning with "not
 * qualified" if route is assigned to a default employee that is not qualified
 */
public class RouteComboBox extends ResourceComboBox<Route> {

    private ServiceManager serviceManager;
    private QualificationUtil qualificationUtil;
    private Set<QualificationReference> qualificationReferences;

    public RouteComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new RouteName(), sm.getRouteService(), addHandler);
        this.serviceManager = sm;
        qualificationUtil = new QualificationUtil(
                serviceManager.getQualificationService());
        // Child routes are excluded through the base filter, while the active check lives in
        // acceptResource.
        setFilter(r -> !RouteFamilyUtil.isChild(r));
    }

    @Override
    public boolean acceptResource(Route r) {
        // Inactive routes are rejected before the base checks run.
        return r.isActive() && super.acceptResource(r);
    }

    @Override
    public String getResourceAsString(Route r) {

        String s = super.getResourceAsString(r);

        // A null set means no check; a route with no default employee, or an id the employee
        // service does not resolve, keeps its plain label.
        if (qualificationReferences != null) {
            String id = r.getDefaultEmployee();
            if (id != null) {
                Employee e = serviceManager.getEmployeeService()
                        .getResource(id);
                if (e != null) {
                    boolean hasQualifications = qualificationUtil
                            .hasQualifications(e, qualificationReferences);
                    if (!hasQualifications) {
                        // The mark is appended with no leading space.
                        s += "(" + GuiConstants.notQualified() + ")";
                    }
                }
            }
        }
        return s;

    }

    public void setQualificationsNeeded(
            Set<QualificationReference> qualificationReferences) {
        // Only stores the set and does not reload the list itself.
        this.qualificationReferences = qualificationReferences;

    }
}
