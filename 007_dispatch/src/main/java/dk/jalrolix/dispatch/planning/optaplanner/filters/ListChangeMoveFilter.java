/*
 * Rejects Timefold list change moves whose source and destination entities both sit on stash
 * routes, and accepts every other move.
 */
package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.move.builtin.ListChangeMove;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;

import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaVisit;

public class ListChangeMoveFilter implements SelectionFilter<OptaSolution, Move<OptaSolution>> {
	@Override
	public boolean accept(ScoreDirector<OptaSolution> scoreDirector, Move<OptaSolution> move) {
		// Moves of any other kind pass through unfiltered.
		if (!(move instanceof ListChangeMove<OptaSolution, OptaVisit, OptaRoute> listChangeMove) ) {
			return true;
		}
		var sourceRoute = listChangeMove.getSourceEntity().getRoute();
		var destRoute = listChangeMove.getDestinationEntity().getRoute();
		// A move between a stash route and a non-stash route, in either direction, is still
		// allowed; only stash-to-stash is dropped.
		if (sourceRoute.isStash() && destRoute.isStash()) {
			return false;
		}
		return true;
	}

}
