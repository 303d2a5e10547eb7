package dk.jalrolix.dispatch.resource.rule;

import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;

/**
 * Optional rule for changing the update to a resource before it is applied and hence before events are triggered for other rules.
 *
 * @param <R> the type of resource that the rule applies to
 */
public interface PreResourceUpdateRule<R extends AbstractResource> {

	/**
	 * Ignore the resource rule
	 * 
	 * @param id the id of the rule to ignore
	 * @param propertyUpdate the property map to apply the ignore to
	 */
	public static void ignoreRule(String id, Map<String, String> propertyUpdate) {
		// Adds the key "ignorePreRule.<id>" with a null value. ignoreRule(R) looks only for the
		// key's presence.
		propertyUpdate.put("ignorePreRule." + id, null);
	}

	/**
	 * Determines if the rule should be ignored.
	 * 
	 * @param r resource for which it is to be determined if the rule should be ignored.
	 * @return <code>true</code> if the rule should be ignored, otherwise <code>false</code>
	 */
	public default boolean ignoreRule(R r) {
		// getId() must match the id passed to the static ignoreRule for the marker to be found.
		return r.hasProperty("ignorePreRule." + getId());
	}

	/**
	 * Gets the id of the rule
	 * 
	 * @return the id of the rule
	 */
	public String getId();

	/**
	 * Determines if the rule is enabled
	 * 
	 * @return <code>true</code> is the rule is enabled, otherwise <code>false</code>
	 */
	public boolean enabled();

	/**
	 * Applies the rule, if the rule encounters an exception a trace should be written to the logger.
	 * 
	 * @param from source resource 
	 * @param to updated resource
	 * @return a map containing all resulting property changes of the change in source resource
	 */
	public default Map<String, String> apply(R from, R to) {
		return apply(from, to, null);
	}

	/**
	 * Applies the rule to an update made within a transaction; a rule implements this or {@link #apply(AbstractResource, AbstractResource)}.
	 *
	 * @param from source resource
	 * @param to updated resource
	 * @param transaction the transaction of the update
	 * @return a map containing all resulting property changes of the change in source resource
	 */
	public default Map<String, String> apply(R from, R to, ResourceTransaction<R> transaction) {
		return apply(from, to);
	}

}
