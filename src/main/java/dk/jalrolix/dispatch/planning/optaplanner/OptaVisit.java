/*
 * Represents one stop that the solver places in a route's visit list. Route, previous and next
 * visit are shadow fields derived from that list, and the arrival time is recomputed by a
 * cascading update into one packed long. Per-stop input lives in the Constants record, and idle
 * filler stops have no customer and every planning day set. Derived measures such as window
 * deviation, pauses, transport time and distance walk back through earlier stops. When several
 * days are planned, they split a day bitmask so each day is charged to the nearest earlier stop
 * sharing it.
 */
package dk.jalrolix.dispatch.planning.optaplanner;

import ai.timefold.solver.core.api.domain.common.PlanningId;
import ai.timefold.solver.core.api.domain.entity.PlanningEntity;
import ai.timefold.solver.core.api.domain.variable.CascadingUpdateShadowVariable;
import ai.timefold.solver.core.api.domain.variable.InverseRelationShadowVariable;
import ai.timefold.solver.core.api.domain.variable.NextElementShadowVariable;
import ai.timefold.solver.core.api.domain.variable.PreviousElementShadowVariable;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

@PlanningEntity
public class OptaVisit implements OptaStandstill, OptaLocation {

	/**
	 * Shared by all instances; incrementAndGet means the first idle stop is named Idle2.
	 */
	private static AtomicInteger counter = new AtomicInteger(1);
	@PlanningId
	private String id;
	@InverseRelationShadowVariable(sourceVariableName = "visits")
	private OptaRoute route;
	@PreviousElementShadowVariable(sourceVariableName = "visits")
	private OptaVisit previousVisit;
	@NextElementShadowVariable(sourceVariableName = "visits")
	private OptaVisit nextVisit;
	/**
	 * Holds the value packed by encodeArrivalTime, or null while the stop is unassigned or on a
	 * stash route. The solver refreshes it through updateArrivalTime, and many int-returning
	 * getters unbox it, so they need it set.
	 */
	@CascadingUpdateShadowVariable(targetMethodName = "updateArrivalTime")
	protected Long overloadedArrivalTime;
	Constants data;

	/**
	 * days is a bitmask with one bit per planning day. getMinimalDeviationTime scans allowedWhen
	 * in list order and stops at the first window that starts after arrival, so the windows are
	 * expected in ascending order.
	 */
	public record Constants(String customerId, GeoLocation location, Short locationIndex, When originalWhen,
			When expectedWhen, List<When> allowedWhen, int allowedWhenDeviation, Set<String> qualificationRoutes,
			String originalRoute, String originalNext, boolean locked, boolean hardcodedToRoute, Set<String> newEmployees,
			Set<String> allowedEmployees, Set<String> avoidEmployees, Map<String, String> timeRelationGroupByVisit,
			Map<String, TimeRelationConstraint> timeRelationConstraintByGroup, String slaveVisit, String masterVisit,
			long stashWeight, int parkingTime, int planningDays, long days) {
	}

	public OptaVisit() {
	}

	public OptaVisit (final int duration, final int planningDays) {
		// A null customerId marks the stop as idle, and originalWhen from 0 makes its service
		// duration equal to duration. days sets the low planningDays bits, so 5 days gives 0b11111
		// = 31.
		this("Idle" + counter.incrementAndGet(), new Constants(null, null, null, new When(0, duration), null, null, 0, null,
				null, null, false, false, null, null, null, Map.of(), Map.of(), null, null, 0, 0, planningDays,
				(1L << planningDays) - 1));
	}

	public OptaVisit(final String id, final Constants data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return this.id;
	}

	public Long getOverloadedArrivalTime() {
		return this.overloadedArrivalTime;
	}

	public void setOverloadedArrivalTime(final Long mergedTimes) {
		this.overloadedArrivalTime = mergedTimes;
	}

	public Constants getData() {
		return this.data;
	}

