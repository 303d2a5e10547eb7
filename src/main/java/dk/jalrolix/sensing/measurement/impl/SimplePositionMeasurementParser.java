/*
 * Decodes position measurements whose type is exactly "position#wgs84" from JSON text. getPosition
 * reads the "kind" field, unfolds the object through JSONTypeWrapper and builds a Cartesian, WGS84
 * or UTM position. decode keeps only the WGS84 case and wraps it in a GenericPositionMeasurement,
 * returning null for any other kind or any JSON error.
 */
package dk.jalrolix.sensing.measurement.impl;

import dk.jalrolix.sensing.measurement.GenericPositionMeasurement;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementHandler;
import dk.jalrolix.track.position.CartesianPosition;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.UTMPosition;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.json.JSONTypeWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SimplePositionMeasurementParser implements MeasurementHandler {

    @Override
    public boolean matches(String type) {
        // String.matches must cover the whole string and '#' is literal here, so only the exact
        // type matches and "position#wgs84x" does not.
        return type.matches("position#wgs84");
    }
    
    @Override
    public Measurement decode(String sensorId, long timestamp, String data) {
        GenericPositionMeasurement m = null;
        try {
            Position position = getPosition(new JSONObject(data));
            // A Cartesian or UTM result leaves m null, so decode returns null rather than failing.
            if (position instanceof WGS84Position) {
                m = new GenericPositionMeasurement(sensorId, timestamp, data, (WGS84Position) position);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return m;
    }
    
    public static Position getPosition(JSONObject object) throws JSONException {
        String mykind = object.getString("kind");
        if (mykind.equals("position#cartesian")) {
            JSONObject o = JSONTypeWrapper.unfold(object, mykind);
            return new CartesianPosition(o.getDouble("x"), o.getDouble("y"), o.getDouble("z"), o.getString("model"));
        } else if (mykind.equals("position#wgs84")) {
            JSONObject o = JSONTypeWrapper.unfold(object, mykind);
            return new WGS84Position(o.getDouble("latitude"), o.getDouble("longitude"), o.getDouble("altitude"));
        } else if (mykind.equals("position#utm")) {
            JSONObject o = JSONTypeWrapper.unfold(object, mykind);
            return new UTMPosition(o.getDouble("easting"), o.getDouble("northing"), o.getString("crs"));
        }
        // Reached for any kind other than the three handled ones; decode catches this and returns
        // null.
        throw new JSONException("Unknown position object: " + object);
    }

}
