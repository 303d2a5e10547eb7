/*
 * Rejects a service visit update by running two TimeRelationUtil checks: whether the fulfillment
 * change is valid, and whether it creates a precedence cycle. It never changes properties, so it
 * returns an empty map.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;
import java.util.function.Function;

/**
 * Rejects {@link ServiceVisit} updates with invalid time relation fulfillments or precedence cycles.
 */
public class TimeRelationBoundPreRule implements PreResourceUpdateRule<ServiceVisit> {

    /**
     * Looks up a committed visit by id. It is consulted only when the transaction holds no staged
     * update for that id.
     */
    private final Function<String, ServiceVisit> committedProvider;

    public TimeRelationBoundPreRule(Function<String, ServiceVisit> committedProvider) {
        this.committedProvider = committedProvider;
    }

    @Override
    public String getId() {
        return "timeRelationBound";
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public Map<String, String> apply(ServiceVisit prev, ServiceVisit update,
                                     ResourceTransaction<ServiceVisit> transaction) {
        TimeRelationUtil.assertValidFulfillmentUpdate(prev, update);
        // Staged versions are preferred, so a cycle formed together with other updates in the same
        // transaction is seen before anything is committed.
        TimeRelationUtil.assertNoPrecedenceCycle(prev, update, id -> {
            ServiceVisit staged = transaction.getUpdate(id);
            return staged != null ? staged : committedProvider.apply(id);
        });
        return Map.of();
    }
}
