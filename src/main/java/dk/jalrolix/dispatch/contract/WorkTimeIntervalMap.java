/*
 * Collects work-hour categories in a TreeMap keyed by id and admits a category only if it clashes
 * with none already present. Two factory methods build the standard maps: one holds night, day and
 * evening, and the other holds only the unscheduled category.
 */
package dk.jalrolix.dispatch.contract;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WorkTimeIntervalMap {
	
	private Map<String, WorkHourType> timeIntervals = new TreeMap<String, WorkHourType>();

	public WorkTimeIntervalMap() {
	}
	
	public boolean addNonOverlappingInterval(WorkHourType interval){
		for(String key : timeIntervals.keySet()){
			// The keys are ids, so this compares the new category's name with existing ids, not
			// with existing names.
			if(interval.getName().equals(key)){
				return false;
			}
			if(timeIntervals.get(key).overlaps(interval)){
				return false;
			}
		}
		// Entries are stored by id, so keys iterate in string order of the ids, for example "1",
		// "2", "3".
		timeIntervals.put(interval.getId(), interval);
		return true;
	}
	
	public Set<String> getWorkTimeIntervalNames(){
		// This returns the live key set of ids, so removing from it also removes entries from the
		// map.
		return timeIntervals.keySet();
	}
	
	public WorkHourType getWorkTimeInterval(String name){
		return timeIntervals.get(name);
	}
	
	public static WorkTimeIntervalMap createStandardDENWorkTimeIntervalMap(){
		WorkTimeIntervalMap map = new WorkTimeIntervalMap();
		
		// Return values are ignored, so any category that overlaps an earlier one is left out
		// without notice.
		map.addNonOverlappingInterval(WorkHourType.getStandardWorkTimeIntervalFromId(WorkHourType.TIME_CATEGORY_NIGHT));
		map.addNonOverlappingInterval(WorkHourType.getStandardWorkTimeIntervalFromId(WorkHourType.TIME_CATEGORY_DAY));
		map.addNonOverlappingInterval(WorkHourType.getStandardWorkTimeIntervalFromId(WorkHourType.TIME_CATEGORY_EVENING));
		
		return map;
	}
	
	public static WorkTimeIntervalMap createStandard24hrsWorkTimeIntervalMap(){
		WorkTimeIntervalMap map = new WorkTimeIntervalMap();
		
		map.addNonOverlappingInterval(WorkHourType.getStandardWorkTimeIntervalFromId(WorkHourType.TIME_CATEGORY_UNSCHEDULED));
		
		return map;
	}
}
