/*
 * Holds no data; getIndictmentMap always returns an empty immutable map, whatever the type
 * parameters.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;
import ai.timefold.solver.core.api.score.Score;

import java.util.Map;

public class ScoreExplanation<Solution_, Score_ extends Score<Score_>> {

	public Map<Object, Indictment<HardSoftScore>> getIndictmentMap() {
		return Map.of();
	}

}
