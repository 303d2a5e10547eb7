package dk.jalrolix.track.position;

/**
 * Represents a position in a cartesian (x,y,z)-system.
 */
public class CartesianPosition extends PositionBase {

	private final double x;

	private final double y;

	private final double z;

	private final String crs;

	public CartesianPosition(double x, double y, double z, String crs) {
		this.x = x;
		this.y = y;
		this.z = z;

		this.crs = crs;
	}

	/**
	 * @return the x
	 */
	public double getX() {
		return x;
	}

	/**
	 * @return the y
	 */
	public double getY() {
		return y;
	}

	/**
	 * @return the z
	 */
	public double getZ() {
		return z;
	}

	/**
	 * Points in different CRSs cannot be compared directly, so the method returns NaN instead of a
	 * misleading number.
	 */
	public double distance2D(final CartesianPosition toPosition) {
		if (!toPosition.getCRS().equals(this.getCRS())) {
			return Double.NaN;
		}

		// The z axis is ignored here. For example, (0,0,9) to (3,4,1) gives sqrt(9+16) = 5.
		double result = Math.sqrt(Math.pow(this.getX() - toPosition.getX(), 2)
				+ Math.pow(this.getY() - toPosition.getY(), 2));

		return result;
	}

	public double distance3D(final CartesianPosition toPosition) {
		if (!toPosition.getCRS().equals(this.getCRS())) {
			return Double.NaN;
		}

		// Same as distance2D but with the z difference added. For example, (0,0,0) to (1,2,2)
		// gives 3.
		double result = Math.sqrt(Math.pow(this.getX() - toPosition.getX(), 2)
				+ Math.pow(this.getY() - toPosition.getY(), 2)
				+ Math.pow(this.getZ() - toPosition.getZ(), 2));

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dk.jalrolix.track.position.Position#getPosition()
	 */
	@Override
	public double[] getPosition() {
		// A new array is built on every call, so changing it does not alter this position.
		return new double[] { x, y, z };
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dk.jalrolix.track.position.Position#getCRS()
	 */
	@Override
	public String getCRS() {
		return crs;
	}

    /*
     * (non-Javadoc)
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object that) {
        // instanceof already rejects null. Coordinates are compared with ==, so 0.0 equals -0.0
        // and NaN never equals itself.
        if (!(that instanceof CartesianPosition)) {
            return false;
        }
        CartesianPosition p = (CartesianPosition)that;
        return (that != null &&
                this.crs.equals(p.crs) &&
                this.x == p.x &&
                this.y == p.y &&
                this.z == p.z);
    }


}
