/*
 * Pre-update rule, always enabled, that passes the previous and updated visit to
 * TimeRelationUtil.applyFamilyFulfillmentTransfer. It supplies one lookup for previous versions
 * from the transaction and one for current versions, and returns the resulting property map.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;
import java.util.function.Function;

/**
 * Transfers family time relation fulfillments on rota visit updates.
 */
public class TimeRelationFamilyTransferPreRule implements PreResourceUpdateRule<RotaVisit> {
	private final Function<String, RotaVisit> committedProvider;

	public TimeRelationFamilyTransferPreRule(Function<String, RotaVisit> committedProvider) {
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
	public Map<String, String> apply(RotaVisit prev, RotaVisit update, ResourceTransaction<RotaVisit> transaction) {
		return TimeRelationUtil.applyFamilyFulfillmentTransfer(prev, update,
			transaction::getPrev,
			id -> {
				RotaVisit staged = transaction.getUpdate(id);
				return staged != null ? staged : committedProvider.apply(id);
			});
	}
}
