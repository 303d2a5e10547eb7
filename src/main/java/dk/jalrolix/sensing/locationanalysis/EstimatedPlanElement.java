/*
 * A plan element built from measurements, adding an overlap flag, an estimated departure and the
 * minutes spent on the road since the previous element.
 */
package dk.jalrolix.sensing.locationanalysis;

import dk.jalrolix.track.position.WGS84Position;

public class EstimatedPlanElement extends PlanElement {
	private boolean overlapping = false;
	/**
	 * Keeps the observed leave time even after the analysis lowers the departure to the next
	 * element's arrival.
	 */
	private long estimatedDepartureTimestamp = 0;
	private int onRoadBefore = 0;

	public EstimatedPlanElement(String id, String address, WGS84Position position) {
		super(id, address, position);
	}

	public boolean isOverlapping() {
		return overlapping;
	}

	public void setOverlapping(boolean overlapping) {
		this.overlapping = overlapping;
	}

	public long getEstimatedDepatureTimestamp() {
		return estimatedDepartureTimestamp;
	}

	public void setEstimatedDepartureTimestamp(long estimatedDepartureTimestamp) {
		this.estimatedDepartureTimestamp = estimatedDepartureTimestamp;
	}

	public double getOnRoadBefore() {
		return this.onRoadBefore;
	}

	public void setOnRoadBefore(int onRoadBefore) {
		this.onRoadBefore = onRoadBefore;
	}

	/**
	 * Formatted as HH:mm, like the other plan times.
	 */
	public String getEstimatedDepature() {
		return timestampToTimestring(estimatedDepartureTimestamp);
	}
}
