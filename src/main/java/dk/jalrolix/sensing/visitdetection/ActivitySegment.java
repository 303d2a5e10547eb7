package dk.jalrolix.sensing.visitdetection;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.locationanalysis.VisitActivity;
import dk.jalrolix.sensing.measurement.TransportationMode;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class defines the concept of an activity segment. An activity segment is a part of the user's time range
 * having a specific start and end time together with a visit activity.
 *
 */
public class ActivitySegment
{
		/**
		 * starttime and endtime are minutes after midnight in the default time zone. The Epoch
		 * fields keep the full millisecond times.
		 */
		int starttime;
		int endtime;
		long starttimeEpoch;
		long endtimeEpoch;
		VisitActivity type;
		int id, measurements;
		/**
		 * Shared by all instances. Ids follow creation order unless setId replaces them.
		 */
		static int idcounter = 0;
		
		/**
		 * Constructor to an activity segment
		 * @param timestamp the start time of the segment in ms since January 1, 1970, 00:00:00 GMT
		 * @param timestamp2 the end time of the segment in ms since January 1, 1970, 00:00:00 GMT
		 * @param type the type of activity the segment represents
		 */
		public ActivitySegment(Long timestamp, Long timestamp2, VisitActivity type)
		{
			this.starttimeEpoch = timestamp;
			this.endtimeEpoch = timestamp2;
			this.setStarttime(epochTimeToMinutesAfterMidnight(timestamp));
			this.setEndtime(epochTimeToMinutesAfterMidnight(timestamp2));
			this.setType(type);
			// A new segment counts as one measurement. Each extendEndTimeByNewMeasurement adds
			// one.
			this.measurements = 1;
			
			this.id = idcounter;
			idcounter++;			
		}
		
		/**
		 * This utility function converts time in epoch to minutes after midnight
		 * @param millis current time in ms since January 1, 1970, 00:00:00 GMT
		 * @return minutes after midnight
		 */
		protected int epochTimeToMinutesAfterMidnight(long millis) {
			// Date.getHours and getMinutes use the default time zone, so the result lies in 0 to
			// 1439. For example, 14:35 local time gives 14*60 + 35 = 875.
			Date d = new Date(millis);
			return d.getHours()*60 + d.getMinutes();
		}
		
		/**
		 * Utility function to find the visit activity
		 * @param transportationmode the transportation mode
		 * @return the corresponding visit activity
		 */
		public static VisitActivity transportationModeToVisitActivity(TransportationMode transportationmode) {
			return TransportationMode.isMoving(transportationmode) ? VisitActivity.Transport : VisitActivity.Visit;
		}
		
		/**
		 * @return the start time
		 */
		public int getStarttime() {
			return starttime;
		}
		
		/**
		 * Sets the start time
		 * @param starttime the start time
		 */
		public void setStarttime(int starttime) {
			this.starttime = starttime;
		}
		
		/**
		 * @return the end time
		 */
		public int getEndtime() {
			return endtime;
		}
		
		/**
		 * Sets the end time
		 * @param endtime the end time
		 */
		public void setEndtime(int endtime) {
			this.endtime = endtime;
		}
		
		/**
		 * @return the type of visit activity
		 */
		public VisitActivity getType() {
			return type;
		}
		
		/**
		 * Sets the type of visit activity
		 * @param type the type of visit activity
		 */
		public void setType(VisitActivity type) {
			this.type = type;
		}
		
		/**
		 * @return the id of the activity segment
		 */
		public int getId() {
			return id;
		}
		
		/**
		 * Sets the activity segment id
		 * @param id the activity segment id
		 */
		public void setId(int id) {
			this.id = id;
		}
		
		/**
		 * @return the duration from start time to end time
		 */
		public long getDuration() {			
			// Computed in minutes from the minutes-after-midnight fields. A segment crossing
			// midnight gives a negative value, e.g. 23:50 to 00:10 gives 10 - 1430 = -1420.
			return endtime-starttime;
		}
		
		/**
		 * Extends the activity segment by a timestamp
		 * @param timestamp in ms since January 1, 1970, 00:00:00 GMT
		 */
		public void extendEndTimeByNewMeasurement(long timestamp) {
			// Only the end moves. The start times and the type stay unchanged.
			measurements++;
			this.endtimeEpoch = timestamp;
			this.setEndtime(epochTimeToMinutesAfterMidnight(timestamp));
		}
		
		/**
		 * @return the number of measurements for the current activity segment
		 */
		public int getCount()
		{
			return measurements;
		}

		public void setStarttimeEpoch(long starttimeEpoch) {
			this.starttimeEpoch = starttimeEpoch;
		}

		public void setEndtimeEpoch(long endtimeEpoch) {
			this.endtimeEpoch = endtimeEpoch;
		}

		public long getEndtimeEpoch() {
			return endtimeEpoch;
		}

		/**
		 * Every segment id must be a key in segmentmatches, otherwise get returns null and the
		 * inner loop throws NullPointerException. Distances come from distance2D and are printed
		 * with one decimal.
		 */
		public static String segmentsToString(List<StaySegment> segments,
				Map<Integer, List<PlannedVisit>> segmentmatches) {
			
			String out = "\n";
			for (StaySegment s : segments) {
				out += "["+When.toHourStringLeadingZero(s.getStarttime())+" - "+
						When.toHourStringLeadingZero(s.getEndtime())+"] -> [";
				for (PlannedVisit v : segmentmatches.get(s.getId())) {
					double distance = s.getLocation().distance2D(v.getPosition());
					out += "("+v.when().toHourIntervalLeadingZero()+v.getCustomerNames();
					out += String.format(": %.1f m)", distance);
				}
				out += String.format("] {%d points}\n", s.getCount() );
			}
			return out;
		}
}
