package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;

/**
 * Violations are looked up by the resource class and origin id they were raised on, within a date
 * range.
 */
public interface Violation extends ResourceByDate {
	Class<? extends AbstractResource> getType();
	String getOriginReferenceId();
	
	SubType getSubType();
	Severity getSeverity();
	ViolationState getState();
	LocalDate getFrom();
	LocalDate getTo();
	
	
	/**
	 * Retrieve a reflection of this Violation, but in another version
	 * @param version request version 
	 * @return same violation but as requested version
	 */
	Violation getVersioned(Version version);
}