	public String getCustomerId() {
		return this.data.customerId;
	}

	public boolean isCustomerVisit() {
		return this.data.customerId != null;
	}

	public boolean isIdleVisit() {
		return this.data.customerId == null;
	}

	public boolean isUnassigned() {
		return this.route == null;
	}

	public boolean rejectStash() {
		// True only on a stash route, and then only when the stop has zero stash weight or is
		// idle.
		return this.route != null && this.route.isStash() && (this.getStashWeight() == 0 || this.isIdleVisit());
	}

	public String getNewEmployee() {
		// Null when unassigned or when the route's employee is not in newEmployees.
		return Optional.ofNullable(this.route).map(OptaRoute::getEmployee).filter(this.data.newEmployees::contains)
				.orElse(null);
	}

	public boolean isHardcodedToRoute() {
		return this.data.hardcodedToRoute;
	}

	public Short getLocationIndex() {
		return this.data.locationIndex;
	}

	public GeoLocation getLocation() {
		return this.data.location;
	}

	@Override
	public GeoLocation getLocationArrival() {
		return this.getLocation();
	}

	@Override
	public GeoLocation getLocationDeparture() {
		return this.getLocation();
	}

	public boolean isGeoLocated() {
		return this.data.location != null && this.data.location.isGeoLocated();
	}

	public OptaVisit getPreviousVisit() {
		return this.previousVisit;
	}

	public void setPreviousVisit(final OptaVisit previousVisit) {
		this.previousVisit = previousVisit;
	}

	public OptaVisit getNextVisit() {
		return this.nextVisit;
	}

	public String getNextCustomer() {
		return !this.isLast() ? this.nextVisit.getCustomerId() : null;
	}

	public void setNextVisit(final OptaVisit nextVisit) {
		this.nextVisit = nextVisit;
	}

	@Override
	public OptaRoute getRoute() {
		return this.route;
	}

	public void setRoute(final OptaRoute route) {
		this.route = route;
	}

	/**
	 * Returns how far arrival lies before the next window or after the last passed window, widened
	 * by allowedDeviation, and 0 inside a window or with no windows. With windows 8-10 and 14-16,
	 * deviation 0 and arrival 12, late becomes 2 and early becomes 2, so before gives 2 and after
	 * gives 0.
	 */
	private int getMinimalDeviationTime(final int allowedDeviation, final boolean before) {
		if (this.data.allowedWhen.isEmpty()) {
			return 0;
		}
		final int at = this.getArrivalTime();
		int early = Integer.MAX_VALUE;
		int late = Integer.MAX_VALUE;
		for (final When w : this.data.allowedWhen) {
			if (at >= w.getFrom()) {
				if (at > w.getTo()) {
					late = at - (w.getTo() + allowedDeviation);
				} else {
					return 0;
				}
			} else {
				early = w.getFrom() - allowedDeviation - at;
				break;
			}
		}
		// Keeps only the nearer side, with a tie counting as early. If arrival is past every
		// window, early stays at MAX_VALUE and late wins; if it comes before every window, late
		// stays at MAX_VALUE.
		if (early <= late) {
			late = 0;
		} else {
			early = 0;
		}
		return before ? early : late;
	}

	public int getBeforeReadyTime() {
		return this.getMinimalDeviationTime(0, true);
	}

	public int getBeforeReadyTimeWithDeviation() {
		return this.getMinimalDeviationTime(this.data.allowedWhenDeviation, true);
	}

	public int getAfterDueTime() {
		return this.getMinimalDeviationTime(0, false);
	}

	public int getAfterDueTimeWithDeviation() {
		return this.getMinimalDeviationTime(this.data.allowedWhenDeviation, false);
	}

	public int getExpectedTime() {
		return this.data.expectedWhen.getMidpoint();
	}

	public int getExpectedFromTime() {
		return this.data.expectedWhen.getFrom();
	}

	public int getExpectedToTime() {
		return this.data.expectedWhen.getTo();
	}

