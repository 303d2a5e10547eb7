/*
 * A named resource whose optional minute interval is stored as a string property and decoded on
 * each read.
 */
package dk.jalrolix.dispatch.servicepackage;

import dk.jalrolix.dispatch.time.DurationInterval;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public interface ServicePackage extends AbstractNamedResource {

    String PROPERTY_ID_MINUTE_INTERVAL = "minuteInterval";
    String PROPERTY_SERVICE_INTERVAL_DESCRIPTION = "intervalDescription";

    default DurationInterval getMinuteInterval() {
        // Returns null when the property is unset, so an absent value is never decoded.
        return Optional.ofNullable(getProperty(PROPERTY_ID_MINUTE_INTERVAL))
                .map(DurationInterval::decode)
                .orElse(null);
    }
}
