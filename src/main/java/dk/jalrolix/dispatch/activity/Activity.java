package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.time.WhenDate;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * An activity has a time when the activity was being performed and a number 
 * of activity types (strings).
 */
public class Activity implements Comparable<Activity> {
	private WhenDate when;
	private Set<String> types;
	
	public Activity(WhenDate when, String type) {
		// Set.of throws on a null type and yields an immutable set.
		this(when, Set.of(type));
	}
	
	public Activity(WhenDate when, Set<String> types) {
		this.when = when;
		this.types = types;
	}
	
	public WhenDate getWhen() {
		return when;
	}
	
	public Set<String> getActivityTypes() {
		return types;
	}

	/**
	 * Ties on time and type count are broken by the sorted types joined with ';'. For example,
	 * {b,a} against {a,c} compares "a;b" with "a;c", so it sorts first.
	 */
	@Override
	public int compareTo(Activity o) {
		// All activities are compared first on their time, then the number of activity types, 
		// and finally (within the same number) on the string composition of the two activities. 
		int c = when.compareTo(o.when);
		if(c!=0) return c;
		
		c = types.size()-o.types.size();
		if(c!=0) return c;
		
		String l1 = types.stream().sorted().collect(Collectors.joining(";"));
		String l2 = o.types.stream().sorted().collect(Collectors.joining(";"));
		return l1.compareTo(l2);
	}

	@Override
	public String toString() {
		return "Activity [when=" + when + ", types=" + types.stream().sorted().collect(Collectors.joining(","))+ "]";
	}


}
