/*
 * Filters the solver's list swap moves. It rejects two kinds of swap: between two visits that both
 * sit on stash routes, and between two idle visits with equal days and service duration. Every
 * other move is accepted.
 */
package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.heuristic.selector.move.generic.list.SelectorBasedListSwapMove;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.Move;

import dk.jalrolix.dispatch.planning.optaplanner.OptaRoute;
import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaVisit;

public class ListSwapMoveFilter implements SelectionFilter<OptaSolution, Move<OptaSolution>> {

	@Override
	public boolean accept(ScoreDirector<OptaSolution> scoreDirector, Move<OptaSolution> move) {
		
		// A move that is not a selector-based list swap move is accepted untouched.
		if (!(move instanceof SelectorBasedListSwapMove<OptaSolution> listSwapMove))
			return true;
		// Both swapped values are cast to OptaVisit, and each one's route is read through
		// getRoute.
		OptaVisit leftVisit = (OptaVisit) listSwapMove.getLeftValue();
		OptaVisit rightVisit = (OptaVisit) listSwapMove.getRightValue();
		
		// don't swap two visits in the stash
		if (leftVisit.getRoute().isStash() && rightVisit.getRoute().isStash())
			return false;
		
		// don't swap two idle-visits for the same days and duration
		boolean equalIdles = leftVisit.isIdleVisit() && rightVisit.isIdleVisit() && leftVisit.getDays() == rightVisit.getDays() && leftVisit.getServiceDuration() == rightVisit.getServiceDuration();
		// For example, two idle visits with the same days and duration are rejected, while an idle
		// visit swapped with a non-idle visit passes.
		if (equalIdles)
			return false;
		return true;
	}

}
