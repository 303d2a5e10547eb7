/*
 * Lists an employee's inactive periods as read-only text, one line per period. Each period's
 * reason is looked up as an activity type through ActivityTypeService. getAttributeRaw and
 * getPropertyId instead point at the stored "inactivePeriods" property, so the raw value and the
 * display text come from different sources.
 */
package dk.jalrolix.dispatch.activity.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.util.SortedSet;

public class EmployeeInactivePeriod extends AbstractResourceAttribute<Employee> implements PropertyAttributeInterface {

    public static final String DEFAULT_ID = "inactivePeriods";
    private ActivityTypeService activityTypeService;

    public EmployeeInactivePeriod(ActivityTypeService activityTypeService) {
        super(DEFAULT_ID);
        this.activityTypeService = activityTypeService;
    }

    @Override
    public Object getAttribute(Employee e) {
        SortedSet<ActiveResourceInactivePeriod> list = e.getInactivePeriods();
        String s = "";
        // Lines follow the sorted set's order; an empty set returns an empty string.
        for (ActiveResourceInactivePeriod p : list) {
            ActivityType a = activityTypeService.getResource(p.getReason());
            // Falls back to the raw reason text when no activity type matches it.
            String reason = a != null ? a.getName() : p.getReason();

            // Each line holds the from-date, the to-date and the reason separated by spaces, and
            // ends with a newline.
            s += DateFormatter.formatDateOnly(p.getFrom(), "-")
                    + " " + DateFormatter.formatDateOnly(p.getTo(), "-")
                    + " " + reason + "\n";
        }
        return s;
    }

    @Override
    public Object getAttributeRaw(Employee e) {
        return e.getProperty(DEFAULT_ID);
    }

    @Override
    public String getPropertyId() {
        return DEFAULT_ID;
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
