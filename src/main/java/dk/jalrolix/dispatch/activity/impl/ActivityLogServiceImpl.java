/*
 * Works toward one live activity log per source resource and day, creating missing logs through
 * recalculation requests sent to five event rules that activate builds. Lookups by source read
 * storage, merge and delete duplicates when the removeduplicates setting allows, and re-read
 * storage before returning. activate must run before any other method, because the rules and the
 * duplicate monitor are null until then. recalcActivityLogBySourceId routes a request to a rule by
 * source type, and it is called both when a log is created and when getResourcesBySource finds a
 * missing day.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.fulfillment.FulfillmemtEventRule;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.ComposedResourceDateId;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeeEventRule;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEventRule;
import dk.jalrolix.dispatch.visitprofile.VisitProfilePackageEventRule;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ActivityLogServiceImpl extends AbstractResourceService<ActivityLog> implements ActivityLogService {
	/**
	 * Property key of the switch that enables duplicate merging; it is read through the
	 * cleanupDuplicates monitor.
	 */
	protected static final String ACTIVITYLOGSERVICE_REMOVE_DUPLICATES = "activitylogservice.removeduplicates";
	private PropertySetValueMonitor<Boolean> cleanupDuplicates;
	private FulfillmemtEventRule fulfillmemtEvent;
	private VisitProfileEventRule visitProfileEvent;
	private VisitProfileEventRule visitProfilePackageEvent;
	private ActivityProfileRouteEventRule activityProfileRouteEventRule;
	private ActivityProfileEmployeeEventRule activityProfileEmployeeEventRule;

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		// A single entry, AbstractResource, so sources of any resource type are accepted.
		return Arrays.asList(AbstractResource.class);
	}

	public void activate(RotaCalendar routeCalendar, RouteService routeService, DayRouteService dayRouteService,
			Rota rota, EmployeeService employeeService, GeoDistanceService distanceService,
			ResourceProvider<Location> locationService, PropertyService propertyService,
			CustomerService customerService, ServiceAgreementService serviceAgreementService,
			ResourcesStorageInterface<ActivityLog> storage, Supplier<PersonalCalendar> personalCalendar) {
		super.activate(storage, propertyService);
		// Duplicate cleanup defaults to enabled when the property is absent.
		cleanupDuplicates = PropertySetValueMonitor.getBooleanValueMonitor(propertyService,
				"activitylogConfiguration", ACTIVITYLOGSERVICE_REMOVE_DUPLICATES, true);

		// Each rule receives this service, so the rules read and write activity logs through it.
		fulfillmemtEvent = new FulfillmemtEventRule(propertyService, routeService, routeCalendar, rota,
				serviceAgreementService, this);

		// Shares the VisitProfileEventRule type with the package rule but is the employee variant;
		// recalcActivityLogBySourceId sends Customer recalculations to it.
		visitProfileEvent = new VisitProfileEmployeeEventRule(propertyService, routeService, customerService, dayRouteService,
				routeCalendar, rota, serviceAgreementService, this);

		visitProfilePackageEvent = new VisitProfilePackageEventRule(propertyService, routeService, customerService, dayRouteService,
				routeCalendar, rota, serviceAgreementService, this, personalCalendar);

		activityProfileRouteEventRule = new ActivityProfileRouteEventRule(propertyService, routeService,
				customerService, employeeService, dayRouteService, routeCalendar, rota, serviceAgreementService, this,
				distanceService, locationService);

		activityProfileEmployeeEventRule = new ActivityProfileEmployeeEventRule(propertyService, routeService,
				customerService, employeeService, dayRouteService, routeCalendar, rota, serviceAgreementService, this,
				distanceService, locationService);

		addResourceEventRule(fulfillmemtEvent);
		addResourceEventRule(visitProfileEvent);
		addResourceEventRule(visitProfilePackageEvent);
		addResourceEventRule(activityProfileRouteEventRule);
		addResourceEventRule(activityProfileEmployeeEventRule);
	}

	@Override
	public void addResourceProperties(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate date,
			Map<String, String> propertyUpdateMap) {
		// Updates the existing log for that day, or creates one and asks the matching rule to
		// recalculate it.
		ActivityLog al = getActivityLogBySourceId(sourceType, sourceId, date);
		if (al != null) {
			// Class identity is compared; when the stored type differs, the encoded new type is
			// added to the caller's map, which this method mutates.
			if (al.getSourceType() != sourceType) {
				propertyUpdateMap.put("sourceType", ActivityLog.encodeSourceType(sourceType));
			}
			addResourceProperties(al.getId(), propertyUpdateMap,
					getVersionModifierFactory().getVersionModifier(al, Version.Users.service));
		} else {
			try {
				// A VersionException is only logged, so the caller sees no failure and no log
				// exists for that day.
				al = ActivityLogFactory.createActivityLog(sourceId, date, sourceType, propertyUpdateMap);
				setResource(al, getVersionModifierFactory().getVersionModifier(al, Version.Users.service));
				// Recalculation is requested after the save; requests for Customer and
				// ServiceAgreement sources ignore the date.
				recalcActivityLogBySourceId(sourceType, sourceId, date);
			} catch (VersionException e) {
				log.log(Level.SEVERE, "Could not create new activity log", e);
			}
		}

	}

	@Override
	public ActivityLog getResourceUpdateInstance(ActivityLog model, Map<String, String> properties, Version v) {
		return ActivityLogFactory.createActivityLog(model, properties, v);
	}

	@Override
	public List<ActivityLog> getResourcesBySource(Class<? extends AbstractResource> sourceType, String id,
			LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		// The branch argument is ignored: both reads use trunk, and deleted versions are dropped.
		List<ActivityLog> list = ResourceUtil.pruneDeleted(
				super.getResourcesBySource(sourceType, id, from, to, ResourceBranchFilter.trunk));
		// With no end date the list is returned as read, with no duplicate cleanup and no gap
		// filling.
		if (to == null) {
			return list;
		}
		// After a cleanup, storage is read again so that merged and deleted logs are reflected.
		if (cleanupDuplicates(list)) {
			list = ResourceUtil
					.pruneDeleted(storage.getResourcesBySource(sourceType, id, from, to, ResourceBranchFilter.trunk));
		}
		// TreeMap orders the result by date; when two logs share a date, the later one in the list
		// replaces the earlier one and a failure is logged.
		Map<LocalDate, ActivityLog> byDate = new TreeMap<>();
		for (ActivityLog al : list) {
			ActivityLog duplicate = byDate.put(al.getDate(), al);
			if (duplicate != null) {
				log.severe("getResourcesBySource could not clean up duplicate ActivityLogs for sourceId="
						+ al.getSourceId() + " date=" + ComposedResourceDateId.getComposedIdDateString(al.getDate()));
			}
		}
		/*
		 * Adjust end date the avoid generating activity-logs for future dates for
		 * service-agreements with no end-date
		 */
		LocalDate end = to.isAfter(LocalDate.now().plusYears(1)) ? LocalDate.now().plusYears(1) : to;

		// Walks each day from from to end, both included; for example, with to three years ahead,
		// end is capped at today plus one year, so later days are never requested. A missing day
		// only triggers a recalculation request, so the returned list holds just the logs found
		// before it.
		for (LocalDate start = from; !start.isAfter(end); start = start.plusDays(1)) {
			if (!byDate.containsKey(start)) {
				recalcActivityLogBySourceId(sourceType, id, start);

			} else { // already have activitylog
				// Existing service-agreement logs have their calculation checked by the
				// fulfillment rule; logs of other types are left as found.
				if (Objects.equals(sourceType, ServiceAgreement.class)) {
					fulfillmemtEvent.checkServiceAgreementCalculation(byDate.get(start));
				}
			}
		}
		return new LinkedList<>(byDate.values());
	}

	@Override
	public ActivityLog getActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String sourceId,
			LocalDate currentDay) {
		// Reads storage for the single day currentDay, with deleted versions dropped.
		List<ActivityLog> logs = ResourceUtil.pruneDeleted(
				storage.getResourcesBySource(sourceType, sourceId, currentDay, currentDay, ResourceBranchFilter.trunk));
		if (logs.size() > 1) {
			cleanupDuplicates(logs);
			// The re-read passes AbstractResource.class instead of the requested sourceType.
			logs = ResourceUtil.pruneDeleted(storage.getResourcesBySource(AbstractResource.class, sourceId, currentDay,
					currentDay, ResourceBranchFilter.trunk));
			if (logs.size() > 1)
				log.severe("getActivityLogBySourceId could not clean up duplicate ActivityLogs for sourceId="
						+ sourceId + " date=" + DateFormatter.formatDateOnly(currentDay));
		}
		// If duplicates remain, the first element is still returned; null means there is no live
		// log for that day.
		if (!logs.isEmpty()) {
			ActivityLog al = logs.get(0);
			return al;
		}
		return null;
	}

	protected boolean cleanupDuplicates(List<ActivityLog> logs) {
		// Returns false without touching storage when the setting is off, so callers skip their
		// re-read.
		if (!cleanupDuplicates.getValue()) {
			return false;
		}
		boolean anyChanges = false;
		try {
			// Deleted versions are excluded, then logs are grouped by the composed key of sourceId
			// and date, so logs of different days or sources are never merged.
			Map<String, List<ActivityLog>> groupedByIdAndDate = logs.stream()
					.filter(r -> !r.getVersion().isDeleted())
					.collect(Collectors.groupingBy(r -> ComposedResourceDateId.getComposedId(r.getSourceId(), r.getDate()),
							Collectors.toList()));
			for (List<ActivityLog> list : groupedByIdAndDate.values()) {
				if (list.size() > 1) {
					// sort by version number (oldest to newest)
					List<ActivityLog> sorted = list.stream().sorted(Comparator.comparing(ActivityLog::getVersion))
							.collect(Collectors.toList());
					// remove highest version number
					ActivityLog newest = sorted.remove(sorted.size() - 1);

					log.warning("Removing duplicate ActivityLogs for sourceId=" + newest.getSourceId() + " date="
							+ ComposedResourceDateId.getComposedIdDateString(newest.getDate()) + " newest="
							+ newest.getId() + " duplicates=" + ResourceUtil.getIdsString(sorted));

					// Add properties from older duplicates before deleting them
					Map<String, String> propertyUpdateMap = new HashMap<>();
					// Older properties are applied oldest first, so among them the newer value
					// wins; keys the newest log already has are then removed so its own values are
					// kept. For example, v1 {a=1,b=2}, v2 {b=3} and newest {a=9} give the update
					// {b=3}.
					sorted.stream().map(ActivityLog::getProperties).forEach(propertyUpdateMap::putAll);
					newest.getProperties().keySet().forEach(propertyUpdateMap::remove);
					addResourceProperties(newest.getId(), propertyUpdateMap,
							getVersionModifierFactory().getVersionModifier(newest, Version.Users.service));

					// Delete older duplicates
					sorted.forEach(ac -> deleteResource(ac.getId(),
							getVersionModifierFactory().getVersionModifier(ac, Version.Users.service)));
					// Set only after the merge and the deletes have been issued; if either throws,
					// control goes to the catch instead.
					anyChanges = true;
				}
			}
			return anyChanges;
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Could not clean up duplicate ActivityLogs", ex);
		}
		// A failure returns true so that callers re-read storage rather than rely on the list they
		// passed in.
		return true;
	}

	@Override
	public void recalcActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String id, LocalDate date) {
		// Dispatches by exact class; ServiceAgreement and Customer requests carry no date, and a
		// source of any other type is not recalculated.
		if (Objects.equals(sourceType, ServiceAgreement.class)) {
			fulfillmemtEvent.requestServiceAgreementRecalculation(id);
		} else if (Objects.equals(sourceType, Employee.class)) {
			activityProfileEmployeeEventRule.requestEmployeeActivityProfileRecalculation(id, date);
		} else if (Objects.equals(sourceType, Customer.class)) {
			visitProfileEvent.requestVisitProfileRecalculation(id);
		} else if (Objects.equals(sourceType, Route.class)) {
			activityProfileRouteEventRule.requestRouteActivityProfileRecalculation(id, date);

		}

	}
}
