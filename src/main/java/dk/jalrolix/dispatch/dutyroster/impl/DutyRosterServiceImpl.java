/*
 * Presents employee duty days as a typed view over a generic activity-log service. Every read
 * fetches ActivityLog rows from activityLogService and rebuilds them as DutyDay objects. Every
 * write turns the DutyDay back into an ActivityLog stamped with the Employee source type before
 * handing it on. Queries that can return rows of any source type filter the results to Employee,
 * while source-keyed queries reject a non-Employee type up front and then convert without
 * filtering. activate must run before any other call, and the only other state is a lazily built,
 * shared event stream.
 */
package dk.jalrolix.dispatch.dutyroster.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayFactory;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.MappedResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A decorator over {@link ActivityLogService} that exposes {@link DutyDay}
 * resources as {@link Employee}-sourced activity-log entries. All reads and
 * writes go through {@link #activityLogService}; DutyDay/ActivityLog conversion
 * is centralised in the private helpers below, and DutyRoster-specific source
 * checks are carried by {@link #fromEmployeeActivityLog(ActivityLog)} /
 * {@link #toEmployeeDutyRosters(List)} / {@link #requireEmployee(Class)}.
 */
public class DutyRosterServiceImpl implements DutyRosterService {

    /**
     * Set only by activate; every delegating method dereferences it, so it must be set before
     * anything else is called.
     */
    private ActivityLogService activityLogService;

    /**
     * Created on the first resourceUpdated call and reused afterwards, so all subscribers share
     * one mapped stream over the delegate's events.
     */
    private ResourceEventStream<DutyDay> mappedResourceEventStream;

    /**
     * Calling this again replaces the delegate, but an event stream already built from the
     * previous delegate is kept.
     */
    public void activate(PropertyService propertyService, ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    // ---- ActivityLog <-> DutyDay conversion ----

    private ActivityLog toActivityLog(DutyDay r) {
        // The source type is always written as Employee and the source id is read with
        // Employee.class as its key, so a DutyDay converted here always yields an Employee-sourced
        // log.
        return ActivityLogFactory.createActivityLog(r.getId(),
                r.getSourceId(Employee.class),
                r.getDate(),
                Employee.class,
                r.getProperties(),
                r.getVersion());
    }

    private DutyDay fromActivityLog(ActivityLog al) {
        // A null log yields a null DutyDay. The log's source type is not passed to the factory, so
        // callers that need the Employee restriction must check it before converting.
        return al != null ? DutyDayFactory.createDutyDay(al.getId(), al.getSourceId(), al.getDate(),
                al.getProperties(), al.getVersion()) : null;
    }

    /** Single-log conversion guarded by DutyRoster contract: only Employee-sourced logs. */
    private DutyDay fromEmployeeActivityLog(ActivityLog al) {
        // The null check must come first because isEmployeeSourced dereferences its argument; a
        // log of another source type is reported as absent (null), not as an error.
        return al != null && isEmployeeSourced(al) ? fromActivityLog(al) : null;
    }

    // ---- Source guards ----

    /** DutyRoster only manages Employee-sourced resources; fail loudly otherwise. */
    private static void requireEmployee(Class<? extends AbstractResource> sourceType) {
        // Using equals on Employee.class means a null sourceType also ends in this exception, and
        // subclasses of Employee are rejected too, because equality is tested, not assignability.
        if (!Employee.class.equals(sourceType)) {
            throw new IllegalArgumentException(
                    "DutyRosterService supports only Employee-sourced resources, but got sourceType=" +
                            (sourceType != null ? sourceType.getSimpleName() : "null"));
        }
    }

    // ---- List conversion ----

    /** Converts a list already filtered to a single source type (e.g. Employee). */
    private List<DutyDay> toDutyRosters(List<ActivityLog> logs) {
        // No source check happens here; the getResourcesBySource methods make the list
        // Employee-only by calling requireEmployee before querying. A null list maps to null, not
        // to an empty list.
        return logs != null ? logs.stream()
                .map(this::fromActivityLog)
                .collect(Collectors.toList()) : null;
    }

    /** Converts a multi-source list, silently dropping rows whose source type is not Employee. */
    private List<DutyDay> toEmployeeDutyRosters(List<ActivityLog> logs) {
        // For example, delegate rows sourced Employee, another type, Employee yield a two-element
        // list in the original order; a null list stays null.
        return logs != null ? logs.stream()
                .filter(DutyRosterServiceImpl::isEmployeeSourced)
                .map(this::fromActivityLog)
                .collect(Collectors.toList()) : null;
    }

    /**
     * Exact class match on the log's source type; the argument must be non-null.
     */
    private static boolean isEmployeeSourced(ActivityLog al) {
        return Employee.class.equals(al.getSourceType());
    }

    // ---- DutyRosterService API ----

    @Override
    public DutyDay getDutyDay(String employeeId, LocalDate date) {
        // No source filter is needed because the lookup itself is keyed by Employee.class; a
        // missing log gives null.
        return fromActivityLog(activityLogService.getActivityLogBySourceId(Employee.class, employeeId, date));
    }

    @Override
    public String getTenantId() {
        return activityLogService.getTenantId();
    }

    @Override
    public void setResource(DutyDay r, VersionModifier vm) {
        // The DutyDay is converted first, so the stored row's source type becomes Employee.
        activityLogService.setResource(toActivityLog(r), vm);
    }

    @Override
    public void setResources(List<ResourceUpdate<DutyDay>> resources) {
        // Each update is rebuilt for the ActivityLog type with its id and version modifier, and
        // the list order is kept for the delegate.
        List<ResourceUpdate<ActivityLog>> converted = resources.stream()
                .<ResourceUpdate<ActivityLog>>map(u -> {
                    switch (u.getType()) {
                        case Property:
                            // Property and Delete updates carry only an id, a property map and a
                            // version modifier, so they pass through without touching any DutyDay.
                            return ResourceUpdate.getResourcePropertyUpdate(u.getId(),
                                    u.getPropertyUpdateMap(),
                                    u.getVersionModifier());
                        case Delete:
                            return ResourceUpdate.getResourceDeletion(u.getId(),
                                    u.getPropertyUpdateMap(),
                                    u.getVersionModifier());
                        // Any other update type is treated as a full-resource update and needs a
                        // non-null resource, which is converted so its source type is Employee.
                        default:
                            return ResourceUpdate.getResourceUpdate(toActivityLog(u.getResource()),
                                    u.getVersionModifier());
                    }
                })
                .collect(Collectors.toList());
        activityLogService.setResources(converted);
    }

    /**
     * These calls forward ids unchanged with no Employee check, so they act on whatever
     * activity-log row has that id.
     */
    @Override public void deleteResource(String id, VersionModifier vm) { activityLogService.deleteResource(id, vm); }
    @Override public void pullResource(String id, VersionModifier vm) { activityLogService.pullResource(id, vm); }
    @Override public void setResourceProperty(String id, String propertyId, String value, VersionModifier vm) { activityLogService.setResourceProperty(id, propertyId, value, vm); }
    @Override public void addResourceProperties(String id, Map<String, String> properties, VersionModifier vm) { activityLogService.addResourceProperties(id, properties, vm); }
    @Override public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String property) { return activityLogService.registerPropertyResourceFilter(property); }
    /**
     * Always throws and stores nothing; rules must be registered on the activity-log service,
     * where they see ActivityLog objects.
     */
    @Override public void addPreUpdateRule(PreResourceUpdateRule<DutyDay> updateRule) {
        throw new UnsupportedOperationException(
                "DutyRosterService does not support pre-update rules; register them on ActivityLogService");
    }
    @Override public void cleanupHistory(Date until) { activityLogService.cleanupHistory(until); }
    @Override public void deleteResourceHistory(String id) { activityLogService.deleteResourceHistory(id); }
    @Override public Version getCurrentVersion() { return activityLogService.getCurrentVersion(); }

    @Override
    public Stream<DutyDay> getResourcesAsStream(ResourceFilter... filters) {
        // The delegate applies the filters across all source types, and the Employee check runs
        // afterwards, so rows of other types are dropped before conversion.
        return activityLogService.getResourcesAsStream(filters)
                .filter(DutyRosterServiceImpl::isEmployeeSourced)
                .map(this::fromActivityLog);
    }

    @Override
    public synchronized ResourceEventStream<DutyDay> resourceUpdated() {
        // synchronized makes the null check and the assignment atomic, so concurrent first calls
        // still create exactly one stream.
        if (mappedResourceEventStream == null) {
            // Wraps the delegate's event stream with the same conversion and Employee check that
            // the read methods use.
            mappedResourceEventStream = new MappedResourceEventStream<>(
                    activityLogService.resourceUpdated(),
                    this::fromActivityLog,
                    DutyRosterServiceImpl::isEmployeeSourced);
        }
        return mappedResourceEventStream;
    }

    @Override
    public DutyDay getResource(String id, ResourceBranchFilter branch) {
        // A log that exists but is not Employee-sourced comes back as null, the same as an unknown
        // id.
        return fromEmployeeActivityLog(activityLogService.getResource(id, branch));
    }

    @Override
    public DutyDay getResource(String id) {
        return fromEmployeeActivityLog(activityLogService.getResource(id));
    }

    @Override
    public List<DutyDay> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter propertyFilter) {
        // limit is applied by the delegate before the Employee filter, so the result can hold
        // fewer than limit rows even when more Employee rows exist.
        return toEmployeeDutyRosters(activityLogService.getResources(sinceVersion, limit, propertyFilter));
    }

    @Override
    public List<String> getResourceIds() {
        // Not mappable: ActivityLogService.getResourceIds() spans employee, route, and customer logs.
        throw new UnsupportedOperationException(
                "DutyRosterService does not support getResourceIds() because the backing " +
                "ActivityLogService mixes employee/route/customer rows; use getResourcesBySource(Employee.class, ...) instead");
    }

    @Override
    public List<DutyDay> getResourceHistory(String id) {
        // The history of a non-Employee id filters down to an empty list.
        return toEmployeeDutyRosters(activityLogService.getResourceHistory(id));
    }

    @Override
    public VersionModifierFactory<DutyDay> getVersionModifierFactory() {
        // ActivityLog version modifiers also apply to DutyDay rows.
        @SuppressWarnings({"unchecked", "rawtypes"})
        VersionModifierFactory<DutyDay> factory =
                (VersionModifierFactory<DutyDay>) (VersionModifierFactory) activityLogService.getVersionModifierFactory();
        // The intermediate raw cast lets the conversion between the two parameterizations compile;
        // erasure means nothing is checked at runtime, and the delegate's factory instance is
        // returned as it is.
        return factory;
    }

    // ---- Source-based query methods ----

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId) {
        // The check runs before the query, so a wrong type never reaches the delegate; the results
        // then hold only Employee rows and are converted without filtering.
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceId));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branch) {
        // Same guard-then-convert order as the overload above, with the branch passed through.
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceId, branch));
    }

    /**
     * List.of returns an immutable single-element list.
     */
    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        // DutyRoster is employee-based; the only supported source type is Employee.
        return List.of(Employee.class);
    }

    @Override
    public boolean includeInBySourceRequest(DutyDay r) {
        // The row is converted first, so the delegate judges it as an Employee-sourced log.
        return activityLogService.includeInBySourceRequest(toActivityLog(r));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to) {
        // Guarded like the other source queries; the date range is passed to the delegate
        // unchanged.
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, from, to));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to) {
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceId, from, to));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, Map<String, Long> sourceIdsAndSince, LocalDate from, LocalDate to) {
        // The map of source ids to Long values is passed to the delegate untouched after the type
        // check.
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceIdsAndSince, from, to));
    }

    @Override
    public List<DutyDay> getResourcesByDate(LocalDate from, LocalDate to) {
        // Date-range queries span all source types, so the result is filtered down to Employee
        // rows.
        return toEmployeeDutyRosters(activityLogService.getResourcesByDate(from, to));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        // Same guard, then the unfiltered conversion used by every source-keyed overload.
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, from, to, branch));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceId, from, to, branch));
    }

    @Override
    public List<DutyDay> getResourcesBySource(Class<? extends AbstractResource> sourceType, Map<String, Long> sourceIdsAndSince, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        requireEmployee(sourceType);
        return toDutyRosters(activityLogService.getResourcesBySource(sourceType, sourceIdsAndSince, from, to, branch));
    }

    @Override
    public List<DutyDay> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        // Branch-scoped variant of the date query, filtered to Employee rows in the same way.
        return toEmployeeDutyRosters(activityLogService.getResourcesByDate(from, to, branch));
    }
}
