/*
 * Shows the days of week returned by RotaUtil for a visit and its planned time as one
 * comma-separated string. A day that deviates also shows its deviating time.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;

import java.util.Map;
import java.util.stream.Collectors;

public class RotaVisitDeviations extends AbstractResourceAttribute<RotaVisit> {
    public static final String DEFAULT_ID = "deviations";

    public RotaVisitDeviations() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(RotaVisit r) {
        Map<DayOfWeek, DeviatingWhen> deviations = RotaUtil.getWhenDeviation(r, r.when());
        // Entries are sorted by the DayOfWeek key's compareTo. For example, a non-deviating first
        // day and a deviating second day give "<day1>, <day2> (<time>)". An empty map gives "".
        return deviations.entrySet().stream().sorted((a, b) -> a.getKey().compareTo(b.getKey())).
                map(e -> translate(e.getKey()) + (e.getValue().isDeviating() ? " (" + e.getValue().getDeviatingWhen() + ")" : "")).
                collect(Collectors.joining(", "));
    }
}
