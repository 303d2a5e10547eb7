/*
 * Gives the planning tests transport minutes and meters from the straight-line distance between
 * two positions, with no routing server and no parking time. Time is the degree distance times
 * 100, rounded. Distance is built from that rounded time, so the two always stay in step.
 */
package dk.jalrolix.dispatch.planning;

import java.lang.reflect.Proxy;
import java.util.Map;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

/**
 * Transport minutes and meters from straight-line distance (a hundredth of a degree is a minute
 * and 1110 meters), without parking, so the planning tests need no routing server.
 */
public class StraightLineTransport extends TransportUtil {

	public StraightLineTransport() {
		// No routing server is passed, and the property service is a dynamic proxy that answers
		// null to every call, so no real settings reach the superclass.
		super(null, (PropertyService) Proxy.newProxyInstance(StraightLineTransport.class.getClassLoader(),
				new Class<?>[] { PropertyService.class }, (p, m, a) -> null));
	}

	@Override
	public int getTransportTime(GeoLocation from, GeoLocation to) {
		WGS84Position f = from.getPosition();
		WGS84Position t = to.getPosition();
		// The latitude and longitude differences are taken as plane coordinates, so from (56.00,
		// 10.00) to (56.10, 10.20) the result is hypot(0.10, 0.20) ≈ 0.2236, times 100, rounded to
		// 22 minutes.
		return (int) Math.round(Math.hypot(f.getLatitude() - t.getLatitude(), f.getLongitude() - t.getLongitude()) * 100);
	}

	@Override
	public double getTransportDistance(GeoLocation from, GeoLocation to) {
		// The distance uses the already rounded minutes, so 10 minutes always gives 11100 meters
		// whatever the fraction was.
		return getTransportTime(from, to) * 1110d;
	}

	@Override
	public boolean hasParkingTime(GeoLocation from, GeoLocation to) {
		return false;
	}

	/**
	 * Uses the id as both the id and the name, with no attributes and the null version.
	 */
	public static GeoLocation location(String id, double latitude, double longitude) {
		return new GeoLocationImpl(id, id, new WGS84Position(latitude, longitude, 0), Map.of(), Version.getNullVersion());
	}
}
