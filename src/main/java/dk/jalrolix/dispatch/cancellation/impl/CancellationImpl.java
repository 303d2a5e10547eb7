/*
 * A concrete cancellation built on NamedResource. It derives both flags from its string properties
 * and defines equality over id, name, properties and version.
 */
package dk.jalrolix.dispatch.cancellation.impl;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class CancellationImpl extends NamedResource implements Cancellation {
    
	public CancellationImpl(String id, String name, Map<String, String> properties, Version version) {
		super(id, name, properties, version);
	}
	
	@Override
	public boolean isReplacement() {
		 // Any non-empty value counts as a replacement, whatever its text; only a missing or empty
		 // property gives false.
		 String v = getProperty(CancellationImpl.PROPERTY_REPLACEMENT);
		 return v != null && !v.isEmpty(); 
	}
	
	@Override
	public boolean includeTransport() {
		// parseBoolean returns true only for "true", ignoring case, so a missing (null) property
		// gives false.
		return Boolean.parseBoolean( getProperty(CancellationImpl.PROPERTY_INCLUDETRANSPORT) );
	}

	@Override
	public int hashCode() {
		// Hashes on id alone. Objects that are equal under equals share an id, so the two methods
		// stay consistent.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Cancellation)) {
			return false;
		}
		Cancellation q = (Cancellation) o;
	    return id.equals(q.getId()) &&
	            name.equals(q.getName()) &&
	            getProperties().equals(q.getProperties()) &&
	            version.equals(q.getVersion());
	}
	
}
