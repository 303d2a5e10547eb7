package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;
import ai.timefold.solver.core.preview.api.move.builtin.ListChangeMove;

import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaVisit;

/**
 * Solver move filter. Every move that is not a list change move passes, so this filter can sit on
 * a selector that also yields other move types.
 */
public class ListChangeMoveFilter implements SelectionFilter<OptaSolution, Move<OptaSolution>> {

	// rejects change moves where both source and destination are in the stash
	@Override
	public boolean accept(ScoreDirector<OptaSolution> scoreDirector, Move<OptaSolution> move) {
		if (!(move instanceof ListChangeMove<OptaSolution, OptaVisit, OptaRoute> listChangeMove))
			return true;
		OptaRoute sourceRoute = listChangeMove.getSourceEntity().getRoute();
		OptaRoute destRoute = listChangeMove.getDestinationEntity().getRoute();
		// A change whose source and destination are both stash routes stays inside the stash.
		if (sourceRoute.isStash() && destRoute.isStash())
			return false;
		return true;
	}

}
