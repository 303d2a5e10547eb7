package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.Activity;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityTimeList;
import dk.jalrolix.dispatch.activity.TransportDayRouteUtil;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.attributes.VisitActualHour;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.WorkTimeIntervalMap;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Calculates the activity profile for a route and its visits
 * This is done by adding the activities of each visit and transportation between visits
 * to an activity list and then
 * processing this list (by looking at time stamps) by building an activity profile for the route
 */
public class DayRouteTimeUtil {
    protected static final Logger log = Logger.getLogger(DayRouteTimeUtil.class.getName());
    private final PropertySetValueMonitor<Boolean> useActualVisitTimes;

    /**
     * Read on every idle-gap check, so a changed threshold applies to the next calculation. It is
     * compared with the duration of each gap between activities.
     */
    private Supplier<Integer> splitWhenInactive;

    private GeoDistanceService distanceService;
    private RouteService routeService;
    private EmployeeService employeeService;
    private CustomerService customerService;
    private PropertyService propertyService;
    private CancellationService cancellationService;
    private ResourceProvider<Location> locationService;

    public DayRouteTimeUtil(GeoDistanceService distanceService,
                            RouteService routeService,
                            EmployeeService employeeService,
                            CustomerService customerService,
                            PropertyService propertyService,
                            ResourceProvider<Location> locationService,
                            PropertySetValueMonitor<Boolean> useActualVisitTimes, Supplier<Integer> splitWhenInactive) {
        this.distanceService = distanceService;
        this.routeService = routeService;
        this.locationService = locationService;
        this.employeeService = employeeService;
        this.customerService = customerService;
        this.propertyService = propertyService;
        this.cancellationService = CancellationUtil.getCancellationService(propertyService);
        this.useActualVisitTimes = useActualVisitTimes;
        this.splitWhenInactive = splitWhenInactive;
    }

    /**
     * Calculate the activity profile for the day route.
     *
     * @param dayRoutes the day routes
     * @param contract  the contract consisting of working time intervals
     * @return the calculated activity profile for the route
     */
    public ActivityProfile calculateActivityProfileForDayRoute(List<DayRoute> dayRoutes, Contract contract) {
        List<ActivityProfile> activityProfiles = new ArrayList<>();
        // Each route gets its own transport lookup and its own profile. The profiles are merged
        // only at the end, so idle gaps and workday bounds are never computed across routes.
        dayRoutes.forEach(dr -> {
            TransportDayRouteUtil transportUtil = new TransportDayRouteUtil(distanceService,
                    customerService,
                    employeeService,
                    routeService,
                    propertyService,
                    locationService)
                    .getInstance(dr);
            activityProfiles.add(calculateTypeTimesForDayRoute(dr.getVisits(), contract, transportUtil));
        });

        ActivityProfile merged = ActivityProfile.merge(activityProfiles);
        return merged;
    }

    /**
     * Holds one route's working state. Run the steps in the order used by
     * calculateTypeTimesForDayRoute: the transport util comes first because adding activities
     * reads it, and sorting comes before the idle scan, which expects start order.
     */
    private class CalculationResult {

        private List<Activity> allActivities;
        private int dayRouteBegins;
        private int dayRouteEnds;
        private double totalTransportInMeters;
        private int totalTransportInSeconds;
        private int totalVisitDuration;
        private List<When> workDay;
        private List<ServiceVisit> unscheduledVisits;
        private TransportRouteUtil<ServiceVisit> transportUtil;

        CalculationResult() {
        }

        private CalculationResult usesTransportUtil(TransportRouteUtil<ServiceVisit> transportDayRouteUtil) {
            this.transportUtil = transportDayRouteUtil;
            return this;
        }

