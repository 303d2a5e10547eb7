/*
 * Filters Timefold change moves so that the selector drops any move whose moved entity and new
 * value both sit on a stash route.
 */
package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.score.director.ScoreDirector;
import ai.timefold.solver.core.preview.api.move.builtin.ChangeMove;

import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaStandstill;

public class ChangeMoveFilter implements SelectionFilter<OptaSolution, ChangeMove<OptaSolution, ?, ?>> {

@Override
public boolean accept(ScoreDirector<OptaSolution> scoreDirector, ChangeMove<OptaSolution, ?, ?> move) {
	OptaStandstill leftVisit = (OptaStandstill) move.getPlanningEntities().getFirst();
	// Both casts assume the first entity and the first value are OptaStandstill instances; any
	// other type throws ClassCastException.
	OptaStandstill rightVisit = (OptaStandstill) move.getPlanningValues().getFirst();
	
	// a move that only moves around within the stash is rejected, since it always yields the same score
	boolean staysOnStash = leftVisit.getRoute().isStash() && rightVisit.getRoute().isStash();
	// Returning false discards the move, and a move with either side off the stash is kept.
	if (staysOnStash)
		return false;
	else
		return true;
}
}
