package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.VisitUndefined;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that read and write a resource's frequency and time deviations, all kept as strings in
 * its property map. Deviations are JSON objects keyed by day-of-week name or by date, each value
 * encoded as "from:duration".
 */
public class RotaUtil {

	protected static final Logger log = Logger.getLogger(RotaUtil.class.getName());

	public static final String PROPERTY_FREQUENCY = "frequency";
	public static final String PROPERTY_WHEN_DEVIATIONS= "deviations"; 
	public static final String PROPERTY_WHEN_DEVIATION_DATES= "deviationDates"; 
	public static VisitFrequency getFrequency(AbstractResource visit) {
		return getFrequency(visit.getProperties());
	}
	
	public static VisitFrequency getFrequency(Map<String, String> properties) {
		String p = properties.get(PROPERTY_FREQUENCY);
		// A missing frequency gives the VisitUndefined instance, never null.
		return p!=null ? VisitFrequencyUtil.decodeFrequency(p) : VisitUndefined.getInstance();
	}


	public static void setFrequency(Map<String, String> properties, VisitFrequency freq) {
		properties.put(PROPERTY_FREQUENCY, VisitFrequencyUtil.encodeFrequency(freq));
	}
	
	public static DeviatingWhen getDeviatingWhen(AbstractResource v , WhenDate when) {
		return getDeviatingWhen(v, when.getLocalDate());
	}
	
	/**
	 * A deviation for the exact date takes precedence; the weekday deviation is used only when the
	 * date has none.
	 */
	public static DeviatingWhen getDeviatingWhen(AbstractResource v , LocalDate date) {
		DeviatingWhen dw = getDeviatingWhenByDate(v, date);
		if (dw==null) dw = getDeviatingWhen(v, DayOfWeek.getDayOfWeek(date));
		return dw;
	}
	
	public static DeviatingWhen getDeviatingWhenByDate(AbstractResource v , LocalDate date) {
		return getWhenDeviationByDate(v, null).get(date);
	}
	
	public static DeviatingWhen getDeviatingWhen(AbstractResource v , DayOfWeek dayOfweek) {
		return getWhenDeviation(v, null).get(dayOfweek);
	}
	
	public static boolean isDurationDeviating(AbstractResource v , DayOfWeek dayOfWeek) {
		DeviatingWhen dw = getDeviatingWhen(v, dayOfWeek);
		return dw!=null && dw.isDurationDeviating();
	}
	
	public static boolean isFromDeviating(AbstractResource v , DayOfWeek dayOfWeek) {
		DeviatingWhen dw = getDeviatingWhen(v, dayOfWeek);
		return dw!=null && dw.isFromDeviating();
	}
	
	public static boolean isFromDeviating(RotaVisit v , LocalDate date) {
		DeviatingWhen dw = getDeviatingWhenByDate(v, date);
		return dw!=null&&dw.isFromDeviating();
	}
	
	/**
	 * Takes the from of one source and the duration of the other. A null source leaves that part
	 * non-deviating, e.g. from=480 and duration=null gives a When deviating only in its start.
	 */
	private static DeviatingWhen merge(When original, DeviatingWhen from, DeviatingWhen duration) {
		Integer f = from!=null ? from.getDeviatingFrom() : null;
		Integer d = duration!=null ? duration.getDeviatingDuration() : null;
		return new DeviatingWhen(original, f, d);
	}
	
	/**
	 * Merges the deviating froms of a parent visit with the deviating durations of a
	 * child occurrence. Only the days with a deviating duration are merged. 
	 * @param fromOwner Visit owning deviating froms 
	 * @param durationOwner Free visit, Rota occurrence, or parent. Owner of durations
	 * @return
	 */
	public static Map<DayOfWeek, DeviatingWhen> mergeDeviatingWhenDays(When defaultWhen, AbstractResource fromOwner, AbstractResource durationOwner) {
		Map<DayOfWeek, DeviatingWhen> froms = RotaUtil.getWhenDeviation(fromOwner, defaultWhen);
		Map<DayOfWeek, DeviatingWhen> durations = RotaUtil.getWhenDeviation(durationOwner, defaultWhen);
		return mergeDeviatingWhenDays(defaultWhen, froms, durations);
	}

