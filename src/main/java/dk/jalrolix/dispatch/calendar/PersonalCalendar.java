/*
 * Base for calendars whose ids are the default calendar id plus a "_personal" or "_shared" suffix.
 * It holds the id, the tenant id and an update event stream. Every resource and version operation
 * of RouteCalendar throws RuntimeException naming the calendar id, unless a subclass overrides it.
 * The final overloads without a branch filter delegate with ResourceBranchFilter.trunk, so they
 * work exactly when the filtered variant is overridden.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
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

public abstract class PersonalCalendar implements RouteCalendar {

	/**
	 * Prefix of the exception message; getId() is appended so the failing calendar can be
	 * identified.
	 */
	private static final String NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR = "Not Implemented in PersonalCalendar ";

	/**
	 * Neither suffix ends with the other, so an id matches at most one of isPersonalCalendarId and
	 * isSharedCalendarId.
	 */
	private static final String POSTFIX = "_personal";
	private static final String POSTFIX_SHARED = "_shared";

	/**
	 *
	 * @return the id of the personal calendar
	 */
	public static String getPersonalCalendarId() {
		// If the default calendar id were "main", this would give "main_personal", and
		// getSharedCalendarId would give "main_shared".
		return RouteCalendar.getDefaultCalendarId() + POSTFIX;
	}

	/**
	 *
	 * @return the id of the shared calendar
	 */
	public static String getSharedCalendarId() {
		return RouteCalendar.getDefaultCalendarId() + POSTFIX_SHARED;
	}

	/**
	 * Only the suffix is checked, so any id ending in "_personal" qualifies whatever its prefix.
	 */
	public static boolean isPersonalCalendarId( String calendarId ) {
		return calendarId.endsWith( POSTFIX );
	}

	public static boolean isSharedCalendarId( String calendarId ) {
		return calendarId.endsWith( POSTFIX_SHARED );
	}

	private String id;
	private String tenantId;
	/**
	 * Protected so subclasses can publish visit updates; resourceUpdated hands the same stream to
	 * listeners.
	 */
	protected final DefaultResourceEventStream<ServiceVisit> visitUpdated = new DefaultResourceEventStream<>( false );

	public PersonalCalendar( String id, String tenantId ) {
		this.id = id;
		this.tenantId = tenantId;
	}

	public void authenticate( Employee employee, String role, String pin ) {

	}

	@Override
	public ResourceFilter.PropertyResourceFilter registerPropertyResourceFilter( String propertyName ) {
		// Unsupported operations like this one throw on every call; a subclass must override each
		// one it needs.
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public Stream<ServiceVisit> getResourcesAsStream( ResourceFilter... filters ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void addPreUpdateRule( PreResourceUpdateRule<ServiceVisit> rule ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ResourceEventStream<ServiceVisit> resourceUpdated() {
		return visitUpdated;
	}

	@Override
	public void cleanupHistory( Date lastPrivatizedVersionTime ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	public DayRoute getDayRoute( String routeId, Date date, boolean forceResolve, int confidenceThreshold ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void addResourceProperties( String resourceId, Map<String, String> properties, VersionModifier vm ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<ServiceVisit> getResources( Date version, int limit, ResourceFilter.PropertyResourceFilter propertyFilter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public Version getCurrentVersion() {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public DayRoute getDayRoute( String routeId, LocalDate date, ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	/**
	 * This final overload and the other final ones pin the branch to trunk; behaviour changes only
	 * by overriding the filtered overload.
	 */
	@Override
	public final List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, String sourceId ) {
		return getResourcesBySource( sourceResourceType, sourceId, ResourceBranchFilter.trunk );
	}

	@Override
	public List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, String sourceId, ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	/**
	 * Reads from trunk through getResource(String, ResourceBranchFilter), which throws here unless
	 * overridden.
	 */
	@Override
	public final ServiceVisit getResource( String resourceId ) {
		return getResource( resourceId, ResourceBranchFilter.trunk );
	}

	@Override
	public List<ServiceVisit> getResources() {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<ServiceVisit> getResources( Date since ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<String> getResourceIds() {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void setResource( ServiceVisit r, VersionModifier vm ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void setResources( List<ResourceUpdate<ServiceVisit>> resources ) {
		// Unlike the other unsupported operations, this message does not include the calendar id.
		throw new RuntimeException( "Not implemented" );
	}

	@Override
	public void deleteResource( String resourceId, VersionModifier vm ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void setResourceProperty( String id, String propertyName, String property, VersionModifier vm ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<ServiceVisit> getResourceHistory( String id ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public final List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, LocalDate from, LocalDate to ) {
		return getResourcesBySource( sourceResourceType, from, to, ResourceBranchFilter.trunk );
	}

	@Override
	public final List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, String sourceId, LocalDate from,
			LocalDate to ) {
		return getResourcesBySource( sourceResourceType, sourceId, from, to, ResourceBranchFilter.trunk );
	}

	@Override
	public final List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType,
			Map<String, Long> sourceResourceWithMinVersion, LocalDate from, LocalDate to ) {
		return getResourcesBySource( sourceResourceType, sourceResourceWithMinVersion, from, to, ResourceBranchFilter.trunk );
	}

	@Override
	public final List<ServiceVisit> getResourcesByDate( LocalDate from, LocalDate to ) {
		return getResourcesByDate( from, to, ResourceBranchFilter.trunk );
	}

	@Override
	public List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, LocalDate from, LocalDate to,
			ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<ServiceVisit> getResourcesBySource( Class<? extends AbstractResource> sourceResourceType, Map<String, Long> sourceResourceWithMinVersion,
			LocalDate from, LocalDate to, ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public List<ServiceVisit> getResourcesByDate( LocalDate from, LocalDate to, ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public ServiceVisit getResource( String resourceId, ResourceBranchFilter filter ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void pullResource( String resourceId, VersionModifier vm ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public ServiceVisit getServiceVisitFromRota( RotaVisit rotaVisit, LocalDate date ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public void deleteResourceHistory( String id ) {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

	@Override
	public boolean includeInInitialRequest( ServiceVisit r ) {
		// Every visit is accepted for initial requests, and includeInBySourceRequest likewise
		// accepts every visit.
		return true;
	}

	@Override
	public boolean includeInBySourceRequest( ServiceVisit r ) {
		return true;
	}

	@Override
	public VersionModifierFactory<ServiceVisit> getVersionModifierFactory() {
		throw new RuntimeException( NOT_IMPLEMENTED_IN_PERSONAL_CALENDAR + getId() );
	}

}
