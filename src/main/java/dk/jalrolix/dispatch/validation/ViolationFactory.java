/*
 * Builds ViolationImpl instances, either from all fields or by copying an existing violation with
 * a new state.
 */
package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.validation.impl.ViolationImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class ViolationFactory {
	public static Violation createViolation(String id, SubType subtype, Severity severity,
			ViolationState state, String refId, LocalDate from, LocalDate to, Map<String,String> properties, Version version) {
		return new ViolationImpl(id, subtype,severity,state,refId,from,to,properties,version);
		
	}

	/**
	 * Copies every field except state and version. The copy always gets the null version, not v's
	 * version.
	 */
	public static Violation changeState(Violation v, ViolationState state) {
		return new ViolationImpl(v.getId(), v.getSubType(), v.getSeverity(), state, v.getOriginReferenceId(), v.getFrom(), v.getTo(), v.getProperties(), Version.getNullVersion());
	}
}