        /**
         * Adds the activities of the visits, and the transport and parking around them.
         * Cancelled visits only count when their cancellation includes transport.
         */
        private CalculationResult addActivitiesFromDayRoute(List<Activity> activityLog, List<? extends ServiceVisit> visits) {
            allActivities = activityLog;
            List<ServiceVisit> unscheduledVisits = new ArrayList<>();
            // Sentinels. If no visit produces an activity they stay unchanged, and
            // addIdleBlocksAndWorkDay then leaves the workday empty.
            int dayRouteBegins = Integer.MAX_VALUE;
            int dayRouteEnds = Integer.MIN_VALUE;
            // Get the start times from the parents
            // this is in case children has been assigned the wrong start time
            Map<String, Integer> childVisitStartTimeByParent = visits.stream()
                    .filter(ResourceFamilyUtil::isParent)
                    .collect(Collectors.toMap(AbstractResource::getId, v -> v.when().getFrom(), (a, b) -> a));
            ServiceVisitFamilyUtil serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(visits);

            // Parent start times are collected first. On duplicate parent ids the first is kept.
            // Entries are advanced as children are handled, so the order of children in the list
            // decides their placement.
            for (ServiceVisit v : visits) {

                //ignore parent, as the children should specify the times
                if (ServiceVisitFamilyUtil.isParent(v)) {
                    continue;
                }
                Activity visitActivity = null;

                // check if visit has been suspended
                if (VisitCancelledState.isSuspended(v) || VisitLifeCycleState.getState(v) == VisitLifeCycleState.Rejected) {
                    // we go on an ignore this visit activity as part of the day activity profile
                    continue;
                }

                // Checked before the fixed-time test, so a cancelled visit is never counted as
                // unscheduled. A cancellation without transport adds nothing for the visit.
                if (serviceVisitfamilyUtil.isCancelled(v)) {
                    Cancellation cancellation = CancellationUtil.getCancellation(cancellationService, v);
                    Optional<Cancellation> transportIntervalOpt = Optional.ofNullable(cancellation)
                            .filter(Cancellation::includeTransport);
                    if (transportIntervalOpt.isPresent()) {
                        // A one-unit placeholder at the planned start keeps the transport and
                        // parking around the visit in the profile. It also adds 1 to the visit
                        // duration total and bounds the workday.
                        visitActivity = createActivityFromServiceVisit(v, v.when().getFrom(), 1);
                    }
                } else if (!v.isWhenFixed()) {
                    // we store that we have found an unscheduled visit
                    unscheduledVisits.add(v);
                    // Unscheduled visits stay off the timeline. Their durations are totalled per
                    // type separately, and they affect neither the workday bounds nor transport.
                    continue;
                } else {
                    int startTime = v.when().getFrom();
                    int duration = v.when().getDuration();

                    // If child, then it should use the start time of the parent instead, as it might be in the wrong place
                    if (ServiceVisitFamilyUtil.isChild(v)) {
                        String parentId = ResourceFamilyUtil.getParentId(v);
                        Integer t = childVisitStartTimeByParent.get(parentId);
                        if (t != null) {
                            startTime = t;
                        } else {
                            //Should not happen
                            log.log(Level.WARNING, "addActivitiesFromDayRoute did not find parent start time, parentId=" + parentId + ", visitId=" + v.getId());
                        }
                        // The next sibling starts where this one ends. Example: with the parent at
                        // 480, children of 30 and 45 are placed at 480–510 and 510–555. If the
                        // parent was not found, later siblings chain from this child's own start.
                        childVisitStartTimeByParent.put(parentId, startTime + duration);
                    }

                    visitActivity = createActivityFromServiceVisit(v, startTime, duration);
                }

                // Only visit activities set the workday bounds. Their transport and parking
                // activities do not widen them.
                if (visitActivity != null) {
                    dayRouteBegins = Math.min(dayRouteBegins, visitActivity.getWhen().getFrom());
                    dayRouteEnds = Math.max(dayRouteEnds, visitActivity.getWhen().getTo());
                    addVisitDuration(v, visitActivity);
                    addTransportAndParking(v, visitActivity);
                    allActivities.add(visitActivity);
                }
            }

            this.dayRouteBegins = dayRouteBegins;
            this.dayRouteEnds = dayRouteEnds;
            this.unscheduledVisits = unscheduledVisits;
            return this;
        }

