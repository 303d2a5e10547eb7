package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.locationanalysis.VisitActivity;
import dk.jalrolix.track.position.WGS84Position;

import java.util.List;

/**
 * A stay segment is the ARAS representation of the absence of movement.
 */

public class StaySegment extends ActivitySegment {

	private WGS84Position myPosition;
	private String segmentMustMatchThisPlannedVisitId;

	public StaySegment(long start, long end, WGS84Position loc) {
		super(start, end, VisitActivity.Visit);
		this.setLocation(loc);
		segmentMustMatchThisPlannedVisitId = null; // means that it doesn't have to match a specific visit
	}

	public WGS84Position getLocation() {
		return myPosition;
	}

	public void setLocation(WGS84Position l) {
		this.myPosition = l;
	}

	/**
	 * Do the segment's start and end times fit the time window specified for
	 * the service agreement?
	 * 
	 * @param sa
	 * @param currentDayOfWeek
	 * @param maxViolation
	 *            number of minutes the segment may start before or end after
	 *            the agreement's time window
	 */
	public boolean withinServiceAgreementTimeWindow(ServiceAgreement sa, DayOfWeek currentDayOfWeek,
			double maxViolation) {
		// A null hour list for the day places no restriction and returns true; an empty list
		// returns false. Example: window 480–600 with maxViolation 15 accepts 470–610 but rejects
		// a start at 460.
		List<When> hours = sa.getVisitHours().getHours(currentDayOfWeek);
		if (hours != null) {
			for (When when : hours) {

				if ((this.getStarttime() >= (when.getFrom() - maxViolation))
						&& (this.getEndtime() <= (when.getTo() + maxViolation))) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public void updatePosition(WGS84Position newpos) {
		updateMyPosition(newpos, 1);
	}

	/**
	 * The end is taken from s whatever its order relative to this segment. The position is
	 * weighted by s's count.
	 */
	public void extendWithSegment(StaySegment s) {
		this.endtimeEpoch = s.getEndtimeEpoch();
		this.setEndtime(epochTimeToMinutesAfterMidnight(this.endtimeEpoch));
		this.updateMyPosition(s.getLocation(), s.getCount());
	}

	/**
	 * Weighted running mean of latitude and longitude, with altitude reset to 0. Example: mean
	 * latitude 10 over 3 measurements plus 14 at weight 1 gives (30+14)/4 = 11.
	 */
	private void updateMyPosition(WGS84Position newpos, int weight) {
		double lat = (myPosition.getLatitude() * measurements
				+ newpos.getLatitude() * weight) / (measurements + weight);
		double lon = (myPosition.getLongitude() * measurements
				+ newpos.getLongitude() * weight) / (measurements + weight);
		setLocation(new WGS84Position(lat, lon, 0));
		measurements += weight;
	}

	/**
	 * Binds this segment to one planned visit id; null means it may match any visit.
	 */
	public void setMatchingVisitIsOnlyMatchedByMe(String plannedVisitId) {
		segmentMustMatchThisPlannedVisitId = plannedVisitId;
	}
	
	public String getBoundMatchIfAny() {
		return segmentMustMatchThisPlannedVisitId;
	}


}
