/*
 * Persists GeoLocation resources in the GeoLocations table, storing the address and a position
 * encoded as text of the form "POINT (lon, lat, alt)". A row becomes a GeoLocationImpl when its
 * position parses, and an UnknownGeoLocation when the position is absent or not in that form. The
 * schema is the creation statements plus numbered migration steps. The migration steps are handed
 * to the base class as a sorted map from the version each step reaches to its SQL statements.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.database.sql.SQLResourceDatabase;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceBuilder;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Storage service for spatial geolocations using WGS84 ellipsoid
 */
public class GeoLocationStorage extends SQLResourceDatabase<GeoLocation>
{
    private static final String TABLE_NAME = "GeoLocations";
    
    /**
     * The false flag is passed unchanged to the base SQL resource database.
     */
    public GeoLocationStorage(Database connection)
    {
        super(connection, TABLE_NAME, false);
    }
    
    @Override
    public Class<? extends AbstractResource> getResourceType()
    {
        return GeoLocation.class;
    }
    
    @Override
    protected ResourceBuilder<GeoLocation> getResourceBuilder(ResultSet res) throws SQLException
    {
        String id = res.getString("id");
        String address = res.getString("address");
        // A null address column is read as an empty string, so every built resource has a non-null
        // address.
        if(address == null) address = "";
        WGS84Position position = fromWKT(res.getString("position"));
        
        Version version = getVersion(res);
        Map<String, String> properties = getDatabase().decodeProperties(res.getString("properties"));
        
        // A row without a parsable position still yields a resource, which keeps its id, address,
        // properties and version.
        GeoLocation result = (position != null) ? new GeoLocationImpl(id, address, position, properties, version) : new UnknownGeoLocation(id, address, properties, version);
        // The resource is built eagerly, and the builder only returns that one instance.
        return () -> result;
    }

    @Override
    protected Map<String, Object> getResourceSpecificValues(GeoLocation g)
    {
        // The TreeMap keeps column names sorted, so "address" comes before "position".
        Map<String, Object> values = new TreeMap<String, Object>();
        values.put("address", g.getGeoLocatedAddress());
        // A null position is stored as a null column value, which fromWKT reads back as null.
        values.put("position", toWKT(g.getPosition()));
        return values;
    }

    @Override
    public String[] getTableCreationStatements()
    {
        return tables;
    }

    /**
     * Only the id, address and position columns are created here; version, editor, state and
     * properties columns are added by the migration steps.
     */
    private final String[] tables = {
        "CREATE TABLE "+TABLE_NAME+" (id $VARCHAR128$ NOT NULL, "
                + "address $CLOB$, "
                + "position $VARCHAR128$, "
                + "PRIMARY KEY (id))",
        getDBSpecificStatement("CREATE SEQUENCE "+tableName+"_vs START WITH 1 INCREMENT BY 1")
    };

    private final String[] migrate_0To1 = 
    {
        "ALTER TABLE GeoLocations $ADD COLUMN$ version INTEGER",
        "UPDATE GeoLocations SET version = 1",
        "CREATE INDEX locationversion_index ON GeoLocations (version)"
    };
    
    private final String[] migrate_1To2 = {
        "ALTER TABLE GeoLocations $ADD COLUMN$ versiondate $TIMESTAMP$",
        "ALTER TABLE GeoLocations $ADD COLUMN$ editor $VARCHAR1024$",
        "ALTER TABLE GeoLocations $ADD COLUMN$ versionstate $VARCHAR32$"
    };
    
    private final String[] migrate_2To3 = {
        "ALTER TABLE GeoLocations $ADD COLUMN$ properties $CLOB$"
    };
    
    private final String[] migrate_3To4 = 
    {
       "DROP INDEX locationversion_index"
    };
    
    /**
     * Each key is the schema version that its statements lead to, and the TreeMap returns them in
     * ascending order from 1 to 6; steps 5 and 6 come from base class helpers.
     */
    @Override
    public SortedMap<Integer,String[]> getMigrationStatements()
    {
        TreeMap<Integer,String[]> map = new TreeMap<Integer,String[]>();
        
        map.put(1, migrate_0To1);
        map.put(2, migrate_1To2);
        map.put(3, migrate_2To3);
        map.put(4, migrate_3To4);
        map.put(5, getAddProcessingColumn());
        map.put(6, getAddTimestampIndex());
        
        return map;
    }
    
    private String toWKT(WGS84Position p)
    {
        // Locale.US gives a dot as the decimal separator, so it cannot clash with the commas
        // between coordinates. %f prints six decimals, so a longitude of 10.2 becomes 10.200000,
        // and the order is longitude, latitude, altitude.
        if(p != null) return String.format(Locale.US, "POINT (%f, %f, %f)", p.getLongitude(), p.getLatitude(), p.getAltitudeOverWGS84Ellipsoid());
        else return null;
    }
    
    private WGS84Position fromWKT(String wkt)
    {
        String POINT = "POINT (";
        // Any text that does not start with "POINT (" yields null rather than an exception.
        if(wkt != null && wkt.startsWith(POINT))
        {
            // Cuts the prefix and the last character (the closing parenthesis), then splits on
            // commas. For example, "POINT (10.200000, 56.100000, 0.000000)" gives three tokens,
            // which are trimmed before parsing; fewer than three tokens makes the indexing below
            // throw.
            String[] tokens = wkt.substring(POINT.length(), wkt.length()-1).split(",");
            double longitude = Double.parseDouble(tokens[0].trim());
            double latitude = Double.parseDouble(tokens[1].trim());
            double altitude = Double.parseDouble(tokens[2].trim());
            // The WGS84Position constructor takes latitude first, so the stored longitude-first
            // order is swapped back here.
            return new WGS84Position(latitude, longitude, altitude, WGS84Position.AltitudeReference.ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID);
        }
        
        return null;
    }
}