        /**
         * When actual times are used and present, they replace both the given start and the
         * duration. Child chaining and the one-unit cancelled placeholder then do not apply, and
         * the date comes from v.getDate().
         */
        private Activity createActivityFromServiceVisit(ServiceVisit v, int startTime, int duration) {
            Set<String> types = ActivityTypeUtil.getActivityTypesOfServiceVisit(v);
            Activity visitActivity;
            // Use the actual visit times when enabled and set, otherwise the planned times
            if (useActualVisitTimes.getValue()) {
                When when = VisitActualHour.getActualWhenDate(v);
                if (when != null) {
                    visitActivity = new Activity(new WhenDate(v.getDate(), when), types);
                } else {
                    visitActivity = new Activity(new WhenDate(v.when().getLocalDate(), startTime, duration), types);
                }
            } else {
                visitActivity = new Activity(new WhenDate(v.when().getLocalDate(), startTime, duration), types);
            }
            return visitActivity;
        }

        private void addTransportAndParking(ServiceVisit v, Activity visitActivity) {
            String visitId = v.getId();

            // Inbound transport ends where parking begins, and parking ends at the visit start.
            // Example: a visit at 600 with transport 20 and parking 5 gives transport 575–595 and
            // parking 595–600. Parking is added only when there is inbound transport.
            int transportTimeBefore = transportUtil.getTransportTimeBefore(visitId);
            if (transportTimeBefore > 0) {
                int parkTime = (int) transportUtil.getParkingTimeBefore(v).toMinutes();
                // Driving to this visit
                totalTransportInMeters += (transportUtil.getDistanceBefore(visitId) * 1000);
                totalTransportInSeconds += transportUtil.getTransportTimeBefore(visitId);
                WhenDate transportWhen = new WhenDate(v.when().getLocalDate(), visitActivity.getWhen().getFrom() - transportTimeBefore - parkTime, transportTimeBefore);
                allActivities.add(new Activity(transportWhen, "1"));
                if (parkTime > 0) { // Parking time
                    WhenDate parkingWhen = new WhenDate(v.when().getLocalDate(), visitActivity.getWhen().getFrom() - parkTime, parkTime);
                    allActivities.add(new Activity(parkingWhen, "6"));
                }
            }

            int transportTimeAfter = transportUtil.getTransportTimeAfter(visitId);
            if (transportTimeAfter > 0) {
                // Driving away from this visit
                totalTransportInMeters += (transportUtil.getDistanceAfter(visitId) * 1000);
                totalTransportInSeconds += transportUtil.getTransportTimeAfter(visitId);
                // Outbound transport starts exactly when the visit activity ends.
                WhenDate transportWhen = new WhenDate(v.when().getLocalDate(), visitActivity.getWhen().getTo(), transportTimeAfter);
                allActivities.add(new Activity(transportWhen, "1"));
            }
        }

        private void addVisitDuration(ServiceVisit v, Activity visitActivity) {
            totalVisitDuration += visitActivity.getWhen().getDuration();
        }

        private CalculationResult sortActivities() {
            Collections.sort(allActivities);          // Sort the activity log chronologically
            return this;
        }

