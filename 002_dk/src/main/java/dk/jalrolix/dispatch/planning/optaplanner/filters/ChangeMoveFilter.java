package dk.jalrolix.dispatch.planning.optaplanner.filters;

import ai.timefold.solver.core.api.score.director.ScoreDirector;
import ai.timefold.solver.core.impl.heuristic.selector.common.decorator.SelectionFilter;
import ai.timefold.solver.core.impl.heuristic.selector.move.generic.chained.ChainedChangeMove;

import dk.jalrolix.dispatch.planning.optaplanner.OptaSolution;
import dk.jalrolix.dispatch.planning.optaplanner.OptaStandstill;

public class ChangeMoveFilter implements SelectionFilter<OptaSolution, ChainedChangeMove<OptaSolution>> {

@Override
public boolean accept(ScoreDirector<OptaSolution> scoreDirector, ChainedChangeMove<OptaSolution> move) {
	// Both the moved entity and the value it is moved to are cast to OptaStandstill, so this
	// filter only fits chains whose every element is an OptaStandstill.
	OptaStandstill leftVisit = (OptaStandstill) move.getEntity();
	OptaStandstill rightVisit = (OptaStandstill) move.getToPlanningValue();
	
	// a move that only moves around within the stash is rejected, since it always yields the same score
	boolean staysOnStash = leftVisit.getRoute().isStash() && rightVisit.getRoute().isStash();
	if (staysOnStash)
		return false;
	else
		return true;
}
}
