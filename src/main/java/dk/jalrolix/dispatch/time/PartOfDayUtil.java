/*
 * Holds the day, evening and night parts of the day and an all-day fallback, each with a minute
 * interval, and maps times and ids to them. The constructor builds the defaults. It then either
 * overwrites their intervals from the "timeslots" property of the "gui_config" resource or, when
 * that property is absent, saves the defaults there.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.version.Version;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class PartOfDayUtil {
	protected static final Logger log = Logger.getLogger(DayTimeIntervalUtil.class.getName());
	private PartOfDay allDay;
	private PartOfDay day;
	private PartOfDay evening;
	private PartOfDay night;
	/**
	 * Keyed by id and holds only day, evening and night; allDay is reached through the "all" id or
	 * as the fallback.
	 */
	private Map<String, PartOfDay> timeslots;
	private Map<String,Color> colors;

	public PartOfDayUtil (PropertyService propertyService) {
		// Starts are minutes since midnight, so the defaults end at 929, 1409 and 1919 (420+509,
		// 930+479, 1410+509), and night runs past 1440 into the next day.
		this.allDay = new PartOfDay("all", "Døgn", new When(0, Integer.valueOf(24*60)));
		this.day = new PartOfDay("day", "Dag", new When(7*60, Integer.valueOf(509)));
		this.evening = new PartOfDay("evning", "Aften", new When(15*60+30, Integer.valueOf(479)));
		this.night = new PartOfDay("night", "Nat", new When(23*60+30, Integer.valueOf(509)));
		this.timeslots = Arrays.asList(new PartOfDay[]{ day, evening, night }).stream().collect( Collectors.toMap(ts -> ts.getId(), Function.identity()) );
		this.colors = Map.of( 
				day.getId(), new Color( 0xCDEAFF ),
				evening.getId(), new Color( 0xFFF9D3 ),
				night.getId(), new Color( 0xDAFACE )
				);
		initialize(propertyService);
	}

	/**
	 * Any failure while reading or writing is printed and swallowed, which keeps the intervals set
	 * so far. A missing resource leaves the defaults.
	 */
	private void initialize(PropertyService propertyService) {
		try {
			PropertySet ps = propertyService.getResource("gui_config");
			if (ps != null) {
				String v = ps.getProperty("timeslots");
				if (v != null) {
					loadTimeslots(v);
				} else {
					storeTimeslots(propertyService, ps);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one JSON object with each slot id as key and its When, encoded by the registered When
	 * encoder, as value. It saves that as the "timeslots" property with a version modifier for the
	 * service user.
	 */
	private void storeTimeslots( PropertyService propertyService, PropertySet ps ) throws JSONException {
		JSONObject array = new JSONObject();
		for ( PartOfDay ts : this.timeslots.values() ) {
			array.put(ts.getId(), EncoderFactory.getEncoder(When.class).newEncoder().encode(ts.getWhen()));
		}
		propertyService.setResourceProperty(ps.getId(), "timeslots", array.toString(), propertyService.getVersionModifierFactory().getVersionModifier(ps, Version.Users.service));
	}

	/**
	 * Only keys already in timeslots are replaced, and entries that decode to null are skipped.
	 * The day, evening and night fields are then refreshed from timeslots.
	 */
	private void loadTimeslots( String encoding ) {
		try {
			JSONObject json = new JSONObject(encoding);
			// A value that is not a string makes getString throw, which ends the loop; slots
			// replaced before that keep their new intervals.
			Iterator it = json.keys();
			while (it.hasNext()) {
				Object next = it.next();
				if (next instanceof String) {
					String key = (String) next;
					String encoded  =json.getString(key);
					When when = EncoderFactory.getEncoder(When.class).newEncoder().decode(encoded);
					if (when != null) {
						timeslots.computeIfPresent(key, (x,ts) -> new PartOfDay(ts.getId(),ts.getName(),when));
					}
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE,"Exception while decoding time slot: "+encoding,ex);
		}
		// The map now holds new PartOfDay objects, so the fields are re-read to point at them;
		// this also runs after an exception.
		day = timeslots.get(day.getId());
		evening = timeslots.get(evening.getId());
		night = timeslots.get(night.getId());
	}
	
	/**
	 * Orders by position among the current day, evening and night fields; if either argument is
	 * not one of them, such as allDay, the names are compared instead.
	 */
	public int compareTo(PartOfDay timeSlot1, PartOfDay timeSlot2) {
		int i1 = Arrays.asList(new PartOfDay[]{ day, evening, night }).indexOf(timeSlot1);
		int i2 = Arrays.asList(new PartOfDay[]{ day, evening, night }).indexOf(timeSlot2);
		return (i1 == -1 || i2 == -1) ? timeSlot1.getName().compareTo(timeSlot2.getName()) : Integer.compare(i1, i2);
	}

	/**
	 * A time matches a slot directly or through afterMidnight, e.g. 120 becomes 1560 and falls in
	 * night's 1410..1919. The first match in the map's iteration order is returned, and allDay
	 * when none match.
	 */
	public PartOfDay getTimeSlot(int time) { return timeslots.values().stream().filter(ts -> ts.getWhen().contains(time) || ts.getWhen().contains(When.afterMidnight(time))).findFirst().orElse(allDay); }
	public PartOfDay getTimeSlot(String id) { return "all".equals(id) ? allDay : timeslots.get(id); }
	public PartOfDay getAllDay() { return allDay; }
	public PartOfDay getDay() { return day; }
	public PartOfDay getEvening() { return evening; }
	public PartOfDay getNight() { return night; }
	public List<PartOfDay> getPartsOfDay() { return Arrays.asList(new PartOfDay[] {day, evening, night}); }
	
	/**
	 * Empty for allDay, otherwise the first two letters of the name, e.g. "Dag" gives "Da"; a name
	 * needs at least two characters.
	 */
	public String getAbbrevation( PartOfDay e ) { return getAllDay().getId().equals(e.getId()) ? "" : e.getName().substring(0, 2); }
	
	/**
	 * allDay and unknown ids get white.
	 */
	public Color getColor( PartOfDay p ) { return colors.getOrDefault(p.getId(), Color.WHITE); }
}
