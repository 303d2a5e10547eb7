/*
 * Adds the ServerModule contract to DatabaseServiceImpl; its no-argument activate does nothing, so
 * setup happens through the two-argument activate.
 */
package dk.au.perpos.core.database.impl;

import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.util.PropertyUtils;

public class DatabaseServiceOSGi extends DatabaseServiceImpl implements ServerModule {

    public DatabaseServiceOSGi(PropertyUtils propertyUtils) {
        super(propertyUtils);
    }

    @Override
    public void activate() {
    }
}