	/**
	 * Merges the deviating froms of a parent visit with the deviating durations of a
	 * child occurrence. Only the days with a deviating duration are merged. 
	 * 
	 * @param defaultWhen
	 * @param froms
	 * @param durations
	 * @return
	 */
	public static Map<DayOfWeek, DeviatingWhen> mergeDeviatingWhenDays(When defaultWhen, Map<DayOfWeek, DeviatingWhen> froms, Map<DayOfWeek, DeviatingWhen> durations) {
		// Only days present in durations are kept, so a day with just a deviating from in froms is
		// dropped from the result.
		Map<DayOfWeek, DeviatingWhen> mergedDays = Stream.of(DayOfWeek.values()).filter( day -> {
			return durations.get(day)!=null;
		}).collect(Collectors.toMap(Function.identity(), day -> merge(defaultWhen, froms.get(day), durations.get(day))));
		return mergedDays;
	}

	/**
	 * Merges the deviating froms of a parent visit with the deviating durations of a
	 * child occurrence. Only the dates declared as deviating with at least one of from or duration are merged. 
	 * @param fromOwner Visit owning deviating froms 
	 * @param durationOwner Free visit, Rota occurrence, or parent. Owner of durations
	 * @return
	 */
	public static Map<LocalDate, DeviatingWhen> mergeDeviatingWhenDates(When defaultWhen, AbstractResource fromOwner, AbstractResource durationOwner) {
		SortedMap<LocalDate, DeviatingWhen> fromDates = getWhenDeviationByDate(fromOwner, defaultWhen);
		SortedMap<LocalDate, DeviatingWhen> durationDates = RotaUtil.getWhenDeviationByDate(durationOwner, defaultWhen);
		
		// Union of the dates of both owners, so a date deviating in only one of them is still
		// merged.
		Set<LocalDate> dates = new HashSet<>(fromDates.keySet());
		dates.addAll(durationDates.keySet());
		Map<LocalDate, DeviatingWhen> mergedDates =dates.stream().filter( day -> {
			return fromDates.get(day)!=null || durationDates.get(day) !=null;
		}).collect(Collectors.toMap(Function.identity(), day -> merge(defaultWhen, fromDates.get(day), durationDates.get(day))));
		return mergedDates;
	}

	/**
	 * Merges the deviating froms of a parent visit with the deviating durations of a
	 * child occurrence. Only the days declared as deviating with by from or duration are merged. 
	 * @param propertyUpdate map to put the merged deviating dates and days in.
	 * @param defaultWhen default from and duration of any deviating from or deviating duration
	 * @param parent Visit owning deviating froms 
	 * @param child Free visit, Rota occurrence, or parent. Owner of durations
	 */
	public static void setMergedDeviationWhens(Map<String, String> propertyUpdate, When defaultWhen, RotaVisit parent, RotaVisit child) {
		// Both properties are replaced as a whole in propertyUpdate; nothing is persisted until
		// the caller applies the map.
		RotaUtil.setWhenDeviationDates(propertyUpdate, mergeDeviatingWhenDates(defaultWhen, parent, child));
		RotaUtil.setWhenDeviations(propertyUpdate, mergeDeviatingWhenDays(defaultWhen, parent, child));
	}
	
	/**
	 * Get the deviating whens of a resource
	 * @param visit
	 * @return
	 */
	public static Map<DayOfWeek, DeviatingWhen> getWhenDeviation(AbstractResource visit , When defaultWhen) {
		return getWhenDeviation(visit.getProperties(), defaultWhen);
	}
	
