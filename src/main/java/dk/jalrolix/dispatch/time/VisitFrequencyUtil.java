/*
 * Converts frequencies to and from strings of the form kind:every:repeats:count, which
 * decodeFrequency reads back in the order encodeFrequency writes. It also builds display text and
 * answers simple questions about a frequency.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;

import java.util.Map;
import java.util.TreeMap;

public class VisitFrequencyUtil {
	
	@MultiTenantSafe
	private static final Map<String, VisitFrequency.Kind> frequencyCodes = new TreeMap<>();
	static {
		frequencyCodes.put("daily", VisitFrequency.Kind.Daily);
		frequencyCodes.put("nthday", VisitFrequency.Kind.EveryNthDay);
		frequencyCodes.put("weekly", VisitFrequency.Kind.EveryNthWeek);
		frequencyCodes.put("monthly", VisitFrequency.Kind.EveryNthMonth);
		frequencyCodes.put("undefined", VisitFrequency.Kind.Undefined);
	}

	public static String encodeFrequency(VisitFrequency freq) {
		String code = ":" + freq.every();
		code += ":" + freq.repeats();
		code += ":" + freq.count();
		// Reverse lookup of the kind's code, e.g. EveryNthWeek with every 2, repeats 0 and count 3
		// encodes as "weekly:2:0:3".
		String name = frequencyCodes.entrySet().stream().filter(e -> e.getValue().equals(freq.getKind())).map(Map.Entry::getKey).findFirst().orElse("undefined");
		return name + code;
	}
	
	/**
	 * Parsing stops at the first missing or non-digit token, so "weekly:2:x:5" yields every 2,
	 * repeats 0 and count 1. every is raised to at least 1, and an unknown name gives Undefined.
	 */
	public static VisitFrequency decodeFrequency(String encoding) {
		int every = 1;
		int repeats = 0;
		int count = 1;
		String[] tokens = encoding.split(":");
		if (tokens.length > 1 && tokens[1].matches("\\d+")) {
			every = Math.max(1,Integer.parseInt(tokens[1]));
		
			if (tokens.length > 2 && tokens[2].matches("\\d+")) {
				repeats = Integer.parseInt(tokens[2]);
			
				if (tokens.length > 3 && tokens[3].matches("\\d+")) {
					count = Integer.parseInt(tokens[3]);
				}
			}
		}
		VisitFrequency.Kind f = frequencyCodes.getOrDefault(tokens[0], VisitFrequency.Kind.Undefined);
		// Daily ignores any stored interval.
		if (f == VisitFrequency.Kind.Daily) {
			every = 1;
		}
		return new VisitFrequencyImpl(f, every, count, repeats);
	}
	
	public static boolean isGrantDaily(VisitFrequency freq) {
		return freq.getKind() == VisitFrequency.Kind.EveryNthWeek && freq.every() == 1;
	}
	
	public static boolean isPlannedDaily(VisitFrequency freq) {
		// Like isGrantDaily, but also needs more than one visit per week.
		return freq.getKind() == VisitFrequency.Kind.EveryNthWeek && freq.every() == 1 && freq.count() > 1;		
	}
	
	public static boolean hideIfRouteIsInactive(VisitFrequency frequency) {
		// True for nth-day intervals that are not whole weeks, e.g. 3 but not 14.
		return (frequency.getKind() == VisitFrequency.Kind.EveryNthDay && (frequency.every() % 7) != 0);
	}

	public static String getCountString(VisitFrequency f) {
		String count = "";
		// Stays empty when count is 0 or negative.
		if (f.count() == 1)
			count = String.format("%d gang", f.count());
		else if (f.count() > 1)
			count =  String.format("%d gange", f.count());
		return count;
	}
	
	public static String getUndefinedFrequencyString(VisitFrequency frequency, int duration) {
		String s;
		// Count 0 shows only the duration; otherwise count 2 with duration 30 gives "2 gange à 30
		// min.".
		if (frequency.count() == 0) {
			s = When.toDurationString(duration);
		} else {
			 s = getCountString(frequency);
			if (duration > 0) 
				s += " à " + When.toDurationString(duration);
		}
		return s;
	}
		
	public static String getFrequencyString(VisitFrequency f, Integer duration) {
		// A null duration leaves no parenthesis; the frequency name comes from LocaleTerms and is
		// lowercased.
		String d = (duration != null) ? "(" + When.toDurationString(duration) + ")" : "";
		String count = VisitFrequencyUtil.getCountString(f);
		String frequencyString = String.format("%s %s", count, LocaleTerms.getVisitFrequencyName(f).toLowerCase());
		return String.format("%s %s", frequencyString, d);
	}


	
}
