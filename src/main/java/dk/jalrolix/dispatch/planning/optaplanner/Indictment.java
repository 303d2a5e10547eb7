/*
 * Returns a zero hard and soft score whatever the type parameter is.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.score.HardSoftScore;
import ai.timefold.solver.core.api.score.Score;

public class Indictment<Score_ extends Score<Score_>>
{
    public HardSoftScore getScore()
    {
        return new HardSoftScore(0L, 0L);
    }
}