	public boolean isLocked() {
		return this.data.locked;
	}

	public boolean isPlanned() {
		// Same as isOnRoute except that idle stops are excluded.
		return !this.isIdleVisit() && !this.isUnassigned() && !this.route.isStash()
				&& this.overloadedArrivalTime != null;
	}

	public boolean isOnRoute() {
		return !this.isUnassigned() && !this.route.isStash() && this.overloadedArrivalTime != null;
	}

	public long getStashWeight() {
		return this.data.stashWeight;
	}

	public boolean hasTimeRelation() {
		return !this.data.timeRelationGroupByVisit.isEmpty();
	}

	public boolean hasTimeRelationTo(final OptaVisit visit) {
		return this.data.timeRelationGroupByVisit.containsKey(visit.getId());
	}

	public String getTimeRelationGroup(final OptaVisit visit) {
		return this.data.timeRelationGroupByVisit.get(visit.getId());
	}

	public String getTimeRelationVisit(final String timeRelationId) {
		// Reverse lookup by group; if several visits share a group, the one returned follows the
		// map's iteration order.
		return this.data.timeRelationGroupByVisit.entrySet().stream().filter(e -> e.getValue().equals(timeRelationId))
				.map(Map.Entry::getKey).findFirst().orElse(null);
	}

	public TimeRelationConstraint getTimeRelationConstraint(final String constraintGroupId) {
		return this.data.timeRelationConstraintByGroup.get(constraintGroupId);
	}

	public boolean timeRelationImpliesDifferentRoute(final OptaVisit visit) {
		// True when the constraint's earliest..latest offset range reaches into both service
		// durations. For example, with Start, Initiated, this duration 30 and other duration 20,
		// before is 30 and after is -20, so earliest 0 and latest 10 give true. A missing group,
		// constraint, earliest or latest gives false.
		return Optional.ofNullable(this.getTimeRelationGroup(visit))
				.map(this::getTimeRelationConstraint)
				.map(c -> {
					final int before = (c.getRelativeTo() == TimeRelationConstraint.RelativeTo.Start ?
									this.getServiceDuration() :
									0)
							+ (c.getRequiredState() == TimeRelationConstraint.RequiredState.Initiated ?
									0 :
									visit.getServiceDuration());
					final boolean visitStartsBeforeThisEnd = Optional.ofNullable(c.getEarliest())
							.map(e -> e <= before).orElse(false);
					final int after = (c.getRelativeTo() == TimeRelationConstraint.RelativeTo.Start ?
									0 :
									-this.getServiceDuration())
							+ (c.getRequiredState() == TimeRelationConstraint.RequiredState.Initiated ?
									-visit.getServiceDuration() :
									0);
					final boolean visitEndsAfterThisStart = Optional.ofNullable(c.getLatest())
							.map(l -> l >= after).orElse(false);
					return visitStartsBeforeThisEnd && visitEndsAfterThisStart;
				})
				.orElse(false);
	}

	public boolean hasSlaveVisit() {
		return this.data.slaveVisit != null;
	}

	public String getSlaveVisit() {
		return this.data.slaveVisit;
	}

	public boolean isSlaveVisit() {
		return this.data.masterVisit != null;
	}

	public String getOriginalRoute() {
		return this.data.originalRoute;
	}

	public String getOriginalNext() {
		return this.data.originalNext;
	}

	public int getServiceDuration() {
		return this.data.originalWhen.getDuration();
	}

	public When getOriginalWhen() {
		return this.data.originalWhen;
	}

	// Packs location index, idle, transport and arrival time into consecutive 16-bit fields.
	public static final long encodeArrivalTime(final Short geolocationIndex, final short idle, final short transport,
			final short visitArrivaltime) {
		// Bits 48-63 hold the location index (0 when null), 32-47 idle, 16-31 transport and 0-15
		// arrival. The getters recover each field by shifting and casting to short.
		long encoded = geolocationIndex != null ? geolocationIndex : 0;
		encoded = (encoded << 16) + ((long) idle);
		encoded = (encoded << 16) + ((long) transport);
		encoded = (encoded << 16) + ((long) visitArrivaltime);
		return encoded;
	}

