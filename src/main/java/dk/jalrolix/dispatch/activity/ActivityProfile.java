/*
 * Holds time per activity type split by work-time interval: a map from interval id to an
 * ActivityTimeList of type-to-time values, plus workday periods, transport distance and time, and
 * visit count and duration. Profiles are filled through add and setTime, summed per type across
 * intervals, encoded as a sorted string, and can be merged.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.contract.WorkHourType;
import dk.jalrolix.dispatch.time.When;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * An activity profile is a list of activity time lists, 
 * along with additional information about workday, total transportation and visits.
 */
public class ActivityProfile  {

	/**
	 * Groups all profiles' time lists by interval id and combines each group with
	 * ActivityTimeList.combine. Every profile needs a non-null workday, because a null list makes
	 * the flatMap throw. The numeric totals are plain sums, 0 for an empty input list.
	 */
	public static ActivityProfile merge(List<ActivityProfile> profiles) {
		Map<String, ActivityTimeList> mergedProfile = profiles.stream()
			.map(ap -> ap.activityProfile.entrySet())
			.flatMap(Collection::stream)
			.collect(Collectors.groupingBy(
					Map.Entry::getKey, 
					Collectors.mapping(Map.Entry::getValue, Collectors.toList())))
			.entrySet().stream()
			.collect(Collectors.toMap(
					Map.Entry::getKey, 
					e -> ActivityTimeList.combine(e.getValue())));
		
		// The map from toMap carries no sorted-order guarantee; encode sorts keys itself, but
		// toString follows map order.
		ActivityProfile result = new ActivityProfile(mergedProfile);
		result.workday = When.merge(profiles.stream().map(p -> p.workday).flatMap(Collection::stream).collect(Collectors.toList()));
		result.transportInMeters = profiles.stream().map(ActivityProfile::getTotalTransportInMeters).reduce(Double::sum).orElse(0.0);
		result.transportInSeconds = profiles.stream().map(ActivityProfile::getTotalTransportInSeconds).reduce(Integer::sum).orElse(0);

		result.visitCount = profiles.stream().map(ActivityProfile::getVisitCount).reduce(Integer::sum).orElse(0);
		result.visitDuration = profiles.stream().map(ActivityProfile::getVisitDuration).reduce(Integer::sum).orElse(0);
		
		return result;
	}
	
	/**
	 * Keyed by work-time interval id; each value maps activity types to times.
	 */
	private Map<String, ActivityTimeList> activityProfile;
	/**
	 * Null until setWorkday or merge sets it.
	 */
	private List<When> workday;
	private double transportInMeters;
	private int visitCount;
	private int visitDuration;
	private int transportInSeconds;

	public ActivityProfile() {
		activityProfile = new TreeMap<>();
	}

	/**
	 * Keeps the given map itself, so later add and setTime calls change the caller's map too.
	 */
	public ActivityProfile(Map<String, ActivityTimeList> typeTimes) {
		activityProfile = typeTimes;
	}

	public void add(WorkHourType wti, ActivityTimeList activityTimeList) {
		activityProfile.put(wti.getId(), activityTimeList);
	}
	
	public void add(String wtiId, ActivityTimeList activityTimeList) {
		activityProfile.put(wtiId, activityTimeList);
	}
	
	public void setUnscheduled(ActivityTimeList activityTimeList) {
		// Does nothing when the lookup finds no interval for this id.
		WorkHourType wti = WorkHourType.getStandardWorkTimeIntervalFromId("5");
		if(wti!=null) add(wti, activityTimeList);
	}

	public List<When> getWorkday() {
		return workday;
	}

	public void setWorkday(List<When> workday) {
		this.workday = workday;
	}
	
	public int getWorkDayLength() {
		return When.getTotalDuration(workday);
	}

	public void setTotalTransportInMeters(double m) {
		transportInMeters = m;
	}

	public double getTotalTransportInMeters() {
		return transportInMeters;
	}
	/**
	 * Sets total transport time in seconds
	 * @param transportInSeconds
	 */
	public void setTotalTransportInSeconds(int transportInSeconds) {
		this.transportInSeconds = transportInSeconds;
	}
	/**
	 * Gets total transport time in seconds
	 */
	public int getTotalTransportInSeconds() {
		return transportInSeconds;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitDuration(int visitDuration) {
		this.visitDuration = visitDuration;
	}

	public int getVisitDuration() {
		return visitDuration;
	}

	public Double getTime(ActivityType type) {
		return getTime(type.getId());
	}
	
	/**
	 * Rebuilds the whole sum on every call and returns null when no interval has the type.
	 */
	public Double getTime(String id) {
		return sumUpAllActivityTimes().get(id);
	}

	/**
	 * Returns a map containing the sum of the route time for each activity type,
	 * that is all activity types are summed across the different work time intervals.
	 */
	public Map<String,Double> sumUpAllActivityTimes() {
		// Example: interval A {drive 10} and B {drive 5, visit 20} give {drive 15, visit 20}, with
		// keys sorted by the TreeMap.
		Map<String,Double> total = new TreeMap<String,Double>();
		
		for(String id: activityProfile.keySet()) {
			ActivityTimeList atl = activityProfile.get(id);
			for(String type: atl.getActivityTypes()) {
				if(!total.containsKey(type)) total.put(type, 0.0);
				total.put(type, total.get(type)+atl.getTime(type));
			}
		}
		
		return total;
	}

	/**
	 * Returns all activity types which are used in all intervals.
	 */
	public Set<String> getActivityTypes() {
		Set<String> activityTypes = new TreeSet<String>();
		
		for(String id: activityProfile.keySet()) {
			ActivityTimeList atl = activityProfile.get(id);
			for(String type: atl.getActivityTypes()) {
				activityTypes.add(type);
			}
		}
		
		return activityTypes;
	}

	public Double getTime(String activityType, String workTimeInterval) {
		ActivityTimeList atl = activityProfile.get(workTimeInterval);
		// Null when the interval is missing, otherwise whatever the list returns for the type.
		return atl == null ? null : atl.getTime(activityType);
	}

	public String encode() {
		StringBuilder sb = new StringBuilder();
		
		// Keys are copied into a TreeSet so output is sorted whatever map was given; intervals B
		// and A give A@x;B@y, where x and y are each list's own encoding.
		for(String intervalName: new TreeSet<String>(activityProfile.keySet())) {
			if(sb.length()!=0) {
				sb.append(";");
			}
			sb.append(intervalName+"@"+activityProfile.get(intervalName).encode());
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();		
		for(String ti: activityProfile.keySet()) {
			sb.append(ti+"\n------------\n");
			for(String at: activityProfile.get(ti).getActivityTypes()) {
				// %3.0f rounds each time to a whole number, right-aligned in three columns.
				sb.append(at+"\t"+String.format("%3.0f", activityProfile.get(ti).getTime(at))+" min\n");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public Set<String> getWorkTimeIntervals() {		
		// Returns the live key set, so removing from it removes intervals from the profile.
		return activityProfile.keySet();
	}

	public ActivityTimeList getActivityTimeList(String id) {
		return activityProfile.get(id);
	}

	public void setTime(String workTimeInterval, String activityType, double value) {
		ActivityTimeList atl = activityProfile.get(workTimeInterval);
		// Creates the interval's list on first use, so setTime also works for intervals not yet
		// present.
		if(atl == null) {
			atl = new ActivityTimeList();
			activityProfile.put(workTimeInterval, atl);
		}
		atl.putValue(activityType, value);
	}
}
