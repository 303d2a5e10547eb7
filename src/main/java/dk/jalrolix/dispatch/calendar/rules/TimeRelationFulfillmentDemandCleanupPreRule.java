/*
 * Pre-update rule that returns the property changes from
 * TimeRelationUtil.removeDemandFulfillmentsForRemovedConstraints for the previous and updated
 * visit. It holds no state and does not use the transaction.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;

/**
 * Removes demand-side fulfillments for constraints that a {@link ServiceVisit} update removes.
 */
public class TimeRelationFulfillmentDemandCleanupPreRule implements PreResourceUpdateRule<ServiceVisit> {

    @Override
    public String getId() {
        return "timeRelationFulfillmentDemandCleanup";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(ServiceVisit prev, ServiceVisit update,
                                     ResourceTransaction<ServiceVisit> transaction) {
        // The previous and updated versions are passed to
        // TimeRelationUtil.removeDemandFulfillmentsForRemovedConstraints, which decides which
        // constraints were removed.
        return TimeRelationUtil.removeDemandFulfillmentsForRemovedConstraints(prev, update);
    }
}
