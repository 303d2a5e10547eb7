package dk.jalrolix.dispatch.location;

import dk.jalrolix.dispatch.location.impl.GeoLocationImpl;
import dk.jalrolix.dispatch.version.Version;

/**
 * There are locations in dispatch for which we have no "real" location
 * information. For instance, the garbage truck ABC is currently "somewhere". The
 * problem is that our model often expects something "real" to be in place. In
 * this case it is a GeoLocation for the truck. Ideally, this would be optional,
 * but until that is implemented we use the AnywhereGeoLocation to indicate that
 * the location is undetermined (perhaps somewhere outside the service area).
 * This is especially pressing in the context of mobile apps where the location
 * has, so far, generally a mandatory field for the location. Maybe not the best
 * model, but it is the one we have ...
 */
public final class AnywhereGeoLocation extends GeoLocationImpl {
    public static final String ANYWHERE = "anywhere";

    public AnywhereGeoLocation() {
        // Every field is the literal "anywhere" and the position is null, so all instances carry
        // the same ID, addresses and null version.
        super(ANYWHERE, ANYWHERE, ANYWHERE, null, Version.getNullVersion());
    }

    /**
     * Callers must not read coordinates from this object, because the position is null.
     */
    @Override
    public boolean isGeoLocated() {
        return false;
    }

    @Override
    public boolean isAnywhere() {
        return true;
    }
    
    /**
     * The position is null, so lat/lon is printed as unknown rather than read.
     */
    @Override
    public String toString() {
        return id +": " + getWrittenAddress() +" lat/lon = <unknown>";
    }
}
