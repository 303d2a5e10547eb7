/*
 * Stores Location resources in the locations table and in a history table. All of a location's
 * data sits in the properties column, including the id of its geolocation under the "geoLocation"
 * key. Columns are read when the row is read. The referenced geolocation is resolved through the
 * geolocation service only when the returned builder runs, falling back to an UnknownGeoLocation
 * with id "?".
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public class LocationDatabase extends SQLResourceDatabase<Location>
{
    private static final String TABLE_NAME = "locations";
    /**
     * Used by the resource builders to turn a stored geolocation id into a GeoLocation object.
     */
    private final GeoLocationService geoService;
    
    public LocationDatabase(Database connection, GeoLocationService geoService)
    {
        super(connection, TABLE_NAME, false);
        this.geoService = geoService;
    }
    
    @Override
    public Class<? extends AbstractResource> getResourceType()
    {
        return Location.class;
    }
    
    @Override
    protected Map<String, Object> getResourceSpecificValues(Location rg)
    {
        // Returns no extra columns, because everything specific to a location is kept in its
        // properties.
        Map<String, Object> values = new TreeMap<String, Object>();
        return values;
    }
    
    @Override
    public String[] getTableCreationStatements()
    {
        // Both tables have the same columns. The history table's key is (id, version), so it can
        // hold several versions of one id, while the main table is keyed by id alone.
        String[] tables = {
            "CREATE TABLE " + tableName
            + "(id $VARCHAR128$ NOT NULL, " + "properties $CLOB$, "
            + "version INTEGER " + ", "
            + "versiondate $TIMESTAMP$ " +  ", "
            + "editor $VARCHAR1024$ " +  ", "
            + "versionstate $VARCHAR32$ " +  ", "

            + "PRIMARY KEY (id))",
            getDBSpecificStatement("CREATE SEQUENCE "+tableName+"_vs START WITH 1 INCREMENT BY 1"),
            "CREATE TABLE " + tableNameHistory
            + "(id $VARCHAR128$ NOT NULL, " + "properties $CLOB$, "
            + "version INTEGER " + ", "
            + "versiondate $TIMESTAMP$ " +  ", "
            + "editor $VARCHAR1024$ " +  ", "
            + "versionstate $VARCHAR32$ " +  ", "

            + "PRIMARY KEY (id, version))"
        };
        return tables;
    }
    
    @Override
    protected ResourceBuilder<Location> getResourceBuilder(ResultSet res) throws SQLException
    {
        String id = res.getString("id");
        Version version = getVersion(res);
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
        
        return () ->
        {
        	// The lookup runs when the builder is invoked, not when the row is read. A missing
        	// "geoLocation" property, or a lookup that returns null, empties the Optional and
        	// yields UnknownGeoLocation("?").
        	GeoLocation geoLocation = Optional.ofNullable(properties.get("geoLocation")).map(geoService::getResource).orElseGet(() -> new UnknownGeoLocation("?"));
        	return new Location(id, geoLocation, properties, version);
        };
    }
}
