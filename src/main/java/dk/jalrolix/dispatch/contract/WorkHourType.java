/*
 * Represents a named category of work hours that covers one or more When ranges. A static table of
 * standard categories, keyed by id, is built once when the class loads and is read through
 * getStandardWorkTimeIntervalFromId. overlaps compares two categories range by range, and
 * WorkTimeIntervalMap uses it to refuse categories that collide.
 */
package dk.jalrolix.dispatch.contract;

import dk.jalrolix.dispatch.time.When;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used in combination with times of day in Contracts.
 */
public class WorkHourType {
	
	public static final String TIME_CATEGORY_NIGHT = "3";
	public static final String TIME_CATEGORY_EVENING = "2";
	public static final String TIME_CATEGORY_DAY = "1";
	public static final String TIME_CATEGORY_UNSCHEDULED = "5";

	/**
	 * This is filled during class initialisation and is only read through
	 * getStandardWorkTimeIntervalFromId.
	 */
	private static Map<String, WorkHourType> standardWorkTimeIntervals = createStandardSetOfWorkTimeIntervals();
	
	private String id;
	private String name;
	
	private List<When> whens;
	
	private static Map<String, WorkHourType> createStandardSetOfWorkTimeIntervals(){
		Map<String, WorkHourType> intervals = new HashMap<String, WorkHourType>();
		
		// Night is the only standard category built from two ranges, so it uses the list
		// constructor.
		List<When> night = Arrays.asList(new When(0,5*60), new When(22*60,24*60));
		intervals.put(TIME_CATEGORY_NIGHT, new WorkHourType("Nat 22-05", night, TIME_CATEGORY_NIGHT));
		intervals.put(TIME_CATEGORY_DAY, new WorkHourType("Dag 05-18", new When(5*60, 13*60), TIME_CATEGORY_DAY));
		intervals.put(TIME_CATEGORY_EVENING, new WorkHourType("Aften 18-22", new When(18*60, 4*60), TIME_CATEGORY_EVENING));
		// The unscheduled category covers the arguments 0 and 24*60. Only
		// createStandard24hrsWorkTimeIntervalMap uses it.
		intervals.put(TIME_CATEGORY_UNSCHEDULED, new WorkHourType("Ikke tidssatte opgaver", new When(0,24*60), TIME_CATEGORY_UNSCHEDULED));
		
		return intervals;
	}
	

	protected WorkHourType(String intervalName, When when, String id) {
		// Arrays.asList gives a fixed-size list, so whens built this way cannot grow or shrink.
		this(intervalName, Arrays.asList(when), id);
	}
	
	protected WorkHourType(String intervalName, List<When> when, String id) {
		this.id = id;
		this.name = intervalName;
		// The list is stored as given, without a copy, and getWhens returns that same list.
		this.whens = when;
	}
	
	/**
	 * This returns null for an id that is not in the table, for example "4", which no category
	 * uses.
	 */
	public static WorkHourType getStandardWorkTimeIntervalFromId(String id){
		return standardWorkTimeIntervals.get(id);
	}
	
	public String getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}
	
	public List<When> getWhens(){
		return whens;
	}
	
	/**
	 * Returns true at the first pair of ranges that overlap. For night's two ranges against a
	 * single-range category, at most two When checks run.
	 */
	public boolean overlaps(WorkHourType other){
		for(When w1 : whens){
			for(When w2 : other.whens){
				if(w1.overlaps(w2)){
					return true;
				}
			}
		}
		return false;
	}
}
