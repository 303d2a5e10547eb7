/*
 * Marks a gap in the measurements, or a place set apart from the plan, by altering the address so
 * it stands out in the table output.
 */
package dk.jalrolix.sensing.locationanalysis;

import dk.jalrolix.track.position.WGS84Position;

public class FalloutPlanElement extends EstimatedPlanElement {

	public FalloutPlanElement(String id, String address, WGS84Position position) {
		super(id, address, position);
		this.address = "---" + address + "---";
	}

	/**
	 * For example, fallout 2 gets id "?", a null position and the address "--- FALLOUT 2 ---".
	 */
	public FalloutPlanElement(int fallout) {
		super("?", "--- FALLOUT " + fallout + " ---", null);
	}

}
