/*
 * Stores a 2D UTM coordinate together with its EPSG CRS string. getPosition returns easting then
 * northing, and distance2D returns the planar distance, or NaN if the two CRSs differ.
 */
package dk.jalrolix.track.position;

public class UTMPosition extends PositionBase {


	private final double easting;

	private final double northing;

	private final String crsEPSG;

	/**
	 * Constructs UTM position.
	 * 
	 * @param easting
	 * @param northing
	 * @param crsEPSG
	 *            the EPSG CRS of the position.
	 */
	public UTMPosition(double easting, double northing, String crsEPSG) {
		this.easting = easting;
		this.northing = northing;
		this.crsEPSG = crsEPSG;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public double distance2D(final UTMPosition toPosition) {
		if (!toPosition.getCRS().equals(this.getCRS())) {
			return Double.NaN;
		}

		// Plain Pythagoras on easting and northing. For example, points 300 apart east and 400
		// apart north give 500.
		double result = Math.sqrt(Math.pow(this.getNorthing()
				- toPosition.getNorthing(), 2)
				+ Math.pow(this.getEasting() - toPosition.getEasting(), 2));

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dk.jalrolix.track.position.Position#getCRS()
	 */
	@Override
	public String getCRS() {
		return crsEPSG;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dk.jalrolix.track.position.Position#getPosition()
	 */
	@Override
	public double[] getPosition() {
		// There is no altitude, so the array has two entries where CartesianPosition has three.
		return new double[] { easting, northing };
	}

}
