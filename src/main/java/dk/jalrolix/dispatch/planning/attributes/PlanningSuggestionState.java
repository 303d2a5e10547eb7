/*
 * Renders a suggestion's state as a translated label. While the calculation runs, the label
 * carries a progress percentage or a pause mark, and it may end with a found or not-found suffix.
 * Illegal suggestions are coloured pale red. Both the label and the background read the "state"
 * property and PlanningSuggestion's illegality check.
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.awt.Color;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

public class PlanningSuggestionState extends AbstractResourceAttribute<PlanningSuggestion> {
    public final static String DEFAULT_ID = "state";
    /**
     * Shared by all instances and read on every label call; while true, initiated suggestions show
     * the pause mark instead of progress.
     */
    public static boolean paused = false;

    public PlanningSuggestionState() {
        super(DEFAULT_ID);
    }

    private static Color getColorLighter(Color color) {
        // Adds 100 to each channel, capped at 255: red (255,0,0) becomes (255,100,100), and
        // applied twice becomes (255,200,200).
        var amount = 100;
        return new Color(
                Math.min(255, color.getRed() + amount),
                Math.min(255, color.getGreen() + amount),
                Math.min(255, color.getBlue() + amount)
        );
    }

    @Override
    public Color getBackgroundColor(PlanningSuggestion suggestion) {
        if (PlanningSuggestion.isIllegal(suggestion)) {
            var state = suggestion.getProperty("state");
            // Initiated illegal suggestions get the paler shade; legal suggestions return null.
            if (CommandState.Initiated.name().equals(state)) {
                return getColorLighter(getColorLighter(Color.RED));
            } else {
                return getColorLighter(Color.RED);
            }
        }
        return null;
    }

    @Override
    public Object getAttribute(PlanningSuggestion suggestion) {
        var state = suggestion.getProperty("state");
        var label = translate("PlanningState" + state);

        if (CommandState.Initiated.name().equals(state)) {
            if (paused) {
                label += " (pause)";
            } else {
                var started = Optional.ofNullable(suggestion.getProperty("started")).map(Instant::parse).orElse(null);
                var ending = Optional.ofNullable(suggestion.getProperty("ending")).map(Instant::parse).orElse(null);
                if (started != null && ending != null) {
                    // Progress is elapsed time over planned time. With a start at 0 ms, an end at
                    // 10000 ms and now at 7500 ms, left is 2500 and the label shows 75 %. Past the
                    // end, left clamps to 0, giving 100 %, and a zero or negative span shows 0 %.
                    long duration = started.until(ending, ChronoUnit.MILLIS);
                    long left = Math.max(Instant.now().until(ending, ChronoUnit.MILLIS), 0L);
                    label += String.format(" (%d %%)", duration > 0 ? 100 * (duration - left) / duration : 0);
                }
            }
        }

        String extra = "";
        if (PlanningSuggestion.isIllegal(suggestion)) {
            extra = translate("PLANNINGSUGGESTIONNOTFOUND");
        } else if (CommandState.Completed.name().equals(state) || PlanningSuggestion.isCostDefined(suggestion)) {
            extra = translate("PLANNINGSUGGESTIONFOUND");
        }
        if (!extra.isBlank())
            label += " - " + extra;

        return label;
    }
}
