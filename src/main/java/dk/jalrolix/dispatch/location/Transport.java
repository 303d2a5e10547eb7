/*
 * Holds one transport leg's figures: mode, distance, duration, distance quality, a status and a
 * timestamp in epoch milliseconds. The shorter constructors chain to the full one, defaulting the
 * status to UPDATED and the timestamp to the current time.
 */
package dk.jalrolix.dispatch.location;

import java.util.Date;

public class Transport {

	private final TransportMode mode;
	private final double distance;
	private final double duration;
	private final GeoDistanceQuality quality;
	private TransportStatus status;
	private long timestamp;
	
	public Transport(final TransportMode mode, final double distance, final double duration, final GeoDistanceQuality quality) {
		this(mode, distance, duration, quality, TransportStatus.UPDATED);
	}
	
	public Transport(final TransportMode mode, final double distance, final double duration, final GeoDistanceQuality quality,
			final TransportStatus status) {
		this(mode, distance, duration, quality, status, new Date().getTime());
	}
	
	public Transport(final TransportMode mode, final double distance, final double duration, final GeoDistanceQuality quality,
			final TransportStatus status,  final long timestamp) {
		this.mode = mode;
		// The distance must be assigned before the duration is checked, because doSanityCheck
		// reads this field.
		this.distance = distance;
		// A zero distance forces the duration to 0, so distance 0 with duration 120 stores
		// duration 0; any nonzero distance keeps the given duration.
		this.duration = doSanityCheck(duration);
		this.quality = quality;
		this.status = status;
		this.timestamp = timestamp;
	}
	
	private double doSanityCheck(final double duration) {
		return distance == 0 ? 0 : duration;
	}

	public TransportMode getMode() {
		return mode;
	}

	public double getDistance() {
		return distance;
	}

	public double getDuration() {
		return duration;
	}

	public GeoDistanceQuality getQuality() {
		return quality;
	}

	public TransportStatus getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
