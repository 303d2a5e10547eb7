/*
 * Customer with only an id, a name and one location, no properties and the null version. It is
 * never active or suspended, reports the Internal type and has no source id for any type.
 */
package dk.jalrolix.dispatch.customer;

import dk.jalrolix.dispatch.admin.impl.AbstractPerson;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.TreeMap;

public class UnknownCustomer extends AbstractPerson implements Customer {

	public UnknownCustomer(String id, String fullName, GeoLocation location) {
		// A null location still gives a one-element list holding null.
		super(id, fullName, Arrays.asList(location), new TreeMap<>(), Version.getNullVersion());
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isActiveOn(LocalDate date) {
		return false;
	}

	@Override
	public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
		return false;
	}

	@Override
	public Type getType() {
		return Type.Internal;
	}

	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		return null;
	}
	
}
