/*
 * Helpers for the per-mode Transport entries of a GeoDistance. Each entry is a JSON string stored
 * in the properties under the mode's name, and decode turns it back into a Transport. The status
 * helpers choose which modes need work: shouldUpdate picks approximate entries that are not yet
 * queued, and updateFailed picks entries stuck for over a day. The setTransportStatus methods
 * build copies that carry a new status.
 */
package dk.jalrolix.dispatch.location;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDistanceUtil {	
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in an int before widening to long.
	 */
	private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;	

	/**
	 * Null locations and UnknownGeoLocation instances cannot be measured; any other pair passes.
	 */
	public static boolean validLocations(GeoLocation gFrom, GeoLocation gTo) {
		if ((gFrom == null || gTo == null) || (gFrom instanceof UnknownGeoLocation || gTo instanceof UnknownGeoLocation) )
			return false;
		return true;
	}

	/**
	 * Tries one property key per TransportMode name and skips absent keys. The result key is the
	 * decoded "mode" field, not the property key. A decode that returns null makes
	 * Transport::getMode throw. Two entries that decode to the same mode make toMap throw
	 * IllegalStateException.
	 */
	public static Map<TransportMode, Transport> getTransports(Map<String,String> properties) {
		return Stream.of(TransportMode.values())
				.map(e -> properties.get(e.name()))
				.filter(Objects::nonNull)
				.map(GeoDistanceUtil::decode)
				.collect(Collectors.toMap(Transport::getMode,Function.identity()));
	}

	public static Transport decode(String jsonEncoding) {
		try {
			JSONObject json = new JSONObject(jsonEncoding);	
			TransportMode mode = TransportMode.decode(json.getString("mode"),TransportMode.None);						
			double distance = json.getDouble("distance");
			double duration = json.getDouble("duration");
			GeoDistanceQuality quality = GeoDistanceQuality.valueOf(json.getString("quality"));
			TransportStatus status = TransportStatus.valueOf(json.getString("status"));
			// All six keys are required; a missing or mistyped key raises JSONException, which is
			// printed and answered with null. Unknown quality or status names throw
			// IllegalArgumentException from valueOf, which is not caught here.
			long timestamp = json.getLong("timestamp");     			
			return new Transport(mode, distance, duration, quality, status, timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}    	
	}

	/**
	 * Writes the same six keys that decode reads, so one encoded Transport decodes back to an
	 * equal set of fields.
	 */
	public static String encode(Transport transport) {
		try {
			JSONObject json = new JSONObject();
			json.put("mode", transport.getMode());
			json.put("distance", transport.getDistance());
			json.put("duration", transport.getDuration());			
			json.put("quality", transport.getQuality());
			json.put("status", transport.getStatus());
			json.put("timestamp", transport.getTimestamp());			
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keyed by mode name; when two transports share a mode, the merge function keeps the first
	 * one.
	 */
	public static Map<String,String> encode(Collection<Transport> transports) {
		return transports.stream()
				.collect(Collectors.toMap(t -> t.getMode().name(), GeoDistanceUtil::encode, (a,b) -> a));
	}	

	/**
	 * Modes whose status is UPDATE_REQUESTED, whatever their age.
	 */
	public static Set<TransportMode> getRequested(Map<TransportMode, Transport> transports) {
		return transports.values().stream()
				.filter(t -> t.getStatus() == TransportStatus.UPDATE_REQUESTED)
				.map(Transport::getMode)
				.collect(Collectors.toSet());
	}

	public static Set<TransportMode> getTransportsFailed(Map<TransportMode, Transport> transports) {
		return transports.values().stream()				
				.filter(GeoDistanceUtil::updateFailed)
				.map(Transport::getMode)
				.collect(Collectors.toSet());
	}

	public static Set<TransportMode> getTransportsToUpdate(Map<TransportMode, Transport> transports) {
		return transports.values().stream()
				.filter(GeoDistanceUtil::shouldUpdate)
				.map(Transport::getMode)
				.collect(Collectors.toSet());		
	}

	/**
	 * An entry counts as failed only when its timestamp is more than 86,400,000 ms old and it is
	 * FAILED, REQUESTED or UPDATING. For example, UPDATING set 25 hours ago is failed, but
	 * UPDATING set 23 hours ago is not.
	 */
	private static boolean updateFailed(Transport transport) {
		boolean isFailed = transport.getStatus() == TransportStatus.UPDATE_FAILED;
		boolean isUpdateRequested = transport.getStatus() == TransportStatus.UPDATE_REQUESTED;
		boolean isOld = (new Date().getTime() - transport.getTimestamp() ) > DAY_IN_MILLIS;
		boolean isUpdating = transport.getStatus() == TransportStatus.UPDATING;
		boolean someThingWentWrongInThePast = isOld && (isFailed || isUpdateRequested || isUpdating);
		return someThingWentWrongInThePast;
	}

	public static boolean shouldUpdate(Transport transport) {
		boolean isApproximated = transport.getQuality() == GeoDistanceQuality.Approximated;
		boolean isBeeLine = transport.getQuality() == GeoDistanceQuality.BeeLine;
		boolean isUpdateRequested = transport.getStatus() == TransportStatus.UPDATE_REQUESTED;
		boolean isUpdating = transport.getStatus() == TransportStatus.UPDATING;		
		// Only Approximated or BeeLine entries that are not already queued or in progress qualify.
		// A BeeLine entry with UPDATE_FAILED is picked again; RoadMap and Unknown entries never
		// are.
		boolean shouldUpdate = !isUpdateRequested && !isUpdating && (isApproximated || isBeeLine);
		return shouldUpdate;
	}

	/**
	 * One entry per listed mode, holding whatever distance.getTransport returns for it.
	 */
	public static Map<TransportMode, Transport> getTransports(GeoDistance distance, Collection<TransportMode> defaultTransports) {
		Map<TransportMode, Transport> transports = new HashMap<>();
		defaultTransports.forEach(mode -> transports.put(mode,distance.getTransport(mode)));		
		return transports;
	}

	public static Map<TransportMode, Transport> setTransportStatusUpdateRequest(Map<TransportMode, Transport> transports, Collection<TransportMode> transportsToUpdate) {
		return setTransportStatus(transports, transportsToUpdate,TransportStatus.UPDATE_REQUESTED);
	}	

	public static Map<TransportMode, Transport> setTransportStatusUpdating(Map<TransportMode, Transport> transports, Collection<TransportMode> transportsToUpdate) {
		return setTransportStatus(transports,transportsToUpdate,TransportStatus.UPDATING);
	}

	/**
	 * The result holds only the listed modes, and each of them must be present in transports. A
	 * missing one passes null to the copy method, and that fails on model.getMode().
	 */
	private static Map<TransportMode, Transport> setTransportStatus(Map<TransportMode, Transport> transports, Collection<TransportMode> transportsToUpdate, TransportStatus status) {				
		return transportsToUpdate.stream().collect(Collectors.toMap(Function.identity(), mode -> setTransportStatus(transports.get(mode), status)));			
	}

	public static Transport setTransportStatus(Transport model, TransportStatus status) {	
		// The timestamp of model is not passed on to the copy.
		return new Transport(model.getMode(), model.getDistance(), model.getDuration(), model.getQuality(), status);
	}	


}
