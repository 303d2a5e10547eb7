package dk.jalrolix.track.position;

/**
 * Provides an interface for construction of <code>Position</code> implementations by
 * converting <code>Position</code> instances. 
 */
public interface PositionFactory {

    /**
     * Constructs a <code>WGS84Position</code> instance from a <code>Position</code>
     * instance.
     * @param position the position instance to use for point data
     * @return a WGS84 position
     */
    WGS84Position constructWGS84(Position position);
    
    /**
     * Constructs a <code>UTMPosition</code> instance from a <code>Position</code>
     * instance.
     * @param position the position instance to use for point data
     * @param EPSGCRS the target UTM CRS
     * @return a UTM position
     */
    UTMPosition constructUTM(Position position, String EPSGCRS);
    
    
    /**
     * Constructs a <code>CartesianPosition</code> instance from a <code>Position</code>
     * instance.
     * @param position the position instance to use for point data
     * @param cartesianCRS the target cartesian CRS
     * @return a cartesian position
     */
    CartesianPosition constructCartesian(Position position, String cartesianCRS);

}
