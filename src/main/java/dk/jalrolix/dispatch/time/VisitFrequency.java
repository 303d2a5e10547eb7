/*
 * Describes a visit recurrence by kind, interval, count and repeats, with a derived period and
 * days per visit.
 */
package dk.jalrolix.dispatch.time;

public interface VisitFrequency {
	public static enum Kind { 
		Daily, EveryNthDay, EveryNthWeek, EveryNthMonth, Undefined 
	}; 
	
	public int every();

	public Kind getKind();

	public int count();
	
	public int repeats();
	
	public int getStandardPeriod();
	
	public double getDaysPrVisit();
	
}
