/*
 * Fixed shift windows from which delivery groups are built, each with a start and end hour, a
 * property name and a nesting level. Hours run past 24 instead of wrapping, so the night shift and
 * ANY_TIME end at 31. Each 8-hour level 1 shift splits into two 4-hour level 2 halves, and each of
 * those into two 2-hour level 3 halves. asDeliveryGroup turns a constant into a DeliveryGroup with
 * its window converted to minutes.
 */
package dk.jalrolix.dispatch.deliverygroup;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.util.TreeMap;
import java.util.UUID;

/**
 * A hierarchical arrangement of delivery groups that represent the different
 * available shifts. Used for building delivery groups.
 * Level 1 is the main shifts. Level 2 includes smaller 4-hour intervals.
 * Level 3 includes 2-hour intervals.
 * 
 */
public enum DeliveryGroups {

	/**
	 * 7 to 15 splits into 7 to 11 and 11 to 15, which split again at 9 and 13.
	 */
	DAYSHIFT(7, 15, "activity_planning_shifts_day", 1),
	DAYSHIFT_FIRSTINTERVAL(7, 11, "activity_planning_shifts_day_firstinterval", 2),
	DAYSHIFT_FIRSTINTERVAL_FIRSTSUBINTERVAL(7, 9,
			"activity_planning_shifts_day_firstinterval_firstsubinterval", 3),
	DAYSHIFT_FIRSTINTERVAL_SECONDSUBINTERVAL(9, 11,
			"activity_planning_shifts_day_firstinterval_secondsubinterval", 3),
	DAYSHIFT_SECONDINTERVAL(11, 15, "activity_planning_shifts_day_secondinterval", 2),
	DAYSHIFT_SECONDINTERVAL_FIRSTSUBINTERVAL(11, 13,
			"activity_planning_shifts_day_secondinterval_firstsubinterval", 3),
	DAYSHIFT_SECONDINTERVAL_SECONDSUBINTERVAL(13, 15,
			"activity_planning_shifts_day_secondinterval_secondsubinterval", 3),

	AFTERNOONSHIFT(15, 23, "activity_planning_shifts_afternoon", 1),
	AFTERNOONSHIFT_FIRSTINTERVAL(15, 19,
			"activity_planning_shifts_afternoon_firstinterval", 2),
	AFTERNOONSHIFT_FIRSTINTERVAL_FIRSTSUBINTERVAL(15, 17,
			"activity_planning_shifts_afternoon_firstinterval_firstsubinterval", 3),
	AFTERNOONSHIFT_FIRSTINTERVAL_SECONDSUBINTERVAL(17, 19,
			"activity_planning_shifts_afternoon_firstinterval_secondsubinterval", 3),
	AFTERNOONSHIFT_SECONDINTERVAL(19, 23,
			"activity_planning_shifts_afternoon_secondinterval", 2),
	AFTERNOONSHIFT_SECONDINTERVAL_FIRSTSUBINTERVAL(19, 21,
			"activity_planning_shifts_afternoon_secondinterval_firstsubinterval", 3),
	AFTERNOONSHIFT_SECONDINTERVAL_SECONDSUBINTERVAL(21, 23,
			"activity_planning_shifts_afternoon_secondinterval_secondsubinterval", 3),

	/**
	 * Starts at 23 and ends at 31, continuing the hour count past midnight.
	 */
	NIGHTSHIFT(23, 31, "activity_planning_shifts_night", 1),
	NIGHTSHIFT_FIRSTINTERVAL(23, 27,
			"activity_planning_shifts_night_firstinterval", 2),
	NIGHTSHIFT_FIRSTINTERVAL_FIRSTSUBINTERVAL(23, 25,
			"activity_planning_shifts_night_firstinterval_firstsubinterval", 3),
	NIGHTSHIFT_FIRSTINTERVAL_SECONDSUBINTERVAL(25, 27,
			"activity_planning_shifts_night_firstinterval_secondsubinterval", 3),
	NIGHTSHIFT_SECONDINTERVAL(27, 31,
			"activity_planning_shifts_night_secondinterval", 2),
	NIGHTSHIFT_SECONDINTERVAL_FIRSTSUBINTERVAL(27, 29,
			"activity_planning_shifts_night_secondinterval_firstsubinterval", 3),
	NIGHTSHIFT_SECONDINTERVAL_SECONDSUBINTERVAL(29, 31,
			"activity_planning_shifts_night_secondinterval_secondsubinterval", 3),

	/**
	 * Level 1 like the three main shifts, but spans all of them, from 7 through 31, in one 24-hour
	 * window.
	 */
	ANY_TIME(7, 31, "activity_planning_shifts_any_time", 1);

	/**
	 * Start and end hours of the window; asDeliveryGroup multiplies both by 60.
	 */
	private final int intervalFrom;
	private final int intervalTo;
	private final String shiftPropertyName;
	private final int level;

	private DeliveryGroups(int intervalFrom, int intervalTo, String shiftPropertyName, int level) {
		this.intervalFrom = intervalFrom;
		this.intervalTo = intervalTo;
		this.shiftPropertyName = shiftPropertyName;
		this.level = level;
	}

	/**
	 * Converts one of the defined delivery group to an instance of this class by
	 * random choosing an ID.
	 * 
	 * @return delivery group instance
	 */
	public DeliveryGroup asDeliveryGroup() {

		// Each call draws a new random UUID, so repeated calls give groups with different ids.
		return asDeliveryGroup(UUID.randomUUID().toString(), this);
	}

	public static DeliveryGroup asDeliveryGroup(String id, DeliveryGroups pattern) {

		// Start and length are in minutes: DAYSHIFT_SECONDINTERVAL gives 11 * 60 = 660 and (15 -
		// 11) * 60 = 240; a window ending before it starts would get length 0.
		When when = new When(pattern.getIntervalFrom() * 60,
				Integer.valueOf(Math.max(0, pattern.getIntervalTo() - pattern.getIntervalFrom()) * 60));
		// The customer id is null, the name key is the constant's name, and the group starts with
		// an empty property map.
		return new DeliveryGroup(id, null, pattern.name(), when, new TreeMap<>(), Version.getNullVersion());
	}

	public int getIntervalFrom() {
		return intervalFrom;
	}

	public int getIntervalTo() {
		return intervalTo;
	}

	public String getShiftPropertyName() {
		return shiftPropertyName;
	}

	public int getLevel() {
		return level;
	}

	@Override
	public String toString() {
		// Matches the name key stored by asDeliveryGroup.
		return name();
	}

}