	public void setArrivalTime(final Short arrivalTime) {
		// Replaces only the arrival field, keeping the index, idle and transport currently
		// decoded.
		this.overloadedArrivalTime = arrivalTime != null ?
				encodeArrivalTime(this.getGeoLocationIndex(), this.getIdle(), this.getTransport(), arrivalTime) :
				null;
	}

	public final Integer getArrivalTime() {
		// The arrival is read as a signed short, so only times up to 32767 round-trip.
		return this.overloadedArrivalTime != null ? Integer.valueOf(this.overloadedArrivalTime.shortValue()) : null;
	}

	public final Short getGeoLocationIndex() {
		// A stop without its own geolocation reports the index carried in the packed value, with 0
		// read back as null.
		if (this.isGeoLocated()) {
			return this.data.locationIndex;
		} else if (this.overloadedArrivalTime != null) {
			final short index = (short) (this.overloadedArrivalTime >> 48);
			return index != 0 ? index : null;
		}
		return null;
	}

	public final short getIdle() {
		return this.overloadedArrivalTime != null ? (short) (this.overloadedArrivalTime >> 32) : 0;
	}

	public final short getTransport() {
		return this.overloadedArrivalTime != null ? (short) (this.overloadedArrivalTime >> 16) : 0;
	}

	public void updateArrivalTime() {
		// Target of the cascading shadow variable. Unassigned and stash stops carry no arrival,
		// which makes isPlanned and isOnRoute false.
		if (this.isUnassigned() || this.route.isStash()) {
			this.overloadedArrivalTime = null;
			return;
		}
		this.overloadedArrivalTime = ArrivalTimeUpdatingVariableListener.calculateArrivalTime(this);
	}

	public boolean planSeveralDays() {
		return this.data.planningDays > 1;
	}

	@Override
	public long getDays() {
		return this.data.days;
	}

	public int getDayCount() {
		// For example, days 0b1011 gives 3.
		return Long.bitCount(this.data.days);
	}

	public static boolean sharesDays(final long days1, final long days2) {
		return (days1 & days2) != 0;
	}

	public boolean sharesDays(final OptaVisit other) {
		return sharesDays(this.data.days, other.data.days);
	}

	/**
	 * With several days planned, prev is the latest-departing earlier stop covering this stop's
	 * days. If the nearest earlier stop sharing none of them arrives later than that, its arrival
	 * is used instead.
	 */
	public int getPreviousDepartureTime() {
		final OptaStandstill prev = this.getPreviousSharedDaysStandstill(this.getDays());
		if (this.planSeveralDays()) {
			final OptaStandstill prevNonShared = this.getPreviousNonSharedDaysStandstill(this);
			if (prevNonShared instanceof final OptaVisit ov && ov.getArrivalTime() > prev.getDepartureTime()) {
				return ((OptaVisit) prevNonShared).getArrivalTime();
			}
		}
		return prev.getDepartureTime();
	}

	/**
	 * Skips back over every visit sharing a day with me, and returns the first one that shares
	 * none or the route.
	 */
	private OptaStandstill getPreviousNonSharedDaysStandstill(final OptaVisit me) {
		final OptaStandstill prev = this.getPreviousStandstill();
		if (prev instanceof final OptaVisit ov && me.sharesDays(ov)) {
			return ov.getPreviousNonSharedDaysStandstill(me);
		}
		return prev;
	}

