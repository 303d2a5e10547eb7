/*
 * Serves resources from an in-memory map built from a collection and answers id, source and date
 * queries by filtering that map. Branch filters, limits and request filters are ignored, and the
 * trunk overloads delegate to the branch versions. Two queries throw instead of answering: by
 * version date and by type over dates. The event stream takes its refresh handler flag from the
 * given service.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifierFactory;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractStaticResourceProvider<R extends AbstractResource> implements ResourceByDateProvider<R> {

	/**
	 * Message of the exception thrown by the queries this provider does not answer.
	 */
	protected static final String MOCK_VERSION_SHOULD_BE_EXTENDED = "mock version should be extended";

	/**
	 * The anonymous subclass takes its source types from the service.
	 */
	public static <R extends AbstractResource> AbstractStaticResourceProvider<R> getStaticResourceProvider(ResourceBySourceService<R> service, Collection<R> resources) {
		return new AbstractStaticResourceProvider<R>(service, resources) {
			@Override
			public List<Class<? extends AbstractResource>> getSourceTypes() {
				return service.getSourceTypes();
			}};
	}
	
	/**
	 * Keyed by resource id and replaced as a whole by setResources.
	 */
	Map<String, R> resourcesById = new HashMap<>();

	private final DefaultResourceEventStream<R> resourceEvents;

	public AbstractStaticResourceProvider(ResourceBySourceService<R> service, Collection<R> resources) {
		this.resourceEvents = new DefaultResourceEventStream<>(service.resourceUpdated().isRefreshHandlerEnabled());
		setResources(resources);
	}

	/**
	 * b wins only when a's version is before b's, so on equal versions the first one is kept.
	 */
	private static <R extends AbstractResource> R getNewest(R a, R b) {
		return a.getVersion().isBefore(b.getVersion()) ? b : a;
	}
	
	public void setResources(Collection<R> resources) {
		// Of several resources with the same id, only the one with the latest version stays.
		this.resourcesById = resources.stream().collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> getNewest(a, b)));
	}

	@Override
	public final R getResource(String id) {
		return getResource(id, ResourceBranchFilter.trunk);
	}

	@Override
	public R getResource(String id, ResourceBranchFilter branch) {
		// The branch is ignored, and an unknown id gives null.
		return resourcesById.get(id);
	}

	@Override
	public List<R> getResources() {
		return new LinkedList<>(resourcesById.values());
	}
	
	@Override
	public List<String> getResourceIds() {
		return ResourceUtil.getIds(getResources());
	}

	@Override
	public ResourceEventStream<R> resourceUpdated() {
		return resourceEvents;
	}

	@Override
	public List<R> getResources(Date sinceVersion) {
		throw new RuntimeException(MOCK_VERSION_SHOULD_BE_EXTENDED);
	}

	@Override
	public List<R> getResources(Date sinceVersion, int limit,ResourceFilter.PropertyResourceFilter propertyFilter) {
		// Ignores the date, limit and filter and returns every resource.
		return new LinkedList<>(resourcesById.values());
	}


	@Override
	public final List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, String sourceId ) {
		return getResourcesBySource(sourceType,sourceId,ResourceBranchFilter.trunk);
	}
	
	@Override
	public List<R> getResourcesBySource( Class<? extends AbstractResource> sourceType, String sourceId, ResourceBranchFilter branch ) {
		// External resources match on a fixed property, so sourceId must be non-null there; other
		// types keep ResourceBySource instances whose source id for that type equals sourceId,
		// with null matching null.
		if ( sourceType.equals( ExternalResource.class ) ) {
			return resourcesById.values().stream().filter(r -> sourceId.equals(r.getProperty("curaId"))).collect(Collectors.toList());
		}
		return resourcesById.values().stream().filter(ResourceBySource.class::isInstance).filter(r -> Objects.equals( ((ResourceBySource) r).getSourceId(sourceType), sourceId)).collect(Collectors.toList());
	}
	
	@Override
	public final List<R> getResourcesByDate(LocalDate from, LocalDate to) {
		return getResourcesByDate(from, to, ResourceBranchFilter.trunk);
	}
	
	@Override
	public final List<R> getResourcesBySource(Class<? extends AbstractResource> type, String id, LocalDate from, LocalDate to) {
		return getResourcesBySource(type, id, from, to, ResourceBranchFilter.trunk);
	}
	
	@Override
	public final List<R> getResourcesBySource( Class<? extends AbstractResource> sourceType, Map<String,Long> resourceVersions, LocalDate from, LocalDate to ) {
		return getResourcesBySource(sourceType, resourceVersions, from, to, ResourceBranchFilter.trunk);
	}
	@Override
	public final List<R> getResourcesBySource(Class<? extends AbstractResource> type, LocalDate from, LocalDate to) {
		return getResourcesBySource(type, from, to, ResourceBranchFilter.trunk);
	}

	@Override
	public List<R> getResourcesByDate(LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		// Keeps dated resources with from <= date <= to; both ends are inclusive, a null end means
		// open, and undated resources are dropped.
		return resourcesById.values().stream()
				.filter(ResourceByDate.class::isInstance)
				.map(ResourceByDate.class::cast)
				.filter(r -> from == null || !r.getDate().isBefore(from))
				.filter(r -> to == null || !r.getDate().isAfter(to))
				.map(r -> (R) r)
				.collect(Collectors.toList());
	}

	@Override
	public List<R> getResourcesBySource(Class<? extends AbstractResource> type, String id, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		// Applies the same inclusive date rule to the resources matched by source.
		return getResourcesBySource(type, id).stream()
				.filter(ResourceByDate.class::isInstance)
				.map(ResourceByDate.class::cast)
				.filter(r -> from == null || !r.getDate().isBefore(from))
				.filter(r -> to == null || !r.getDate().isAfter(to))
				.map(r -> (R) r)
				.collect(Collectors.toList());
	}
	/**
	 * Each entry maps a source id to a time in milliseconds. Only resources from that source
	 * modified strictly after that time are kept, and the results are concatenated. The trunk
	 * overload is called, so the branch has no effect.
	 */
	@Override
	public List<R> getResourcesBySource(Class<? extends AbstractResource> sourceType, Map<String, Long> resourceVersions, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		final List<R> all = new LinkedList<>();
		for (Map.Entry<String, Long> e : resourceVersions.entrySet()) {
			final List<R> resources = getResourcesBySource(sourceType, e.getKey(), from, to).stream()
					.filter(r -> new Date(e.getValue()).before(r.getVersion().getModified()))
					.collect(Collectors.toList());
			all.addAll(resources);
		}
		return all;
	}

	@Override
	public List<R> getResourcesBySource(Class<? extends AbstractResource> type, LocalDate from, LocalDate to, ResourceBranchFilter branch) {
		throw new RuntimeException(MOCK_VERSION_SHOULD_BE_EXTENDED);
	}
	
	@Override
	public List<R> getResourceHistory(String id) {
		// Returns a one-element list for a known id and an empty list otherwise, since only one
		// version per id is stored.
		return Optional.ofNullable(resourcesById.get(id)).map(Arrays::asList).orElse(Arrays.asList());
	}

	@Override
	public VersionModifierFactory<R> getVersionModifierFactory() {
		// Creates a new factory on every call.
		return new DefaultVersionModifierFactory<>("server");
	}

	@Override
	public Version getCurrentVersion() {
		// Returns the highest stored version, or the null version when the map is empty.
		return resourcesById.values().stream().map(AbstractResource::getVersion).max(Version::compareTo).orElse(Version.getNullVersion());
	}
	
	@Override
	public Stream<R> getResourcesAsStream(ResourceFilter... filters) {
		// Filters are ignored, and the stream runs over the live map values.
		return resourcesById.values().stream();
	}
	
	@Override
	public boolean includeInInitialRequest( R r ) {
		return true;
	}
	
	@Override
	public boolean includeInBySourceRequest( R r ) {
		return true;
	}

}
