/*
 * Holds a geo location: its id, the address the geocoder returned, an optional WGS84 position, a
 * property map and a version. The address as written is kept in the properties under
 * writtenAddress, and equals and hashCode go by the id plus the version.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Implementation of GeoLocation
 * 
 */
public class GeoLocationImpl extends AbstractAbstractResource implements GeoLocation {

	protected String geoAddress;
	protected WGS84Position position;

	public GeoLocationImpl(String id, String writtenAddress, String geoAddress, WGS84Position position, Version version) {
		// Starts with an empty TreeMap, so the written address becomes its only property.
		this(id, writtenAddress, geoAddress, position, new TreeMap<>(), version);
	}

	public GeoLocationImpl(String id, String writtenAddress, String geoAddress, WGS84Position position, Map<String,String> properties, Version version) {
		this(id, geoAddress, position, properties, version);
		// A writtenAddress already present in the passed properties wins over the argument.
		if(!this.properties.containsKey("writtenAddress"))
			this.properties.put("writtenAddress", writtenAddress);
	}

	public GeoLocationImpl(String id, String geoAddress, WGS84Position position, Map<String,String> properties, Version version) {
		super(id, properties, version);
		this.geoAddress = geoAddress;
		this.position = position;
	}

	@Override
	public boolean isGeoLocated() {
		return position != null;
	}

	@Override
	public boolean isAnywhere() {
		return false;
	}

	@Override
	public String getWrittenAddress() {
		String adr = properties.containsKey("writtenAddress") ? properties.get("writtenAddress") : geoAddress;
		// Falls back in order: the writtenAddress property, then the geocoded address, then a
		// pending encodingRequested address. A writtenAddress key with a null value also falls
		// through to encodingRequested, skipping geoAddress.
		return adr != null ? adr : properties.get("encodingRequested");
	}

	@Override
	public String getGeoLocatedAddress() {
		return geoAddress;
	}

	@Override
	public WGS84Position getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return id + ": " + getWrittenAddress() + (position != null ? " lat/lon = " + position.getLatitude() + "/" + position.getLongitude() : "");
	}

	@Override
	public int hashCode() {
		return 31 * id.hashCode() + version.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof GeoLocation))
			return false;
		GeoLocation other = (GeoLocation) obj;
		// Matches any GeoLocation implementation with the same id and version, consistent with
		// hashCode.
		return Objects.equals(id, other.getId()) && Objects.equals(version, other.getVersion());
	}

	@Override
	public boolean sameLocation(GeoLocation gl) {
		// Compares only geocoded addresses; two locations that both lack one count as the same.
		return Objects.equals(geoAddress, gl.getGeoLocatedAddress());
	}

}
