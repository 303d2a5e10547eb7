package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.track.position.WGS84Position;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class defines the concept of a planned visit
 *
 */
public class PlannedVisit {
	
	private When when;
	private List<ServiceVisit> visits = new ArrayList<ServiceVisit>();
	
	private WGS84Position position;
	private String id;
	private String address;
	
	/**
	 * Constructor
	 * @param sv the service visit
	 * @param date the date of the planned visit
	 * @param position the destination position
	 */
	public PlannedVisit(ServiceVisit sv, Date date, WGS84Position position)
	{
		// Starts from one service visit. Its id and customer address, and the time span until a
		// merge, come from this first visit.
		visits.add(sv);
		this.id = sv.getId();
		this.when = sv.when();
		this.position = position;
		this.address = sv.getCustomer().getAddress();
	}
	
	/**
	 * Utility function for merging planned visits
	 * @param extra the extra service visit to merge with
	 */
	public void merge(ServiceVisit extra) {
		visits.add(extra);
		// Widens the span to cover both visits. For example, 600-630 merged with 620-700 gives a
		// span from 600 lasting 700 - 600 = 100 minutes.
		int newstart = Math.min(extra.when().getFrom(), when.getFrom());
		when = new When(newstart, Math.max(extra.when().getTo(), when.getTo())-newstart);
	}
	
	/**
	 * @return the planned visit's address
	 */
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * Creates a list of planned visits from service visits
	 * @param serviceVisits list of service visits
	 * @param date date
	 * @return a list of planned visits
	 */
	public static List<PlannedVisit> createPlannedVisitsFromServiceVisits(List<ServiceVisit> serviceVisits, Date date)
	{
		// Visits are taken in list order, so a merge only ever joins the visit created just
		// before.
		List<PlannedVisit> pv = new ArrayList<PlannedVisit>();
		PlannedVisit prev = null;
		WGS84Position currentLocation = null;
		for (ServiceVisit sv : serviceVisits) {
			WGS84Position position = getPositionFromCustomer(sv.getCustomer(), TimeUtility.asLocalDate(date));
			// Customers with no position on that date are skipped and leave currentLocation
			// unchanged.
			if (position == null)
				continue;
						
			if (currentLocation != null) {
				// A distance2D above 5.0 from the last location always starts a new planned visit.
				if (currentLocation.distance2D(position) > 5.0D) {
					prev = new PlannedVisit(sv, date, position);
					pv.add(prev);
					currentLocation = position;
					continue;
				} else {
					// Same location shortly after the previous visit: merge into it
					if (sv.when().getFrom() - prev.when().getTo() < 6) {
						// A gap under 6 minutes, including overlaps where the gap is negative, is
						// merged.
						prev.merge(sv);
						continue;
					} 
				}
			} 
			// Reached for the first positioned visit, and for a visit at the same location
			// starting 6 or more minutes after the previous one ends.
			prev = new PlannedVisit(sv, date, position);
			pv.add(prev);
			currentLocation = position;
		}
		return pv;
	}
	
	public When when(){
		return this.when;
	}

	private static WGS84Position getPositionFromCustomer(Customer customer, LocalDate date)
	{
		// getGeoLocationOn must return a non-null value for the date. A null position is returned
		// as null.
		return customer.getGeoLocationOn(date).getPosition() != null ? customer.getGeoLocationOn(date).getPosition() : null;
	}
	
	/**
	 * @return the planned visit's position
	 */
	public WGS84Position getPosition()
	{
		return position;
	}
	
	/**
	 * @return the id of the underlying service visit that generated the planned visits
	 */
	public String getId()
	{
		return id;
	}

	public List<ServiceVisit> getServiceVisits() {
		return visits;
	}

	public List<String> getCustomerNames() {
		List<String> names = new ArrayList<String>();
		for(ServiceVisit s : visits) {
			names.add(s.getCustomer().getFullName());
		}
		return names;
	}
}
