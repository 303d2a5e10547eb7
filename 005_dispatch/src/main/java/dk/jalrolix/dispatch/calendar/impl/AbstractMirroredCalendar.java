/*
 * Gives mirrored route calendars a base that stores only an identifier. Most RouteCalendar
 * operations are answered by throwing a RuntimeException whose message is the shared prefix
 * followed by the calendar id. A subclass overrides the operations it supports, and anything it
 * leaves alone fails when called instead of returning an empty result. The exceptions to this are
 * getId, which returns the constructor argument, and getTenantId, which returns null.
 * deleteResourceHistory does nothing, and the Map-based getResourcesBySource without a branch
 * forwards to the trunk branch.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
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
import java.util.stream.Stream;

public abstract class AbstractMirroredCalendar
        implements RouteCalendar {

    /**
     * Prefix for every unsupported-operation message. The calendar id is appended so the exception
     * text names the calendar that refused the call.
     */
    private static final String NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR = "Not Implemented in MirroredCalendar ";

    @Override
    public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter(
            String property) {
        // Throws before anything is registered, so no property filter can be attached to a
        // mirrored calendar unless a subclass overrides this.
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void addPreUpdateRule(PreResourceUpdateRule<ServiceVisit> updateRule) {
        // Pre-update rules are rejected rather than dropped, so a caller relying on a rule learns
        // at registration time that it will never run.
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public Stream<ServiceVisit> getResourcesAsStream(ResourceFilter... filters) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }
    /**
     * Set once by the constructor and read by getId and by every exception message. A null id
     * makes those messages end in "null".
     */
    private String id;

    public AbstractMirroredCalendar(String id) {
        this.id = id;
    }

    @Override
    public String getTenantId() {
        // A mirrored calendar carries no tenant by default, so callers get null here rather than
        // an exception.
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ResourceEventStream<ServiceVisit> resourceUpdated() {
        // There is no event stream by default, so subscribing to updates on a mirrored calendar
        // fails unless a subclass supplies one.
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void addResourceProperties(
            String visitId,
            Map<String, String> propertyUpdate,
            VersionModifier modifier) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * The incremental read by version, limit and property filter is unsupported in the same way as
     * the plain resource lists below.
     */
    @Override
    public List<ServiceVisit> getResources(
            Date sinceVersion,
            int limit,
            ResourceFilter.PropertyResourceFilter propertyFilter) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public Version getCurrentVersion() {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            String sourceId) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            String sourceId,
            ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * Single-resource lookups throw with or without a branch filter, so an unknown and a known id
     * behave the same here.
     */
    @Override
    public ServiceVisit getResource(String id) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public ServiceVisit getResource(String id, ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResources() {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResources(Date sinceVersion) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<String> getResourceIds() {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * setResource, setResources, deleteResource and pullResource all throw by default, so the base
     * accepts no writes at all.
     */
    @Override
    public void setResource(ServiceVisit r, VersionModifier vm) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void setResources(List<ResourceUpdate<ServiceVisit>> r) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void deleteResource(String id, VersionModifier vm) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public void pullResource(String id, VersionModifier vm) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * Unlike its neighbours, this returns without doing anything, so deleting history for any id
     * on a mirrored calendar succeeds with no effect.
     */
    @Override
    public void deleteResourceHistory(String id) {
    }

    @Override
    public List<ServiceVisit> getResourceHistory(String id) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            LocalDate from,
            LocalDate to) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            String sourceId,
            LocalDate from,
            LocalDate to) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * Fills in ResourceBranchFilter.trunk and forwards to the branch overload below. Both are
     * final, so that overload's exception is the result of this call on any subclass.
     */
    @Override
    public final List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions,
            LocalDate from,
            LocalDate to) {
        return getResourcesBySource(sourceType, resourceVersions, from, to, ResourceBranchFilter.trunk);
    }

    /**
     * Date-range reads throw on both the trunk-only and the branch variant.
     */
    @Override
    public List<ServiceVisit> getResourcesByDate(LocalDate from, LocalDate to) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            LocalDate from,
            LocalDate to,
            ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            String sourceId,
            LocalDate from,
            LocalDate to,
            ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * Declared final like its trunk-only counterpart, so every Map-based source lookup on any
     * subclass ends in this exception.
     */
    @Override
    public final List<ServiceVisit> getResourcesBySource(
            Class<? extends AbstractResource> sourceType,
            Map<String, Long> resourceVersions,
            LocalDate from,
            LocalDate to,
            ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public List<ServiceVisit> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter branch) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    /**
     * History clean-up by date throws, in contrast to deleteResourceHistory above, which returns
     * quietly.
     */
    @Override
    public void cleanupHistory(Date until) {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }

    @Override
    public VersionModifierFactory<ServiceVisit> getVersionModifierFactory() {
        throw new RuntimeException(
                NOT_IMPLEMENTED_IN_MIRRORED_CALENDAR + getId());
    }
}