	/**
	 * Each earlier stop claims the days it shares, and the search continues with the rest. For
	 * example, days 0b011 against a previous 0b001 leaves 0b010 to search further back, then
	 * returns whichever found stop departs later. A stop sharing no day is skipped, and full
	 * coverage returns the immediate predecessor.
	 */
	private OptaStandstill getPreviousSharedDaysStandstill(final long days) {
		final OptaStandstill me = this.getPreviousStandstill();
		if (this.planSeveralDays() && me instanceof OptaVisit) {
			final long sharedDays = days & me.getDays();
			final long remainingDays = days - sharedDays;
			if (sharedDays == 0) {
				return ((OptaVisit) me).getPreviousSharedDaysStandstill(remainingDays);
			} else if (remainingDays != 0) {
				final OptaStandstill prev = ((OptaVisit) me).getPreviousSharedDaysStandstill(remainingDays);
				return me.getDepartureTime() > prev.getDepartureTime() ? me : prev;
			}
		}
		return me;
	}

	/**
	 * Idle is the gap after transport, clamped at 0. Arrival 600, previous departure 540 and
	 * transport 20 give idle 40; with a 30-minute minimum and days 0b101, this counts 2 pauses.
	 */
	private int pauseCount(final Long days, final OptaLocation prev) {
		final int transport = this.getTransportTimeFrom(prev);
		final int idle = Math.max(0, this.getArrivalTime() - prev.getDepartureTime() - transport);
		return idle >= this.getMinimumPauseMinutes() ? Long.bitCount(days) : 0;
	}

	public int getPauses() {
		return sumOverPreviousNonIdleSharedDaysStandstills(this, this.data.days, (days, prev) -> {
			// A predecessor without a location is measured from the last geolocated location
			// before this arrival. A route predecessor counts no pause.
			if (prev instanceof final OptaVisit prevVisit) {
				if (prevVisit.isGeoLocated()) {
					return this.pauseCount(days, prevVisit);
				}
				return sumOverPreviousNonIdleSharedDaysLocations(prevVisit, (long) days, this.getArrivalTime(), this::pauseCount);
			}
			return 0;
		});
	}

	/**
	 * Applies function to the days shared with the previous non-idle stop, then recurses with the
	 * remaining days. A single-day plan, or the route as predecessor, takes the whole mask at
	 * once.
	 */
	private static int sumOverPreviousNonIdleSharedDaysStandstills(final OptaVisit visit, final long days,
			final BiFunction<Long, OptaStandstill, Integer> function) {
		final OptaStandstill p = visit.getPreviousNonIdleStandstill();
		int sum = 0;
		if (visit.planSeveralDays() && p instanceof final OptaVisit prevVisit) {
			final long sharedDays = days & p.getDays();
			if (sharedDays != 0) {
				sum += function.apply(sharedDays, p);
			}
			final long remainingDays = days - sharedDays;
			if (remainingDays != 0) {
				sum += sumOverPreviousNonIdleSharedDaysStandstills(prevVisit, remainingDays, function);
			}
		} else {
			sum += function.apply(days, p);
		}
		return sum;
	}

	public int getDistanceFromPreviousStandstills() {
		if (!this.isGeoLocated()) {
			return 0;
		}
		// Metres become whole kilometres by integer division, so 2500 becomes 2, and are
		// multiplied by the number of days.
		return sumOverPreviousNonIdleSharedDaysLocations(this, this.data.days, this.getArrivalTime(),
				(days, standstill) -> this.route.getTransportDistance(standstill.getLocationDeparture(), this.data.location)
						/ 1000 * Long.bitCount(days));
	}

	/**
	 * Works like the standstill variant, but steps back through geolocated locations before the
	 * given time, which can include sub routes. The route and days used are those of the stop
	 * being recursed from.
	 */
	private static int sumOverPreviousNonIdleSharedDaysLocations(final OptaVisit visit, final long days, final int before,
			final BiFunction<Long, OptaLocation, Integer> function) {
		final OptaLocation p = visit.getLastGeoLocatedStandStill(visit.previousVisit, before);
		int sum = 0;
		if (visit.planSeveralDays() && p instanceof final OptaVisit prevVisit) {
			final long sharedDays = days & p.getDays();
			if (sharedDays != 0) {
				sum += function.apply(sharedDays, p);
			}
			final long remainingDays = days - sharedDays;
			if (remainingDays != 0) {
				sum += sumOverPreviousNonIdleSharedDaysLocations(prevVisit, remainingDays, before, function);
			}
		} else {
			sum += function.apply(days, p);
		}
		return sum;
	}

