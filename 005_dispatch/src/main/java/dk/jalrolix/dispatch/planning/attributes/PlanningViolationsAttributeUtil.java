/*
 * Turns a JSON object of per-subtype violation counts into a sorted map, then derives a total as
 * text and an HTML tooltip from that map. Both derived views treat an empty map as "nothing to
 * show".
 */
package dk.jalrolix.dispatch.planning.attributes;

import dk.jalrolix.dispatch.validation.SubType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;

final class PlanningViolationsAttributeUtil {
    private PlanningViolationsAttributeUtil() {
    }

    /**
     * Keys that SubType does not resolve are skipped. If parsing throws partway, the catch keeps
     * the entries already added, so the result can be partial; unparseable text yields an empty
     * map. The TreeMap orders keys by SubType's natural order.
     */
    static Map<SubType, Long> parseCountBySubtype(String jsonText) {
        Map<SubType, Long> countBySubtype = new TreeMap<>();
        try {
            JSONObject json = new JSONObject(jsonText);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String subtypeName = it.next();
                SubType subtype = SubType.valueOf(subtypeName, null);
                if (subtype == null) {
                    continue;
                }
                // optLong gives 0 when the value is not a number, so such a subtype is still
                // listed with a count of 0.
                countBySubtype.put(subtype, json.optLong(subtypeName));
            }
        } catch (Exception e) {
            // Ignore parsing-issues and show empty content.
        }

        return countBySubtype;
    }

    /**
     * For example, counts {A=2, B=3} give "5"; an empty map gives "0".
     */
    static String sumAsText(Map<SubType, Long> countBySubtype) {
        if (countBySubtype.isEmpty()) {
            return "0";
        }

        long sum = countBySubtype.values().stream().mapToLong(Long::longValue).sum();
        return Long.toString(sum);
    }

    /**
     * Returns null for an empty map, which means no tooltip.
     */
    static String tooltipHtml(Map<SubType, Long> countBySubtype, Function<SubType, String> subtypeTextProvider) {
        if (countBySubtype.isEmpty()) {
            return null;
        }

        List<Map.Entry<SubType, Long>> entries = new ArrayList<>(countBySubtype.entrySet());
        // Sorts by count, highest first, and breaks ties by display text, ignoring case. For
        // example, A=1, B=4, C=4 gives B, C, A.
        entries.sort((a, b) -> {
            int byCount = Long.compare(b.getValue(), a.getValue());
            if (byCount != 0) {
                return byCount;
            }

            return safeSubtypeText(a.getKey(), subtypeTextProvider)
                    .compareToIgnoreCase(safeSubtypeText(b.getKey(), subtypeTextProvider));
        });

        String details = entries.stream()
                .map(e -> safeSubtypeText(e.getKey(), subtypeTextProvider) + ": " + e.getValue())
                .collect(Collectors.joining("<br/>"));
        return "<html>" + details + "</html>";
    }

    /**
     * Falls back to the enum constant name when the provider has no text for the subtype.
     */
    private static String safeSubtypeText(SubType subtype, Function<SubType, String> subtypeTextProvider) {
        String text = subtypeTextProvider.apply(subtype);
        return text != null ? text : subtype.name();
    }
}