        /**
         * Gaps are measured from the latest end seen so far, so overlapping activities create no
         * false gap. The scan starts at the first visit, so inbound transport before it yields no
         * idle block.
         */
        private CalculationResult addIdleBlocksAndWorkDay() {
            // Find idle blocks between work activities and add to activity log.
            // This is done to find out if we need to split the activity log time stamps.
            // Idle time between two work activities that are too large means we need to split the activity log.
            List<Activity> routeSplittingIdleBlocks = new ArrayList<>();
            if (!allActivities.isEmpty()) {
                List<Activity> idleBlocks = new ArrayList<>();
                int lastEnd = dayRouteBegins;

                for (Activity activity : allActivities) {
                    int space = activity.getWhen().getFrom() - lastEnd;
                    if (space > 0) {
                        Activity idleBlock = createIdleBlock(activity.getWhen().getLocalDate(), lastEnd, space);
                        // Only gaps strictly longer than the threshold split the workday, and they
                        // are not added as idle time. Example: with threshold 60, work ending at
                        // 600 and the next activity at 700, the workday becomes 600 minus its
                        // begin, then 700 to its end.
                        if (idleBlock.getWhen().getDuration() > splitWhenInactive.get()) {
                            routeSplittingIdleBlocks.add(idleBlock);
                        } else {

                            idleBlocks.add(idleBlock);
                        }
                    }
                    lastEnd = Math.max(lastEnd, activity.getWhen().getTo());
                }

                allActivities.addAll(idleBlocks); // Add idle blocks to activity log
                // Sorted again because calculateActivityTimeList walks the activities in start
                // order.
                Collections.sort(allActivities); // Sort the activity log again
            }

            // Find workday
            workDay = new ArrayList<When>();
            // The sentinel still in place means no visit reached the timeline, so the workday list
            // stays empty.
            if (dayRouteBegins != Integer.MAX_VALUE) {
                // Idle blocks longer than the split threshold divide the workday into parts
                if (!routeSplittingIdleBlocks.isEmpty()) {
                    Collections.sort(routeSplittingIdleBlocks);
                    int pointer = dayRouteBegins;
                    for (int i = 0; i < routeSplittingIdleBlocks.size(); i++) {
                        workDay.add(new When(pointer, routeSplittingIdleBlocks.get(i).getWhen().getFrom() - pointer));
                        pointer = routeSplittingIdleBlocks.get(i).getWhen().getTo();
                    }
                    // The last part runs from the end of the final splitting gap to the latest
                    // visit end.
                    workDay.add(new When(pointer, dayRouteEnds - pointer));
                } else {
                    workDay.add(new When(dayRouteBegins, dayRouteEnds - dayRouteBegins));
                }
            }
            return this;
        }

    }

    /**
     * Use the visits of a day route to calculate the activity times grouped by activity type
     *
     * @param visits                the visits of the day route
     * @param contract              the contract consisting of worktime intervals
     * @param transportDayRouteUtil the transport information of the day route
     * @return the activity profile of the day route
     */
    private ActivityProfile calculateTypeTimesForDayRoute(List<ServiceVisit> visits, Contract contract, TransportDayRouteUtil transportDayRouteUtil) {
        // Create the activity log based on the day route times and transportation times between stops
        CalculationResult result = new CalculationResult()
                .usesTransportUtil(transportDayRouteUtil)
                .addActivitiesFromDayRoute(new ArrayList<>(), visits)
                .sortActivities()
                .addIdleBlocksAndWorkDay();

        ActivityProfile activityProfile = new ActivityProfile();
        Map<String, Double> typeTimesUnscheduled = addTypeTimesOfUnscheduledVisits(result.unscheduledVisits);

        insertActivitiesByContract(activityProfile, contract, result.allActivities);
        activityProfile.setUnscheduled(new ActivityTimeList(typeTimesUnscheduled));
        activityProfile.setTotalTransportInMeters(result.totalTransportInMeters);
        activityProfile.setTotalTransportInSeconds(result.totalTransportInSeconds);
        activityProfile.setVisitDuration(result.totalVisitDuration);
        activityProfile.setWorkday(result.workDay);
        activityProfile.setVisitCount(getVisitCount(visits));
        return activityProfile;
    }

    /**
     * Counts each family once, via its head id, among external visits that are neither cancelled
     * nor suspended. Unscheduled visits are included.
     */
    private int getVisitCount(List<? extends ServiceVisit> visits) {
        ServiceVisitFamilyUtil serviceVisitfamilyUtil = ServiceVisitFamilyUtil.byCachedVisits(visits);
        return (int) visits.stream().filter(ServiceVisitUtil::isExternal)
                .filter(v -> !serviceVisitfamilyUtil.isCancelled(v) && !VisitCancelledState.isSuspended(v))
                .map(ResourceFamilyUtil::getHeadOfFamilyId).distinct().count();
    }

