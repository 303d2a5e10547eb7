/*
 * Rejects Timefold list swap moves that would change nothing useful: swaps between two visits that
 * are both on stash routes, and swaps of two idle visits with the same days and service duration.
 * Every other move, including non-swap moves, is accepted.
 */
package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.move.builtin.ListSwapMove;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;

import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaVisit;

public class ListSwapMoveFilter implements SelectionFilter<OptaSolution, Move<OptaSolution>> {
	@Override
	public boolean accept(ScoreDirector<OptaSolution> scoreDirector, Move<OptaSolution> move) {
		// Non-swap moves pass through unfiltered.
		if (!(move instanceof ListSwapMove<OptaSolution, OptaVisit, OptaRoute> listSwapMove) ) {
			return true;
		}

		var leftVisit = listSwapMove.getLeftEntity();
		var rightVisit = listSwapMove.getRightEntity();

	    // A stashed visit may still swap with a visit on a non-stash route.
	    if (leftVisit.getRoute().isStash() && rightVisit.getRoute().isStash()) {
			return false;
	    }

	    // Idle visits with equal days and duration are equivalent so they should not be swapped
		var equalIdles = leftVisit.isIdleVisit() && rightVisit.isIdleVisit() && (leftVisit.getDays() == rightVisit.getDays()) && (leftVisit.getServiceDuration() == rightVisit.getServiceDuration());
		// Idle swaps that differ in either days or duration are kept.
		if (equalIdles) {
			return false;
		}

		return true;
	}

}
