/*
 * Filters the solver's list change moves so that a visit is not moved from one stash route into
 * another stash route. Every other move is accepted.
 */
package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.heuristic.selector.move.generic.list.SelectorBasedListChangeMove;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;

import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;

public class ListChangeMoveFilter implements SelectionFilter<OptaSolution, Move<OptaSolution>> {

	// rejects change moves where both source and destination are in the stash
	@Override
	public boolean accept(ScoreDirector<OptaSolution> scoreDirector, Move<OptaSolution> move) {
		// A move that is not a selector-based list change move is accepted untouched.
		if (!(move instanceof SelectorBasedListChangeMove<OptaSolution> listChangeMove))
			return true;
		// Both entities are cast to OptaRoute, so the planning list variable must belong to
		// OptaRoute.
		OptaRoute sourceRoute = (OptaRoute) listChangeMove.getSourceEntity();
		OptaRoute destRoute = (OptaRoute) listChangeMove.getDestinationEntity();
		// A move is rejected only when both routes are stash routes. A move into or out of the
		// stash passes.
		if (sourceRoute.isStash() && destRoute.isStash())
			return false;
		return true;
	}

}