    /**
     * Map the given activities to the worktimeinterval they should belong to
     *
     * @param activityProfile the activity profile to update
     * @param contract        the contract containing the customers worktime intervals
     * @param activities      the activities that should be mapped
     */
    public static void insertActivitiesByContract(ActivityProfile activityProfile, Contract contract, List<Activity> activities) {
        // Create map of worktime intervals and activities matching the respective worktime interval
        WorkTimeIntervalMap timeIntervalMap = contract != null ? contract.getWorkTimeIntervals()
                : WorkTimeIntervalMap.createStandard24hrsWorkTimeIntervalMap();
        // A null contract falls back to the standard 24-hour map. The TreeMap orders intervals by
        // name, which is the order they are added to the profile. Every interval gets an entry, so
        // one without activity still gets an empty time list.
        Map<String, List<Activity>> intervalActivityMap = new TreeMap<>();

        // Get the activities for each contract intervals
        for (String timeIntervalName : timeIntervalMap.getWorkTimeIntervalNames()) {
            intervalActivityMap.put(timeIntervalName, new ArrayList<Activity>());
        }
        for (Activity a : activities) {
            // Try all work time intervals to look for intersections, as just comparing hours is not sufficient
            for (String timeIntervalName : timeIntervalMap.getWorkTimeIntervalNames()) {
                for (When interval : timeIntervalMap.getWorkTimeInterval(timeIntervalName).getWhens()) {
                    // An activity crossing several intervals, or several ranges of one interval,
                    // is cut into one piece per overlap. Each piece counts only inside its range.
                    // A null intersection adds nothing.
                    When intersection = interval.intersection(a.getWhen());
                    if (intersection != null) {
                        WhenDate overlap = new WhenDate(a.getWhen().getLocalDate(), intersection);
                        Activity splitActivity = new Activity(overlap, a.getActivityTypes());
                        intervalActivityMap.get(timeIntervalName).add(splitActivity);
                    }
                }
            }
        }
        // Only types occurring in the activities are added to the activity profile

        for (String timeIntervalName : intervalActivityMap.keySet()) {
            activityProfile.add(timeIntervalMap.getWorkTimeInterval(timeIntervalName), calculateActivityTimeList(intervalActivityMap.get(timeIntervalName), timeIntervalName, timeIntervalMap));
        }

    }

    /**
     * Create an idle activity representing the idle time before a given activity
     *
     * @param d         the date of the activity and idle
     * @param startTime the time where the idle block begins
     * @param duration  the duration of the idle time
     * @return the idle activity
     */
    private Activity createIdleBlock(LocalDate d, int startTime, int duration) {
        WhenDate w = new WhenDate(d, startTime, duration);
        return new Activity(w, "2");
    }

    /**
     * Add activity times determined by unscheduled given visits
     *
     * @param unscheduled unscheduled visits
     * @return the total duration per activity type
     */
    private static Map<String, Double> addTypeTimesOfUnscheduledVisits(List<ServiceVisit> unscheduled) {
        // Update types
        Map<String, Double> typeTimesTotal = new TreeMap<>();

        // The planned duration is added in full to each of the visit's types. A visit with two
        // types therefore counts in both entries.
        for (ServiceVisit u : unscheduled) {
            Set<String> types = ActivityTypeUtil.getActivityTypesOfServiceVisit(u);
            double duration = u.when().getDuration();
            for (String type : types) {
                if (!typeTimesTotal.containsKey(type)) {
                    typeTimesTotal.put(type, duration);
                } else {
                    typeTimesTotal.put(type, typeTimesTotal.get(type) + duration);
                }
            }
        }

        return typeTimesTotal;
    }

