/*
 * Checks a rota visit update before it is stored: the fulfillment change is asserted valid, then a
 * precedence-cycle assertion runs with a lookup that resolves other visits by id.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.util.Map;
import java.util.function.Function;

/**
 * Applies time relation validation to rota visit updates.
 */
public class TimeRelationBoundPreRule implements PreResourceUpdateRule<RotaVisit> {
	/**
	 * Resolves a visit id to its committed version; used only when the transaction stages no
	 * update for that id.
	 */
	private final Function<String, RotaVisit> committedProvider;

	public TimeRelationBoundPreRule(Function<String, RotaVisit> committedProvider) {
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
	public Map<String, String> apply(RotaVisit prev, RotaVisit update, ResourceTransaction<RotaVisit> transaction) {
		// Only validates; no property changes are returned.
		TimeRelationUtil.assertValidFulfillmentUpdate(prev, update);
		TimeRelationUtil.assertNoPrecedenceCycle(prev, update,
				id -> {
					// A visit staged in this transaction wins, so the cycle check sees the other
					// pending changes.
					RotaVisit staged = transaction.getUpdate(id);
					return staged != null ? staged : committedProvider.apply(id);
				});
		return Map.of();
	}
}