	public boolean isEmployeeMatchAllowed() {
		// With an empty allowed set, any employee not avoided matches, including none. Otherwise
		// an employee in the allowed set is required.
		if (this.isUnassigned()) {
			return false;
		}
		final var e = this.route.getEmployee();
		if (this.data.allowedEmployees.isEmpty()) {
			return e == null || !this.data.avoidEmployees.contains(e);
		}
		return e != null && this.data.allowedEmployees.contains(e);
	}

	public boolean isQualificationMismatch() {
		// A null set accepts any route. The route has to be assigned here.
		return this.data.qualificationRoutes != null && !this.data.qualificationRoutes.contains(this.route.getId());
	}

	public OptaStandstill getPreviousStandstill() {
		if (this.previousVisit != null) {
			return this.previousVisit;
		}
		return this.route;
	}

	/**
	 * Idle visits are passed over recursively.
	 */
	public OptaStandstill getPreviousNonIdleStandstill() {
		if (this.previousVisit != null) {
			if (this.previousVisit.isIdleVisit()) {
				return this.previousVisit.getPreviousNonIdleStandstill();
			}
			return this.previousVisit;
		}
		return this.route;
	}

	public List<Integer> getIdles() {
		// Starts with 0, then adds the durations of the unbroken run of idle visits just before
		// this stop that share a day, nearest first.
		final List<Integer> idles = new LinkedList<>();
		idles.add(0);
		for (OptaVisit v = this.getPreviousVisit(); v != null && v.isIdleVisit(); v = v.getPreviousVisit()) {
			if (this.sharesDays(v)) {
				idles.add(v.getServiceDuration());
			}
		}
		return idles;
	}

	public int getDistanceFromPreviousStandstill() {
		if (!this.isGeoLocated()) {
			return 0;
		}
		// The search is bounded by this stop's own arrival time.
		final OptaLocation previousLocation = this.getLastGeoLocatedStandStill(this.previousVisit);

		int l = 0;
		if (previousLocation != null) {
			l = this.route.getTransportDistance(previousLocation.getLocationDeparture(), this.data.location) / 1000;
		}
		return l;
	}

	public OptaLocation getLastGeoLocatedStandStill() {
		return this.getLastGeoLocatedStandStill(this.previousVisit);
	}

	private OptaLocation getLastGeoLocatedStandStill(final OptaVisit visit) {
		return this.getLastGeoLocatedStandStill(visit, this.getArrivalTime());
	}

	@Override
	public OptaLocation getOptaLocation(final short index) {
		return this.route.getOptaLocation(index);
	}

	/**
	 * Walks back to the nearest geolocated visit. If that visit does not depart exactly at before,
	 * a sub route with a departure location active at before, lying after the visit's sub route,
	 * is returned instead. With no visit left, the route's first sub route is used.
	 */
	public OptaLocation getLastGeoLocatedStandStill(final OptaVisit visit, final int before) {
		if (visit != null) {
			if (visit.isGeoLocated()) {
				if (visit.getDepartureTime() != before) {
					final OptaSubRoute subRoute1 = this.route.getSubRoute(visit.getArrivalTime(), this.data.days);
					final OptaSubRoute subRoute2 = this.route.getSubRoute(before, this.data.days,
							OptaLocation::hasLocationDeparture);
					if (subRoute1.isBefore(subRoute2) && subRoute2.hasLocationDeparture()) {
						return subRoute2;
					}
				}
				return visit;
			}
			return this.getLastGeoLocatedStandStill(visit.previousVisit, before);
		}
		return this.route.getFirstSubRoute();
	}