    /**
     * @param activities       activities that belong to the same work time interval
     * @param timeIntervalName name of the work time interval
     * @param timeIntervalMap  the work time intervals
     * @return the calculated activity times for the given activities
     */
    private static ActivityTimeList calculateActivityTimeList(List<Activity> activities,
                                                              String timeIntervalName, WorkTimeIntervalMap timeIntervalMap) {

        // Sweeps the activities as a timeline of start and end events, and requires them in start
        // order. Time between two events goes only to the activities running then, so overlaps are
        // not counted twice. Example: work 0–60 and transport 30–90 give work 60 and transport 30.
        Map<String, Double> typeTimes = new TreeMap<String, Double>();
        if (!activities.isEmpty()) {  // skipping the run if there are no activities to add
            int previousTimeStamp = activities.get(0).getWhen().getFrom();
            // A TreeSet uses Activity ordering, so two activities that compare equal are held only
            // once.
            Set<Activity> running = new TreeSet<Activity>();
            Activity activityInProcess = null;
            double timeChunk; //time since last stamp

            Iterator<Activity> iter = activities.iterator();
            Activity nextActivityToStart = iter.next();
            while (true) { // will break when no activity is waiting to start and none is running
                int iTs = Integer.MAX_VALUE; //default is max, to not take it as minimum

                //----------- Find values related to new time stamp
                // assume the next time stamp is the end of a running activity
                boolean finishingActivity = true;
                for (Activity r : running) {
                    if (r.getWhen().getTo() < iTs) {
                        iTs = r.getWhen().getTo();
                        activityInProcess = r;
                    }
                }
                // does the next activity start before any running activity ends?
                if (nextActivityToStart != null) {
                    // Strict comparison: when a start and an end fall at the same time, the end is
                    // handled first.
                    if (nextActivityToStart.getWhen().getFrom() < iTs) {
                        iTs = nextActivityToStart.getWhen().getFrom();
                        activityInProcess = nextActivityToStart;
                        finishingActivity = false; //the start of an activity
                    }
                }
                //check for break-condition
                if (nextActivityToStart == null && running.isEmpty()) {
                    break;
                }
                //----------- Add the time since the last stamp to the running activities
                timeChunk = iTs - previousTimeStamp;
                // Zero-length steps and stretches with nothing running add no time.
                if ((timeChunk > 0) && (!running.isEmpty())) {
                    addTimeToRunningTaskTypes(running, typeTimes, timeChunk);
                }

                //----------- Update the running activities with the time point
                if (finishingActivity) { //current is done
                    running.remove(activityInProcess);
                    previousTimeStamp = activityInProcess.getWhen().getTo();
                } else { //next one starts
                    running.add(activityInProcess);
                    previousTimeStamp = activityInProcess.getWhen().getFrom();
                    nextActivityToStart = iter.hasNext() ? iter.next() : null;
                }
            } // while, break, end loop
        } // if

        return new ActivityTimeList(typeTimes);
    }

    private static void addTimeToRunningTaskTypes(Set<Activity> running, Map<String, Double> typeTimes, double timeChunk) {
        // Work activities share the time chunk if any are running, otherwise transport activities,
        // otherwise the remaining running activities.
        List<Activity> activitiesThatShouldShareTimeChunk;

        List<Activity> workActivities = new ArrayList<>();
        List<Activity> transportActivities = new ArrayList<>();
        List<Activity> otherActivities = new ArrayList<>();

        for (Activity r : running) {
            boolean workOrTransport = false;
            // Classified by the first transport or work type met in the set's iteration order.
            for (String type : r.getActivityTypes()) {
                if (type.equals("1")) {
                    transportActivities.add(r);
                    workOrTransport = true;
                    break;
                } else if (type.equals("3")) {
                    workActivities.add(r);
                    workOrTransport = true;
                    break;
                }
            }
            if (!workOrTransport) {
                otherActivities.add(r);
            }
        }

        if (!workActivities.isEmpty()) {
            activitiesThatShouldShareTimeChunk = workActivities;
        } else if (!transportActivities.isEmpty()) {
            activitiesThatShouldShareTimeChunk = transportActivities;
        } else {
            activitiesThatShouldShareTimeChunk = otherActivities;
        }

        // The caller passes a non-empty running set, so the chosen group holds at least one
        // activity and the divisor is at least 1.
        double timeChunkShare = timeChunk / activitiesThatShouldShareTimeChunk.size();
        for (Activity r : activitiesThatShouldShareTimeChunk) {
            // The full share goes to every type of the activity, so the type totals can exceed the
            // elapsed time.
            for (String type : r.getActivityTypes()) {
                if (!typeTimes.containsKey(type)) {
                    typeTimes.put(type, timeChunkShare);
                } else {
                    typeTimes.put(type, typeTimes.get(type) + timeChunkShare);
                }
            }
        }


    }

}
