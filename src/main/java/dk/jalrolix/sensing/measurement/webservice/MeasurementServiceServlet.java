/*
 * Exposes a MeasurementService over the web through three handlers: a POST that unpacks one
 * wrapped measurement from the request JSON and stores it, a GET that lists a sensor's
 * measurements between two dates, and a GET that returns a sensor's measurement counts per day.
 * The handlers are inner classes that all use the one service given to the enclosing servlet, and
 * they leave JSON parsing and building to MeasurementServiceServletUtil.
 */
package dk.jalrolix.sensing.measurement.webservice;

import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;
import dk.au.perpos.core.webservice.ServletUtil;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Webservice Servlet for the Dispatch Measurement. 
 *
 */
public class MeasurementServiceServlet implements Webservice {

    /**
     * Set once by the constructor and read by every inner handler through the enclosing instance.
     */
    private MeasurementService measurementService;

    public MeasurementServiceServlet(MeasurementService measurementService)
    {    	
    	this.measurementService = measurementService;
    }

    @Override
    public ResourceHandler[] getHandlers()
    {
        // Builds new handler instances on each call; each one serves its own resource path.
        return new ResourceHandler[] {
                new HandleMeasurement(),
                new ListMeasurements(),
                new ListMeasurementCounts()
        };
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return true;
    }

    @Operations(operations = { ResourceHandler.Operation.Post })
    class HandleMeasurement extends ResourceHandler
    {
        public String getResourceURI()
        {
            return "measurements";
        }

        @Override
        @Description("Create sensor measurement")
        public JSONObject doPost(HttpServletRequest request, String[] resources) throws ResourceException, JSONException
        {
        	// Each helper below unfolds the "tracking#measurement" wrapper again and throws
        	// JSONException if its field is missing.
        	JSONObject json = ServletUtil.getJsonFromRequestString(request);
            String measurement = MeasurementServiceServletUtil.getMeasurementFromJSON(json);
            String sensorId = MeasurementServiceServletUtil.getMeasurementSensorIdFromJSON(json);
            String sensortype = MeasurementServiceServletUtil.getMeasurementTypeFromJSON(json);
            long timestamp = MeasurementServiceServletUtil.getMeasurementTimestampFromJSON(json);
            // No device id is read from the request, so the service always gets an empty string
            // here.
            String deviceId = "";
            
            try {
				// The attribute map is passed empty. A failure while storing is printed and
				// passed on to the caller; on success the caller gets an empty JSON object.
				MeasurementServiceServlet.this.measurementService.addMeasurement(sensorId, timestamp, deviceId, sensortype, measurement, new TreeMap<>());
			} catch (Exception ex) {
				ex.printStackTrace();				
				throw new RuntimeException("Measurement could not be stored", ex);
			}
            
            return new JSONObject();
        }
    }
    
    @Operations(operations = { ResourceHandler.Operation.Get })
    class ListMeasurements extends ResourceHandler
    {
        public String getResourceURI()
        {
            // Needs a sensor id and a start date after "measurements/", then allows one more
            // segment, then a fourth only if the third is present, e.g.
            // measurements/<id>/<from>/<to>.
            return "measurements/([^/]+)/([^/]+)(?:/([^/]+)(?:/([^/]+))?)?";
        }
        @Override
        @Description("Get the list of Measurements by sensor id /<sensor id>/<date from>/<date to>. Date format is yyyy-MM-dd")
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws
                ResourceException, JSONException
        {
            String sensorId = resources[0];
            Date since, until;
            try {
           		// The new Date() fallback is used only when no segment follows the sensor id; with
           		// no end segment, until stays null.
           		since = resources.length > 1 ? DateFormatter.parseDateHour(resources[1]) : new Date();
           		until = resources.length > 2 && resources[2] != null ? DateFormatter.parseDateHour(resources[2]) : null;
			} catch (ParseException e1) {
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "dates could not be passed: '"+resources[1]+"/"+resources[2]+"'");
			}
            // Passes null as the upper bound when the request gave no end date.
            Collection<Measurement> measurements = measurementService.getMeasurements(sensorId, since, until);
            // The reply holds parallel arrays of data, types and timestamps, one slot per
            // measurement in the collection's order.
            JSONObject json = MeasurementServiceServletUtil.getMeasurementsAsJSON(measurements, sensorId);
            return json;
        }
    }
    
    @Operations(operations = { ResourceHandler.Operation.Get })
    class ListMeasurementCounts extends ResourceHandler
    {
        public String getResourceURI()
        {
            return "measurementCounts/([^/]+)";
        }
        @Override
        @Description("Get the list of Measurement counts by sensor id /<sensor id>")
        public JSONObject doGet(HttpServletRequest request, String[] resources) throws
                ResourceException, JSONException
        {
            String sensorId = resources[0];
            
            // Each date key is sent as epoch milliseconds alongside its count, in the map's
            // iteration order.
            Map<LocalDate, Long> counts = measurementService.getMeasurementCountByDate(sensorId);
            JSONObject json = MeasurementServiceServletUtil.getMeasurementCountAsJSON(counts);
            return json;
        }
    }
}