	public OptaSubRoute getSubRoute(final int time) {
		return this.getRoute().getSubRoute(time, this.data.days);
	}

	public int getTransportFromPreviousStandstill(final int before) {
		if (!this.isGeoLocated()) {
			return 0;
		}

		final OptaLocation previousLocation = this.getLastGeoLocatedStandStill(this.previousVisit, before);
		if (previousLocation != null) {
			return this.getTransportTimeFrom(previousLocation);
		}
		return 0;
	}

	public int getTransportTimeFrom(final OptaLocation standstill) {
		if (!this.isGeoLocated()) {
			return 0;
		}

		int t = this.route.getTransportTime(standstill.getLocationDeparture(), this.data.location);
		// Parking time applies only where the route reports it for this pair of locations.
		if (this.route.hasParkingTime(standstill.getLocationDeparture(), this.data.location)) {
			t += this.data.parkingTime;
		}
		return t;
	}

	public int getTransportTimeTo(final OptaSubRoute standstill) {
		if (!this.isGeoLocated()) {
			return 0;
		}

		// Unlike getTransportTimeFrom, no parking time is added.
		final int t = this.route.getTransportTime(this.getLocationDeparture(), standstill.getLocationArrival());
		return t;
	}

	@Override
	public Integer getDepartureTime() {
		if (this.overloadedArrivalTime == null) {
			return null;
		}
		// Departure is the arrival plus the service duration.
		return this.getArrivalTime() + this.data.originalWhen.getDuration();
	}

	public When getWhen() {
		return Optional.ofNullable(this.getArrivalTime())
				.map(t -> new When(t, this.data.originalWhen.getDuration()))
			.orElse(null);
	}

	public int getDistancesToEndOfRoute() {
		return this.sumEndOfRoute((from, to) -> this.route.getTransportDistance(from, to) / 1000);
	}

	public int getTransportsAtEndOfRoute() {
		int transport = this.sumEndOfRoute((from, to) -> this.route.getTransportTime(from, to));
		// An idle stop adds the transport stored in its own packed value.
		if (this.isIdleVisit()) {
			transport += this.getTransport();
		}
		return transport;
	}

	public int sumEndOfRoute(final BiFunction<GeoLocation, GeoLocation, Integer> function) {
		// Returns 0 when the last sub route has no arrival location. This stop covers the days it
		// shares with that sub route, and the remaining days go to earlier geolocated stops. For
		// example, sub route days 0b111 and stop days 0b001 count once from here and pass 0b110
		// back.
		final GeoLocation arrival = this.route.getLastSubRoute().getLocationArrival();
		int sum = 0;
		if (arrival != null) {
			long remaningDays = this.route.getLastSubRoute().getDays();
			if (this.isGeoLocated()) {
				final long sharedDays = remaningDays & this.data.days;
				sum += function.apply(this.getLocation(), arrival) * Long.bitCount(sharedDays);
				remaningDays -= sharedDays;
			}
			if (remaningDays != 0) {
				sum += sumOverPreviousNonIdleSharedDaysLocations(this, remaningDays, this.getArrivalTime(),
						(days, l) -> function.apply(l.getLocationDeparture(), arrival) * Long.bitCount(days));
			}
		}
		return sum;
	}

	public boolean isLast() {
		return this.nextVisit == null;
	}

	@Override
	public String toString() {
		String details = "";
		// Details are shown only once an arrival is packed.
		if (this.overloadedArrivalTime != null) {
			details = ", arrival: " + this.getWhen() + ", idle: " + this.getIdle() + ", transport: " + this.getTransport()
					+ ", geoIndex: " + this.getGeoLocationIndex();
		}
		return "Visit{id=" + this.id + details + "}";
	}

	public long getMinimumPauseMinutes() {
		// Requires an assigned route.
		return this.route.getMinimumPauseMinutes();
	}
}
