/*
 * Exposes one read-only GET resource that turns a route id and a date taken from the URL path into
 * a day route header rendered as JSON. getHandlers wraps the inner handler, which reads the two
 * path segments captured by its resource pattern and parses the second as a date. It then asks the
 * route service for the matching header and hands it to the JSON utility, whose object is returned
 * unchanged.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.text.ParseException;
import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

public class DayRouteHeaderServiceServlet {
	private DayRouteService dayRouteService;
	private DayRouteHeaderJSONUtil dayRouteJSON;
	
	public DayRouteHeaderServiceServlet( DayRouteService dayRouteService, DayRouteHeaderJSONUtil dayRouteJSON ) {
		this.dayRouteService = dayRouteService;
		this.dayRouteJSON = dayRouteJSON;
	}
	
	public ResourceHandler[] getHandlers() {		
		return new ResourceHandler[] { new HandleDayRoutes() };
	}
		
	@Operations(operations = { ResourceHandler.Operation.Get })
	class HandleDayRoutes extends ResourceHandler {

		@Override
		public String getResourceURI() {
			// Each ([^/]+) group captures one non-empty segment without slashes, so resources[0]
			// is the route id and resources[1] the date text; for dayroutes/R12/abc, routeId is
			// R12 and abc is passed to the date parser.
			return "dayroutes/([^/]+)/([^/]+)";
		}

		@Override
		@Description("Get the day route header: dayroutes/[route id]/[date]. Date format: yyyy-MM-dd")
		@Parameters(parameters = { 
				@Parameter(name = "since", description = "version id") })
		public JSONObject doGet(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {

			String routeId = resources[0];
			LocalDate date;
			try {
				date = DateFormatter.parseDateOnly(resources[1]);
			}
			catch( ParseException ex ) {
				// A malformed date becomes a BAD_REQUEST carrying the parser's message instead of
				// letting the checked ParseException escape, so the service is only reached with a
				// parsed date.
				throw new ResourceException( ResourceException.Reason.BAD_REQUEST, "Could not parse date: " + ex.getMessage() );
			}
			
			DayRouteHeader dayRoute = dayRouteService.getDayRouteHeader( routeId, date );
			
			JSONObject o = dayRouteJSON.getResourceAsJSON( dayRoute );
			return o;
		}			
	}	
}
