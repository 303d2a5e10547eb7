/*
 * A location with only a written address. It passes no position to its parent and always reports
 * that it is not geolocated, so TransportUtil.getTransport gives legs touching it an unknown
 * distance instead of querying the distance service. The address-only constructors assign a random
 * UUID id and the null version.
 */
package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Map;
import java.util.UUID;

public final class UnknownGeoLocation extends GeoLocationImpl {
	
	public UnknownGeoLocation(final String address) {
		this(UUID.randomUUID().toString(), address, Version.getNullVersion());
	}
	
	public UnknownGeoLocation(final String address, Map<String, String> properties) {
		super(UUID.randomUUID().toString(), address, (String) null, (WGS84Position) null, properties, Version.getNullVersion());
	}
	
	public UnknownGeoLocation(final String id, final String address, final Map<String, String> properties, final Version version) {
		super(id, address, (String) null, (WGS84Position) null, properties, version);
	}

	public UnknownGeoLocation(final String id, final String address, final Version version) {
		super(id, address, (String) null, (WGS84Position) null, version);
	}

	@Override
	public boolean isGeoLocated() {
		return false;
	}

	@Override
	public String toString() {
		return id + ": " + this.getWrittenAddress() + " lat/lon = <unknown>";
	}
}