	/**
	 * Get the deviating whens of a resource
	 * @param properties from the resource
	 * @return
	 */
	public static Map<DayOfWeek, DeviatingWhen> getWhenDeviation(Map<String, String> properties, When defaultWhen) {
		String json = properties.get(PROPERTY_WHEN_DEVIATIONS);
		// A missing or malformed JSON value gives an empty mutable TreeMap, so callers can always
		// put into the result.
		if (json!=null) {
			try {
				return whenFromJSONObject(new JSONObject(json), defaultWhen);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new TreeMap<>();
	}
	
	/**
	 * Get the deviating dates of a resource
	 * @param visit
	 * @return
	 */
	public static SortedMap<LocalDate, DeviatingWhen> getWhenDeviationByDate(AbstractResource visit, When defaultWhen) {
		String json = visit.getProperty(PROPERTY_WHEN_DEVIATION_DATES);
		return getWhenDeviationByDate(json, defaultWhen);
	}
	
	/**
	 * Get the deviating dates encoded in a JSON mapping of dates
	 * @param json
	 * @return
	 */
	public static SortedMap<LocalDate, DeviatingWhen> getWhenDeviationByDate(String json, When defaultWhen) {
		if (json!=null) {
			try {
				return whenDateFromJSONObject(new JSONObject(json), defaultWhen);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new TreeMap<>();		
	}
	
	public static boolean changedDeviationDays(RotaVisit prev, RotaVisit updated) {
		// The same default is used on both sides, so only the stored deviations decide the
		// comparison.
		Map<DayOfWeek, DeviatingWhen> p = getWhenDeviation(prev, new When(0,0));
		Map<DayOfWeek, DeviatingWhen> u = getWhenDeviation(updated, new When(0,0));
		return !p.equals(u);
	}
	
	/**
	 * When resetting deviation only durations are affected
	 * @param v
	 * @param when
	 * @param day
	 * @param resetDeviation
	 */
	public static Map<DayOfWeek, DeviatingWhen> updateDeviatingWhen(AbstractResource v , When when, DayOfWeek day, boolean resetDeviation) {
		// Returns the updated map without writing it back; the caller must store it, e.g. with
		// setWhenDeviations.
		Map<DayOfWeek, DeviatingWhen> current = getWhenDeviation(v, when);
		DeviatingWhen dw = current.get(day);
		DeviatingWhen newDw;
		// Reset clears the deviating from and keeps any deviating duration; a day without an entry
		// has nothing to reset, so the deviations are returned unchanged.
		if (resetDeviation) {
			if (dw==null) return current;
			newDw = dw.deviateFrom(null);
		}
		else {
			// A day without an entry gets a new one deviating only in its start, taken from when.
			newDw = dw!=null ? dw.deviateFrom(when.getFrom()) : new DeviatingWhen(when, when.getFrom(), null);
		}
		current.put(day, newDw);
		
		return current;
	}
	
	/**
	 * When resetting deviation the date is removed
	 * @param v
	 * @param when
	 * @param date
	 * @param resetDeviation
	 */
	public static Map<LocalDate, DeviatingWhen> updateDeviatingByDate(AbstractResource v , When when, LocalDate date, boolean resetDeviation) {
		Map<LocalDate, DeviatingWhen> current = getWhenDeviationByDate(v, when);
		// Reset drops the whole date entry, including any deviating duration.
		if (resetDeviation) current.remove(date);
		else {
			DeviatingWhen dw = current.get(date);
			// An existing entry keeps its duration; only the from is replaced.
			DeviatingWhen newDw = dw!=null ? dw.deviateFrom(when.getFrom()) : new DeviatingWhen(when, when.getFrom(), null);
			current.put(date, newDw);
		}
		
		return current;
	}

	/**
	 * Keys must be DayOfWeek constant names. An unknown key makes valueOf throw, and that is not
	 * caught here. Values that fail to decode are skipped.
	 */
	private static Map<DayOfWeek, DeviatingWhen> whenFromJSONObject(JSONObject json, When defaultWhen) throws JSONException {
		Map<DayOfWeek, DeviatingWhen> whens = new TreeMap<>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			DeviatingWhen w = whenDecoding(json.getString(key), defaultWhen);
			if (w!=null) {
				whens.put(DayOfWeek.valueOf(key), w);
			}
		}
		return whens;
	}
	
	/**
	 * A date key that cannot be parsed is logged and skipped; the other entries are still
	 * returned.
	 */
	private static SortedMap<LocalDate, DeviatingWhen> whenDateFromJSONObject(JSONObject json, When defaultWhen) throws JSONException {
		SortedMap<LocalDate, DeviatingWhen> whens = new TreeMap<>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			DeviatingWhen w = whenDecoding(json.getString(key), defaultWhen);
			if (w!=null) {
				try {
					whens.put(DateFormatter.parseDateOnly(key), w);
				} catch (ParseException e) {
					log.log(Level.SEVERE, "Could not parse date key of deviating When", e);
				}
			}
		}
		return whens;
	}
	
	/**
	 * Expects exactly one ":" separating from and duration. A part that is not all digits, such as
	 * "*", means that part does not deviate. "480:30" gives from 480 and duration 30; "*:45" gives
	 * only a duration. Input without exactly two parts returns null. This includes "480:", since
	 * split drops the trailing empty string. Digits too large for an int also return null.
	 */
	public static DeviatingWhen whenDecoding(String encoding, When defaultWhen) {
		String[] hour = encoding.split(":");
		if (hour.length==2) {	
			try {
				Integer start = hour[0].matches("\\d+") ? Integer.parseInt(hour[0]) : null;
				Integer duration = hour[1].matches("\\d+") ? Integer.parseInt(hour[1]) : null;
				return new DeviatingWhen(defaultWhen, start, duration);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	public static void setWhenDeviations(Map<String, String> propertyUpdate, Map<DayOfWeek, DeviatingWhen> deviations) {
		// Keys are written with toString and read back with DayOfWeek.valueOf.
		propertyUpdate.put(PROPERTY_WHEN_DEVIATIONS, toJSONObject(deviations, v -> v.toString()).toString());
	}

	public static void setWhenDeviationDates(Map<String, String> propertyUpdate, Map<LocalDate, DeviatingWhen> deviations) {
		propertyUpdate.put(PROPERTY_WHEN_DEVIATION_DATES, toJSONObject(deviations, d -> DateFormatter.formatDateOnly(d)).toString());
	}
	
	private static <R> JSONObject toJSONObject(Map<R, DeviatingWhen> deviations, Function<R,String> encoder) {
		JSONObject result = new JSONObject();
		try {
			for (R key : deviations.keySet()) {
				DeviatingWhen when = deviations.get(key);
				// Mirrors whenDecoding, with "*" for a part that does not deviate: from 480 and no
				// duration gives "480:*".
				String encoding = when.isFromDeviating() ? Integer.toString(when.getDeviatingFrom()) : "*";
				encoding += ":";
				encoding += when.isDurationDeviating() ? Integer.toString(when.getDeviatingDuration()) : "*";
				
				result.put(encoder.apply(key), encoding);
			}			
		} catch (JSONException e) {

		}
		return result;
		
	}

	public static Map<DayOfWeek, DeviatingWhen> getNoDeviationsMap(ServiceAgreement serviceAgreement, When when) {
		return getNoDeviationsMap(serviceAgreement.getVisitHours().getDays(), when);
	}

	/**
	 * One entry per day, deviating in neither from nor duration. Repeated days collapse into a
	 * single key.
	 */
	public static Map<DayOfWeek, DeviatingWhen> getNoDeviationsMap(Collection<DayOfWeek> days, When when) {

		Map<DayOfWeek, DeviatingWhen> deviations = new TreeMap<>();
		for (DayOfWeek day : days) {
			deviations.put(day, new DeviatingWhen(when, null, null));
		}
		
		return deviations;
	}
	
}
