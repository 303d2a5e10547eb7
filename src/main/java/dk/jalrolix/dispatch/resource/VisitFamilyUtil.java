package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Utility class for getting children and/or parent from a visit
 * all standard logic of building families of visits

 * @param <R> the resource type of the visit
 */
public abstract class VisitFamilyUtil<R extends TimedResource>
extends ResourceFamilyUtil<R> {

	/**
	 * Both functions go unchanged to ResourceFamilyUtil. Subclasses add only the visit-specific
	 * duration and lock queries.
	 */
	public VisitFamilyUtil(
		BiFunction<String, ResourceBranchFilter, R> getResource,
		Function<R, Collection<R>> searchCandidates
	) {
		super(getResource,searchCandidates);
	}
	
	/**
	 * Gets the duration of a visit
	 * 
	 * @param visit The visit
	 * @return The duration
	 */
	public abstract int getDuration(R visit);
	
	/**
	 * Checks if a visit is locked
	 * 
	 * @param visit The visit
	 * @return <code>true</code> if the visit is locked, otherwise <code>false</code>
	 */
	public abstract boolean isLocked(R visit);
	
	/**
	 * Gets the locks the visit is bound to
	 * @param visit the visit
	 * @return List of locks
	 */
	public abstract List<Locked> getLocks(R visit);
	
}
