/*
 * Moves fulfillments within a parent-child family through
 * TimeRelationUtil.applyFamilyFulfillmentTransfer. Previous versions come from the transaction.
 * Current versions come from the transaction's staged updates first and from committedProvider
 * otherwise. The returned map becomes this rule's property changes for the visit.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;
import java.util.function.Function;

/**
 * Transfers fulfillments across a parent-child family in the same datastore transaction
 * as the visit update, preferring staged updates over committed visits.
 */
public class TimeRelationFamilyTransferPreRule implements PreResourceUpdateRule<ServiceVisit> {

    /**
     * Fallback lookup by id, used only for visits with no staged update in the current
     * transaction.
     */
    private final Function<String, ServiceVisit> committedProvider;

    public TimeRelationFamilyTransferPreRule(Function<String, ServiceVisit> committedProvider) {
        this.committedProvider = committedProvider;
    }

    @Override
    public String getId() {
        return "timeRelationFamilyTransfer";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(ServiceVisit prev, ServiceVisit update,
                                     ResourceTransaction<ServiceVisit> transaction) {
        return TimeRelationUtil.applyFamilyFulfillmentTransfer(prev, update,
                transaction::getPrev,
                id -> {
                    ServiceVisit staged = transaction.getUpdate(id);
                    return staged != null ? staged : committedProvider.apply(id);
                });
    }
}
