/*
 * Static helpers for violation counts stored as a JSON object keyed by SubType name.
 * parseCountBySubtype turns that text into a map ordered by SubType, and sumAsText and tooltipHtml
 * both consume that map: one gives the total as text, the other an HTML tooltip listing each
 * subtype with its count.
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
	 * Names that SubType does not recognise are skipped. Any exception ends parsing and returns
	 * whatever entries were collected before it.
	 */
	static Map<SubType, Long> parseCountBySubtype(String jsonText) {
		Map<SubType, Long> countBySubtype = new TreeMap<>();
		try {
			JSONObject json = new JSONObject(jsonText);
			for (Iterator<?> it = json.keys(); it.hasNext();) {
				String subtypeName = it.next().toString();
				SubType subtype = SubType.valueOf(subtypeName, null);
				if (subtype == null) {
					continue;
				}
				// org.json's optLong gives 0 for a value that is not a number.
				countBySubtype.put(subtype, json.optLong(subtypeName));
			}
		} catch (Exception e) {
			// Keep empty map
		}
		return countBySubtype;
	}

	/**
	 * For example, {A=2, B=3} gives "5".
	 */
	static String sumAsText(Map<SubType, Long> countBySubtype) {
		if (countBySubtype.isEmpty()) {
			return "0";
		}
		long sum = countBySubtype.values().stream().mapToLong(Long::longValue).sum();
		return Long.toString(sum);
	}

	/**
	 * An empty map gives null rather than empty HTML.
	 */
	static String tooltipHtml(Map<SubType, Long> countBySubtype, Function<SubType, String> subtypeTextProvider) {
		if (countBySubtype.isEmpty()) {
			return null;
		}
		List<Map.Entry<SubType, Long>> entries = new ArrayList<>(countBySubtype.entrySet());
		// Entries are ordered highest count first, with ties broken by display text ignoring case.
		// For example, {X=1, Y=3} lists Y before X.
		entries.sort((a, b) -> {
			int byCount = Long.compare(b.getValue(), a.getValue());
			if (byCount != 0) {
				return byCount;
			}
			return safeSubtypeText(a.getKey(), subtypeTextProvider).compareToIgnoreCase(
					safeSubtypeText(b.getKey(), subtypeTextProvider));
		});
		String details = entries.stream()
				.map(e -> safeSubtypeText(e.getKey(), subtypeTextProvider) + ": " + e.getValue())
				.collect(Collectors.joining("<br/>"));
		return "<html>" + details + "</html>";
	}

	/**
	 * Falls back to the enum name when the provider returns no text.
	 */
	private static String safeSubtypeText(SubType subtype, Function<SubType, String> subtypeTextProvider) {
		String text = subtypeTextProvider.apply(subtype);
		return text != null ? text : subtype.name();
	}
}
