/*
 * Serves as the base for calendars that expose only part of the RouteCalendar contract. It fixes
 * the calendar id at construction and answers getId and getTenantId. Nearly every other operation
 * throws a RuntimeException that names the calendar id, so subclasses override only what they
 * support. The exceptions are deleteResourceHistory, which does nothing, and the two include
 * checks, which accept every visit. Both getResourcesBySource overloads that take resourceVersions
 * are final and end in the throwing version, so no subclass can support them.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionModifierFactory;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public abstract class AbstractMirroredCalendar implements RouteCalendar {

    @Override
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(String propertyName) {
        // The message is the shared prefix followed by the id, so a calendar created with id "x"
        // fails with "Not Implemented in MirroredCalendar x".
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void addPreUpdateRule(PreResourceUpdateRule<ServiceVisit> updateRule) {

        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public Stream<ServiceVisit> getResourcesAsStream(ResourceFilter... resourceFilter) {

        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }
    /**
     * Prefix for every not-implemented failure here. The id is appended so a log shows which
     * calendar refused the call.
     */
    private static final String NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR =  "Not Implemented in MirroredCalendar ";
    /**
     * Set only by the constructor and returned by getId. CalendarServiceImpl uses this id as the
     * registry key.
     */
    private String id;

    public AbstractMirroredCalendar(String name) {
        this.id = name;
    }
    @Override
    public String getTenantId() {
        // Returns no tenant for any subclass that does not override this.
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ResourceEventStream<ServiceVisit> resourceUpdated() {
        // A mirrored calendar offers no update stream, so a caller that subscribes to one fails
        // here unless a subclass overrides this.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void addResourceProperties(String resourceId, Map<String, String> propertyUpdate, VersionModifier modifier) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResources(Date sinceVersion, int limit, ResourceFilter.PropertyResourceFilter filter) {

        // Version-based queries are unsupported, so getCurrentVersion and both getResources
        // overloads that take a version also throw.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public Version getCurrentVersion() {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public DayRoute getDayRoute(String routeId, LocalDate localDate, ResourceBranchFilter resourceBranchFilter) {
        // Throws here; a subclass that can build day routes must override it.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter resourceBranchFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public ServiceVisit getResource(String id) {
        // Single-resource lookups throw whether or not a branch filter is given.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public ServiceVisit getResource(String id, ResourceBranchFilter resourceBranchFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResources() {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResources(Date sinceVersion) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<String> getResourceIds() {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void setResource(ServiceVisit r, VersionModifier vm) {
        // Every write, namely set, setResources, delete, pull and property updates, throws, so a
        // mirrored calendar is read-only unless a subclass overrides these.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void setResources(List<ResourceUpdate<ServiceVisit>> r) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void deleteResource(String id, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void pullResource(String resourceId, VersionModifier versionModifier) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void setResourceProperty(String id, String key, String value, VersionModifier vm) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * This is the one history operation that does not throw, unlike getResourceHistory and
     * cleanupHistory, so history deletion can be run over mirrored calendars without failing.
     */
    @Override
    public void deleteResourceHistory(String id) {
        // Do nothing.
    }

    @Override
    public List<ServiceVisit> getResourceHistory(String id) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public final List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions, LocalDate from, LocalDate to) {
        // Delegates with the trunk branch filter. Because that overload is final and throws, a
        // call here always throws, for example for a trunk request from date A to date B.
        return getResourcesBySource(sourceType, resourceVersions, from, to, ResourceBranchFilter.trunk);
    }

    @Override
    public List<ServiceVisit> getResourcesByDate(LocalDate from, LocalDate to) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, LocalDate from, LocalDate to, ResourceBranchFilter resourceBranchFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate from, LocalDate to, ResourceBranchFilter resourceBranchFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public final List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions, LocalDate from, LocalDate to,
            ResourceBranchFilter resourceBranchFilter) {
        // Declared final, so subclasses cannot replace the failure and this overload is never
        // supported.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter resourceBranchFilter) {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void cleanupHistory(Date until) {
        // History cleanup by date throws, unlike deleteResourceHistory.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public ServiceVisit getServiceVisitFromRota(RotaVisit rv, LocalDate date) {
        // Converting a rota visit is unsupported at this level.
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public VersionModifierFactory<ServiceVisit> getVersionModifierFactory() {
        throw new RuntimeException(NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public boolean includeInInitialRequest(ServiceVisit r) {
        // Returns true for any visit, including null, so these calendars never filter visits out
        // of initial requests.
        return true;
    }

    @Override
    public boolean includeInBySourceRequest(ServiceVisit r) {
        // Also returns true for any visit, so by-source requests are not filtered.
        return true;
    }
}
