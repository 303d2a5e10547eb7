/*
 * Supplies callers a DatabaseService, always a new DatabaseServiceOSGi built from the given
 * properties.
 */
package dk.au.perpos.core.database.impl;

import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.au.perpos.core.database.DatabaseService;

public class DatabaseServiceLoader {
    public static DatabaseService load(PropertyUtils propertyUtils) {
        return new DatabaseServiceOSGi(propertyUtils);
    }
}
