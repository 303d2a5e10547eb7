/*
 * Shows visit activity tags for position measurements. On doPrediction it evaluates visit
 * detection for the shown employee's day: it takes the employee's first day route for the date and
 * runs a VisitCalculator on the loaded measurements against it. It sums the per-day analysis
 * figures into a text report written to prediction_analysis.txt and standard output. It then
 * builds a LocationPlan from that day's service visits, runs the prediction provider on the same
 * measurements, and stores each predicted arrival and stay back on the matching visit as
 * calculated-time properties. Tooltips add the predicted time of day and the matched visit.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.sensing.activity.ActivityPrediction;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.locationanalysis.ActualVisittimePredictionProvider;
import dk.jalrolix.sensing.locationanalysis.LocationPlan;
import dk.jalrolix.sensing.locationanalysis.PlanElement;
import dk.jalrolix.sensing.locationanalysis.VisitActivity;
import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.sensing.visitdetection.AssumedVisit;
import dk.jalrolix.sensing.visitdetection.RouteAssumption;
import dk.jalrolix.sensing.visitdetection.RouteAssumptionAnalysis;
import dk.jalrolix.sensing.visitdetection.VisitCalculator;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActualVisitTimePredectionPanel extends MeasurementTagPanel<PositionMeasurement, VisitActivity> {

	private static final boolean MADS_ALGORITME = false;

	private ActualVisittimePredictionProvider myProvider;
	
	public ActualVisitTimePredectionPanel(ServiceManager serviceManager,
	    ActualVisittimePredictionProvider predictionProvider) {
	    super(serviceManager, (MeasurementTagProvider) predictionProvider);
		myProvider = predictionProvider;
    }

	@Override
	public void doPrediction() {
		// Needs the employee given to setSensorId; without one there is no route to look up.
		if (employee == null)
			return;

		LocalDate date = dataInterval.getLocalDate();
		int datecount=1;
		boolean goon = true;
		String outstring="";
		// Stays null if the file can't be created, and the report then goes only to standard
		// output.
		FileWriter reportFile = null;
		int totalServiceVisits = 0;
		int verywrongvisits = 0;
		int matchableServiceVisits = 0;
		int assumedVisits = 0;
		int assumedVisitsWithWrongDuration = 0;
		int mdays = 0;
		long totaltime = 0;
		double cumulateddurationdiff = 0;
		int signeddurationdiff=0;
		int totalSVduration=0;
		VisitCalculator visitCalculator = new VisitCalculator();
		try {
			reportFile = new FileWriter("prediction_analysis.txt");
		} catch (IOException e) {
			/* DO NOTHING */
		}
		// Each pass handles one date: it looks up the route, runs the calculator if measurements
		// are loaded, and then decides whether to move on.
		while(goon) {
	        List<DayRouteHeader> dayRouteHeaders = serviceManager.getDayRouteService().getResourcesBySource(Employee.class, employee.getId(), date, date);
	        if (!dayRouteHeaders.isEmpty()) {
	            // Only the first route header found for the employee and date is used.
	            String routeId = dayRouteHeaders.get(0).getRouteId();
	            if (measurements.size() > 0) {
	                // Tentative versions are excluded, so the comparison uses the committed day
	                // route.
	                DayRoute dr = serviceManager.getRouteCalendar().getDayRoute(routeId, date, TentativeFilter.exclude);
	                if (dr != null) {
	                	outstring+="\nResult for "+EmployeeFactory.getNameWithLogin(employee)+": "+date+"/"+date.getMonth().getValue()+"\n";
	                	mdays++;
	                	RouteAssumption solution;
	                	
	                	solution = visitCalculator.doPrediction(dr, measurements);

						// A null solution adds nothing to the totals, though the day still counts
						// in mdays.
						if (solution != null) {
							RouteAssumptionAnalysis analysis = solution.getAnalysis(date);
							outstring+=analysis;
							totalServiceVisits += analysis.getNumberOfServiceVisitsInDayRoute();
							matchableServiceVisits += analysis.getServiceVisitsInDayRouteWithGroundtruthWithinMeasurementInterval();
							assumedVisits += analysis.getNumberOfFoundVisits();
							assumedVisitsWithWrongDuration += analysis.getNumberOfAssumedVisitsWithWrongDuration();
							totaltime+=solution.getSolutionTime();
							verywrongvisits += analysis.getNumberOfAssumedVisitsWithVeryWrongDuration();
							cumulateddurationdiff+=analysis.getAccuracy();
							signeddurationdiff+=analysis.getSignedDurationDifference();
							totalSVduration+=analysis.getTotalServiceVisitDuration();
						}
							
	                }
	            }
	            else {
	        		outstring+="No measurements on "+date+"\n";
	            }
	        }
	        // While datecount is below one, the date advances a day and setTimeInterval reloads
	        // that day's measurements for the next pass; otherwise the loop ends.
	        if (datecount<1) {
    			datecount++;
    			date=date.plusDays(1);
    			setTimeInterval(new WhenDate(date, 0, 23*60+59));
    			this.repaint();
	        }
	        else {
    			outstring+="\n\nDone";
    			goon=false;
	        }
		}
		// Example: 18 found out of 20 service visits prints 90.0%.
		outstring+=String.format("\n\nGlobal result for %d days with measurements:\nFound %d out of %d service visits (%.1f%%)",mdays,assumedVisits, totalServiceVisits, 100 * (double) assumedVisits / (double) totalServiceVisits);
		// Duration figures are relative to visits with ground truth inside the measured span, so
		// they print only when such visits exist and their total duration is positive.
		if (matchableServiceVisits > 0) {
			if (totalSVduration > 0) {
				// The 3 and 8 minute limits are fixed text; the counts they describe come from the
				// analysis.
				outstring+="\nCalculated visits with duration at most "+3+" minutes from correct duration: ";
				outstring+=String.format("%d out of %d (%.1f%%)\n", matchableServiceVisits-assumedVisitsWithWrongDuration, matchableServiceVisits, 100 * (double) (matchableServiceVisits-assumedVisitsWithWrongDuration) / (double) matchableServiceVisits);
				outstring+="Calculated visits with duration more than "+8+" minutes from correct duration: ";
				outstring+=String.format("%d out of %d (%.1f%%)\n", verywrongvisits, matchableServiceVisits, 100 * (double) verywrongvisits / (double) matchableServiceVisits);
				// Example: 45 minutes of cumulated error over 15 matchable visits prints 3.0
				// minutes.
				outstring+=String.format("Average duration error per visit with ground truth: %.1f minutes\n",cumulateddurationdiff/matchableServiceVisits);
				outstring+="Average service visit duration: ";
				outstring+=String.format("%.1f minutes\n",(double) totalSVduration/matchableServiceVisits);
				outstring+="Average duration error per visit: ";
				// Relative error is the average error over the average visit duration. Example:
				// 3.0 minutes over an average of 30 prints 10.0%.
				outstring+=String.format("%.1f%%\n",100 * (cumulateddurationdiff/matchableServiceVisits) / (double) (totalSVduration/matchableServiceVisits));
				outstring+="Total, signed difference in duration: ";
				outstring+=String.format("%d (out of total service visit duration of %d) minutes\n",signeddurationdiff,totalSVduration);
				outstring+="Total, signed duration difference: ";
				// Example: -60 signed minutes over a total of 1200 prints -5.0%.
				outstring+=String.format("%.1f%%",100 * (double) signeddurationdiff / (double) (totalSVduration));
			}
		}
		outstring+="\nTotal solution time in milliseconds: "+totaltime+"\n";
		if (reportFile != null) {
			try {
				reportFile.write(outstring);
				reportFile.close();
			} catch (IOException e) {
			}
		}
		System.out.println(outstring);
		
        // Fetch service visits for the day
        List<ServiceVisit> visits = serviceManager.getRouteCalendar().getResourcesBySource(Employee.class, employee.getId(), date, date);
        LocationPlan plan = createPlan(visits);
        myProvider.doPrediction(plan, measurements);
        
        // Each element of the provider's resulting plan is written back to the visit with the same
        // id.
        myProvider.getResult().getPlan().forEach(pe -> setVisitActualDuration(pe));
	}
	
	// Update the visit with calculated actual visit time
	private void setVisitActualDuration(PlanElement pe) {
    	// Plan elements whose id does not resolve to a visit are skipped.
    	ServiceVisit  v = serviceManager.getRouteCalendar().getResource(pe.getId());
    	if (v != null) {
    		Date from = new Date(pe.getArrivalTimestamp());
            // Duration is in whole minutes, rounded down: arrival 09:00:00 and departure 09:37:50
            // give 37.
            int duration = (int) ((pe.getDepartureTimestamp() - pe.getArrivalTimestamp()) / (1000 * 60));
    		WhenDate when = new WhenDate(TimeUtility.asLocalDate(from), WhenDate.minutesOnThisDay(from), duration);
    		Map<String, String> properties = new TreeMap<>();
    		ServiceVisitUtil.setVisitWhenCalculated(properties, when);
            // Properties are added under the version modifier derived from the visit's own
            // version.
            serviceManager.getRouteCalendar().addResourceProperties(v.getId(), properties, serviceManager.getVersionModifier(v.getVersion()));
    	}

	}
	
	/**
	 * Deleted, child and cancelled visits are left out; the rest keep their order and each becomes
	 * an element with its id, written address, position and planned time.
	 */
	public static LocationPlan createPlan(List<ServiceVisit> visits) {
        LocationPlan plan = new LocationPlan();
        visits.stream()
        	.filter(v -> !v.isDeleted())
        	.filter(v -> !ServiceVisitFamilyUtil.isChild(v))
        	.filter(v -> !VisitLifeCycleState.isCancelled(v))
        	.map(v -> new PlanElement(v.getId(), v.getGeoLocation().getWrittenAddress(), v.getGeoLocation().getPosition(), v.when()))
        	.forEach(plan::addElement);
        return plan;
	}

	@Override
	protected String getToolTipText(ActivityPrediction<VisitActivity> ap) {
		String text="";
		if(ap.getProperties().get("timeOfDay")!=null) {
			text+="<p>Predicted: "+ap.getProperties().get("timeOfDay");
		}
		String visitId = ap.getProperties().get("visitId");
		if(visitId!=null) {
			ServiceVisit v = serviceManager.getRouteCalendar().getResource(visitId);
			if(v!=null) {
				text+="<p>Match:"+v.getCustomer().getFullName()+": "+v.when().toHourInterval();
			}
		}
		return text;
	}

	
	/**
	 * Builds a block of lines: the customer name, the duration difference only for visits with
	 * ground truth, then the calculated (Cal), actual (Act, only when given) and planned (Pla)
	 * intervals, each with its minutes.
	 */
	public static String calculatedVisitToString(ServiceVisit sv, int error, When actualWhen, PlanElement pe) {
		
		String s="\n"+sv.getCustomer().getFullName();
		if (AssumedVisit.doesServiceVisitHaveGroundTruth(sv))
			s+=", duration difference: "+error;
		s+="\nCal: "+pe.timestampToTimestring(pe.getArrivalTimestamp())+"-"+pe.timestampToTimestring(pe.getDepartureTimestamp());
		s+=String.format(" [%d min]", (int) pe.getDuration());
		if (actualWhen!=null) {
			s+="\nAct: "+actualWhen.toHourIntervalLeadingZero();
			s+=String.format(" [%d min]",actualWhen.getDuration());
		}
		s+="\nPla: "+When.toHourStringLeadingZero(sv.when().getFrom())+"-"+When.toHourStringLeadingZero(sv.when().getTo());
		s+=String.format(" [%d min]\n", sv.when().getDuration());
		return s;
	}

}
