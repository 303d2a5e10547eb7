/*
 * Builds a one-line description of a service agreement from its project number, the customer's
 * project name and the activity type in brackets.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.attributes.ResourceActivityType;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.sympa.Sympa;

public class SympaTripDescription extends AbstractResourceAttribute<ServiceAgreement> {

    public final static String DEFAULT_ID = "tripDecription"; // the internal id as used in the resource attribute schema
    private ActivityTypeService activitytypeService;

    public SympaTripDescription(ActivityTypeService activitytypeService) {
        super(DEFAULT_ID);
        this.activitytypeService = activitytypeService;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        String projectnr = sa.getProperty(Sympa.SYMPA_PROJECT_NUMBER_PROPERTY_ID);
        // A missing or blank project number falls back to the customer's full name.
        if (projectnr == null || projectnr.trim().isEmpty()) {
            projectnr = sa.getCustomer().getFullName();
        }
        String projectname = sa.getCustomer().getProperty(Sympa.SYMPA_PROJECT_NAME_PROPERTY_ID);
        String projecttype = new ResourceActivityType(activitytypeService).getAttribute(sa);
        // Each present part adds a trailing space that the final trim removes. Number P1, name
        // Site and type Install give "P1 Site (Install)"; without a type the result is "P1 Site".
        String s = "";
        if (projectnr != null) s += projectnr + " ";
        if (projectname != null) s += projectname + " ";
        if (projecttype != null) s += "(" + projecttype + ")";

        return s.trim();
    }
}
