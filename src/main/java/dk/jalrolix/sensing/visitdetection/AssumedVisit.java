package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;

/**
 * This class is a wrapper for a planned visit. Its purpose is to give easy access to data about the
 * planned visit, the actual time of visit and our detected staying segments during visits. This data
 * can be used to evaluate the performance of a staying segment detector.
 *
 */
public class AssumedVisit implements Comparable<AssumedVisit> {
	
	/**
	 * Times are minutes after midnight, usually taken from a detected stay segment.
	 */
	private int starttime;
	private int endtime;
	private PlannedVisit plannedVisit;
	private ServiceVisit servicevisit = null;
	private boolean serviceVisitHasGroundTruth = false;
	private When serviceVisitActualWhen = null;
	
	/**
	 * @return the actual When of the visit, if present. If not, it returns null.
	 */
	public When getActualWhen() {
		return serviceVisitActualWhen;
	}
	
	private void setActualWhenFromServiceVisit(ServiceVisit servicevisit)
	{
		if (doesServiceVisitHaveGroundTruth(servicevisit)) {
			this.serviceVisitActualWhen = getActualWhenFromProperty(servicevisit);
		}
	}
	
	/**
	 * Returns the ground truth when extracted from a service visit, by looking into the property
	 * 'actualWhen' and parsing first the start and then the duration.
	 * @param servicevisit the service visit holding the 'actualWhen' property
	 * @return the ground truth when as a {@link When} structure, or null if it cannot be parsed.
	 */
	public static When getActualWhenFromProperty(ServiceVisit servicevisit) 
	{
		// The property holds a start and a duration in minutes separated by a colon, e.g. "600:45"
		// means from 600 (10:00) for 45 minutes. The property must be non-null, since split runs
		// outside the try. A missing colon or a non-numeric part gives null.
		String[] aw = servicevisit.getProperty("actualWhen").split(":");
		try {
			int from = Integer.valueOf(aw[0]);
			int dur = Integer.valueOf(aw[1]);
			return new When(from, dur);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Initiates a new assumed visit from start to end time and a visit.
	 * @param starttime start time of visit in minutes after midnight.
	 * @param endtime end time of visit in minutes after midnight.
	 * @param visit visit matching the segment.
	 */
	public AssumedVisit(int starttime, int endtime, PlannedVisit visit) {
		this.starttime = starttime;
		this.endtime = endtime;
		this.plannedVisit = visit;
	}
	
	/**
	 * Initiates a new assumed visit from a segment and a visit.
	 * @param segment the segment giving the start and end time
	 * @param visit the planned visit matching the segment
	 */
	public AssumedVisit(StaySegment segment, PlannedVisit visit) {
		this(segment.getStarttime(), segment.getEndtime(), visit);
	}

	/**
	 * @return start time of visit in minutes after midnight.
	 */
	public int getStarttime() {
		return starttime;
	}

	/**
	 * @param starttime start time of visit in minutes after midnight
	 */
	public void setStarttime(int starttime) {
		this.starttime = starttime;
	}

	/**
	 * @return end time of visit in minutes after midnight.
	 */
	public int getEndtime() {
		return endtime;
	}
	
	/**
	 * @return duration of visit in minutes.
	 */
	public int getDuration()
	{
		return endtime-starttime;
	}

	/**
	 * @param endtime end time of visit in minutes after midnight
	 */
	public void setEndtime(int endtime) {
		this.endtime = endtime;
	}

	/**
	 * @return the planned visit matching the segment.
	 */
	public PlannedVisit getPlannedVisit() {
		return plannedVisit;
	}

	/**
	 * @param visit The planned visit that matches the segment.
	 */
	public void setVisit(PlannedVisit visit) {
		this.plannedVisit = visit;
	}

	/**
	 * @return A string representation of the assumed visit, including name of the customer to whom the
	 * planned visit refers, the scheduled and actual start and end times, showing also the difference
	 * between the detected and the actual duration when the actual time is known. See example:
	 * Person Name, duration difference: 0
	 * Cal: 11:05-11:30 [25 min]
	 * Act: 11:10-11:35 [25 min]
	 * Pla: 11:10-11:30 [20 min]
	 */
	public String toString()
	{
		// A service visit must be set before calling this: the customer name and planned times
		// come from it.
		String s = ""+getServiceVisit().getCustomer().getFullName();
		if (serviceVisitHasGroundTruth)
			s += ", duration difference: "+getSignedDifference();
		s += "\nCal: "+When.toHourStringLeadingZero(starttime)+"-"+When.toHourStringLeadingZero(endtime)+
				String.format(" [%d min]", (endtime-starttime));
		if (serviceVisitActualWhen != null)
			s += "\nAct: "+serviceVisitActualWhen.toHourIntervalLeadingZero()+
				String.format(" [%d min]", serviceVisitActualWhen.getDuration());
		s += "\nPla: "+When.toHourStringLeadingZero(getServiceVisit().when().getFrom())+"-"+
				When.toHourStringLeadingZero(getServiceVisit().when().getTo())+
				String.format(" [%d min]\n", getServiceVisit().when().getDuration());
		return s;
	}
	
	/**
	 * @return the actual When of the visit if known, otherwise the scheduled When of the service visit,
	 * or null if there is no service visit.
	 */
	public When getGroundTruthFromVisit() {
		// The flag is set only after the actual time has been validated, so it implies
		// serviceVisitActualWhen is non-null.
		if(serviceVisitHasGroundTruth) {
			return serviceVisitActualWhen;
		} else {
			return servicevisit != null ? servicevisit.when() : null;
		}
	}
	
	/**
	 * @return the negated sum of the start and end time differences.
	 */
	public int getSumOfStartAndEndTimeDifferences()
	{
		// Both differences are absolute values, so the result is zero or negative and closer to
		// zero means a better match. For example, 5 and 5 minutes off give -10.
		return -(getStartTimeDifference() + getEndTimeDifference());
	}
	
	/**
	 * @return the absolute difference in minutes between the start time and the ground truth start.
	 */
	public int getStartTimeDifference()
	{
		When groundTruth = getGroundTruthFromVisit();
		// With no service visit set, the ground truth is null and this throws
		// NullPointerException. The same holds for the end and signed differences.
		return Math.abs(starttime-groundTruth.getFrom());			
	}
	
	/**
	 * @return the absolute difference in minutes between the end time and the ground truth end.
	 */
	public int getEndTimeDifference()
	{
		When groundTruth = getGroundTruthFromVisit();
		return Math.abs(endtime-groundTruth.getTo());			
	}
	
	/**
	 * @return the absolute difference in minutes between the duration and the ground truth duration.
	 */
	public int getDurationDifference()
	{
		return Math.abs(getSignedDifference());
	}
	
	/**
	 * @return the duration minus the ground truth duration, in minutes.
	 */
	public int getSignedDifference()
	{
		When groundTruth = getGroundTruthFromVisit();			
		// Example: a detected 11:10-11:30 span (20 min) against an actual 25 min gives -5.
		return (endtime-starttime)-(groundTruth.getDuration());			
	}

	/**
	 * @param v A service visit of type {@link ServiceVisit}
	 */
	public void setServiceVisit(ServiceVisit v) 
	{
		this.servicevisit = v;			
		if (v != null) {
			// Passing null keeps the previous ground-truth flag and actual time.
			serviceVisitHasGroundTruth = doesServiceVisitHaveGroundTruth(v);
			if (serviceVisitHasGroundTruth)
				setActualWhenFromServiceVisit(v);
		}
	}	
	
	public static boolean doesServiceVisitHaveGroundTruth(ServiceVisit v)
	{
		// An empty property counts as absent.
		boolean hasProperty = v.getProperty("actualWhen") != null ? !v.getProperty("actualWhen").equals("") : false;
		if (hasProperty) {
			When actual = getActualWhenFromProperty(v);
			// Accepted only if it parses and the duration is strictly between 0 and 1440 minutes,
			// i.e. shorter than a day.
			if (actual != null && actual.getDuration() > 0 && actual.getDuration() < 1440)
				return true;
			else  
				return false;
		}
		return false;
	}

	/**
	 * @return the service visit that generated this assumed visit.
	 */
	public ServiceVisit getServiceVisit() {
		return servicevisit;
	}

	@Override
	public int compareTo(AssumedVisit o) 
	{
		// Orders by start time, ascending.
		return Integer.compare(starttime, o.getStarttime());
	}

	public boolean plannedVisitHasGroundTruth() {
		return serviceVisitHasGroundTruth;
	}	
}
