/*
 * Serves one GET handler that asks the geo distance service for the distance between two ids under
 * a given transport mode. The handler's URI prefix is the JSON helper's type id, read once in the
 * constructor. The result is serialized by the same helper.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.webservices.utils.GeoDistanceJSONUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoDistanceRequestServlet
{
	private String resourceId;
	private GeoDistanceService geoDistanceService;
	private GeoDistanceJSONUtil geoDistanceJSON;
	
	public GeoDistanceRequestServlet(GeoDistanceService geoDistanceService,
			GeoDistanceJSONUtil geoDistanceJSON)
	{
		this.resourceId = geoDistanceJSON.getTypeId();
		this.geoDistanceService = geoDistanceService;
		this.geoDistanceJSON = geoDistanceJSON;
	}
	
	public ResourceHandler[] getHandlers()
	{
		return new ResourceHandler[] { new HandleGeoDistanceRequests() };
	}
	
	@Operations(operations = { ResourceHandler.Operation.Get })
	class HandleGeoDistanceRequests extends ResourceHandler
	{
		public String getResourceURI()
		{
			// The prefix is fixed at construction. The three capture groups map to resources[0..2]
			// as from id, to id and transport mode text.
			return resourceId + "/request/([^/]+)/([^/]+)/([^/]+)";
		}
		
		@Description("Request geo distance : geodistance/request/[from id]/[to id]/transportMode")
		@Parameters(parameters = { @Parameter(name = "since", description = "version id") })
		public JSONObject doGet(HttpServletRequest request, String[] resources)
				throws ResourceException, JSONException
		{
			String fromId = resources[0];
			String toId = resources[1];
			TransportMode transportMode = TransportMode.decode(resources[2], null);
			// A null result from decode is turned into a BAD_REQUEST before the service is called.
			if(transportMode == null)
			{
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Could not parse transport mode = " + resources[2]);
			}
			GeoDistance geoDistance = geoDistanceService.requestDistance(fromId, toId, transportMode);
			JSONObject o = geoDistanceJSON.getResourceAsJSON(geoDistance);
			return o;
		}
	}

}
