/*
 * Helpers for a violation's property map and for testing whether a resource has violations of
 * chosen subtypes.
 */
package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public class ViolationUtil {
	
	/**
	 * Key under which setState stores the state's enum name.
	 */
	private final static String VIOLATION_STATE_PROPERTY_ID = "state";
	
	public static void setState(Map<String,String> prop, ViolationState state) {
		prop.put(VIOLATION_STATE_PROPERTY_ID, state.name());
	}

	/**
	 * Returns true if any supplied violation that is not marked deleted has a state accepted by
	 * includeState and a subtype in the given set. An empty list gives false.
	 */
	public static <V extends AbstractResource> boolean hasViolations(V v,
			Function<V, List<Violation>> violationProvider,
			Set<SubType> violations,
			Predicate<ViolationState> includeState) {
		boolean violationsAccepted = violationProvider.apply(v).stream()
		.filter(vi -> !vi.getVersion().isDeleted())
		.filter(vi -> includeState.test(vi.getState()))
		.anyMatch(vi-> violations.contains(vi.getSubType()));
		return violationsAccepted;
	}
}
