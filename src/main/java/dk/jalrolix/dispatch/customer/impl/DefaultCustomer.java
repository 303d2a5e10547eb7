/*
 * Customer built on AbstractPerson. The copy constructors keep the id, full name and locations
 * while replacing the version and, optionally, the properties. The type is read from the type
 * property, and suspension is checked against the inactive periods.
 */
package dk.jalrolix.dispatch.customer.impl;

import dk.jalrolix.dispatch.admin.impl.AbstractPerson;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultCustomer extends AbstractPerson implements Customer {

    public DefaultCustomer(String id, String fullName, List<GeoLocation> location, Map<String, String> properties,
            Version version) {
        super(id, fullName, location, properties, version);
    }

    public DefaultCustomer(Customer c, Version version) {
        this(c.getId(), c.getFullName(), c.getGeoLocations(), c.getProperties(), version);
    }

    public DefaultCustomer(Customer c, Map<String, String> properties, Version version) {
        this(c.getId(), c.getFullName(), c.getGeoLocations(), properties, version);
    }

    @Override
    public Type getType() {
        String p = getProperty("type");

        try {
            // valueOf matches enum names exactly, and a null or blank property means External.
            return p != null && !p.trim().isEmpty() ? Type.valueOf(p) : Type.External;
        } catch (IllegalArgumentException ex) {
            // An unrecognised name, such as a misspelled type, is logged and also treated as
            // External instead of failing.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not parse customer type=" + p, ex);
            return Type.External;
        }

    }

    @Override
    public boolean isActiveOn(LocalDate date) {
        // The date is not consulted; only the general active flag decides.
        return isActive();
    }

    @Override
    public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
        // Returns true as soon as one inactive period covers the date and time of day, so a
        // customer with no periods is never suspended.
        for (ActiveResourceInactivePeriod p : getInactivePeriods()) {
            if (p.includes(date, timeOfDay)) {
                return true;
            }
        }
        return false;
    }
}
