/*
 * Turns the status computed by a private employee count attribute into a short text for a
 * customer. It borrows that attribute's colours so both cells are tinted alike.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.awt.Color;

public class VisitProfileGoalStatusAttribute extends AbstractVisitProfileAttribute {

    public static final String DEFAULT_ID = "visitProfileEmployeeCountColor";

    private VisitProfileEmployeeCountAttribute attribute;
    
    public VisitProfileGoalStatusAttribute(VisitProfileProvider visitProfileProvider, PropertyService propertyService, ResourceProvider<ResourceGroup> resourceGroupService, ActivityLogService activityLogService) {
        super(DEFAULT_ID, visitProfileProvider, activityLogService);
        // A separate instance that builds its own goal attribute too. All of them read the shared
        // static filters, so this status matches what the employee count column shows.
        attribute = new VisitProfileEmployeeCountAttribute(visitProfileProvider, propertyService, resourceGroupService, activityLogService);
    }

    @Override
    public String getAttribute(Customer c) {
        // OVER maps to "over", UNDER to "close", and anything else, including null, to the empty
        // string. The result is never null.
        Fulfillment.Status status = attribute.getStatus(c);
        if (Fulfillment.Status.OVER.equals(status)) {
            return "over";
        } else if (Fulfillment.Status.UNDER.equals(status)) {
            return "close";
        }
        return "";
    }

    @Override
    public Color getForegroundColor(Customer c) {
        // Both colours are delegated, so this cell is tinted exactly when the employee count cell
        // is.
        return attribute.getForegroundColor(c);
    }

    @Override
    public Color getBackgroundColor(Customer c) {
        return attribute.getBackgroundColor(c);
    }
}
