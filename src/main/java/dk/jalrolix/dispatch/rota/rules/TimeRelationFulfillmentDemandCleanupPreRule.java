/*
 * Stateless pre-update rule, always enabled, that returns the property map TimeRelationUtil
 * computes from the previous and updated visit. The transaction argument is not used.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;

/**
 * Removes demand fulfillments whose time relation constraints were removed.
 */
public class TimeRelationFulfillmentDemandCleanupPreRule implements PreResourceUpdateRule<RotaVisit> {
	@Override
	public String getId() {
		// Identifier of this rule, returned as a fixed string.
		return "timeRelationFulfillmentDemandCleanup";
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public Map<String, String> apply(RotaVisit prev, RotaVisit update, ResourceTransaction<RotaVisit> transaction) {
		return TimeRelationUtil.removeDemandFulfillmentsForRemovedConstraints(prev, update);
	}
}
