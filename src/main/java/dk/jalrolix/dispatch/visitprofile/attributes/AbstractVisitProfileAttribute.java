/*
 * Base class for customer attributes that read a customer's visit profile, narrowed to the
 * selected resource groups, part of day and date range. The filter values are public static
 * fields, so one setting applies to every subclass instance at once. getVisitProfile returns null
 * until from, to and partOfDay are all set.
 */
package dk.jalrolix.dispatch.visitprofile.attributes;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

public abstract class AbstractVisitProfileAttribute extends AbstractActivityLogAttribute<Customer> {

    /**
     * Shared filter state that is set from outside. resourceGroups starts as an empty set rather
     * than null.
     */
    public static PartOfDay partOfDay = null;
    public static LocalDate from = null;
    public static LocalDate to = null;
    public static Set<String> resourceGroups = Set.of();

    protected VisitProfileProvider visitProfileProvider;

    public AbstractVisitProfileAttribute(String id, VisitProfileProvider visitProfileProvider, ActivityLogService activityLogService) {
        super(id, activityLogService);
        this.visitProfileProvider = visitProfileProvider;
    }

    protected Set<String> getResourceGroups() {
        return resourceGroups;
    }
    protected PartOfDay getPartOfDay() {
        return partOfDay;
    }

    /**
     * Returns null when a filter bound is unset or the provider reports no profile for the
     * customer. Otherwise the profile is filtered by resource group first, then by part of day,
     * then by dates.
     */
    protected VisitProfile getVisitProfile(String customerId) {
        if (from == null || to == null || partOfDay == null || !visitProfileProvider.hasVisitProfile(customerId)) {
            return null;
        }
        return Optional.ofNullable(visitProfileProvider.getVisitProfile(customerId))
                .map(vp -> vp.byResourceGroup(this.getResourceGroups())
                        .byPartOfDay(getPartOfDay())
                        .byDate(from, to))
                .orElse(null);
    }
}
