/*
 * Holds one employee's position with its quality, type and version, and has getters but no
 * setters. Two constructors fill it. The first takes a raw Position and leaves the geo location
 * and visit time null. The second takes a GeoLocation and a visit time, and copies the location's
 * Position so that getPosition works for objects built either way.
 */
package dk.jalrolix.dispatch.employeestate;

import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.track.position.Position;

public class EmployeeState
{
    private String id;
    private String name;
    private long timestamp;
    private Position position;
    private Quality quality;
    private long version;
    private Type type;
    private GeoLocation geoLocation;
    private When when;

    public enum Quality
    {
        Measured,
        Estimated,
    };
    
    public enum Type
    {
        Absolute,
        LastVisit,
        NextVisit,
        CurrentVisit,
    }

    /**
     * The geo location and visit time stay null here, so getGeoLocation and getVisitWhen return
     * null.
     */
    public EmployeeState(String id, String name, Position position, long timestamp, Quality quality, Type type, long version)
    {
        this.id = id;
        this.name = name;
        this.position = position;
        this.timestamp = timestamp;
        this.quality = quality;
        this.type = type;
        this.version = version;
    }

    public EmployeeState(String id, String name, GeoLocation location, When when, long timestamp, Quality quality, Type type, long version)
    {
        this.id = id;
        this.name = name;
        // location must not be null, because its Position is read at once.
        this.position = location.getPosition();
        this.geoLocation = location;
        this.when = when;
        this.timestamp = timestamp;
        this.quality = quality;
        this.type = type;
        this.version = version;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public Position getPosition()
    {
        return this.position;
    }

    public GeoLocation getGeoLocation()
    {
        return this.geoLocation;
    }

    public When getVisitWhen()
    {
        return this.when;
    }

    /**
     * Returns the timestamp passed to the constructor.
     */
    public long getTimeoutOfMeasurement()
    {
        return this.timestamp;
    }

    public Quality getQuality()
    {
        return this.quality;
    }

    public Type getType()
    {
        return this.type;
    }

    public long getVersion()
    {
        return version;
    }
}
