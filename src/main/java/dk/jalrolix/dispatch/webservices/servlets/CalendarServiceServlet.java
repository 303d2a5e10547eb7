/*
 * Exposes calendar operations as two resource handlers. A GET on "calendars" returns the route
 * calendar names from CalendarService. A POST on "authenticate" passes three form fields, plus the
 * employee resolved for the request, to CalendarService.authenticate. getHandlers builds fresh
 * handler instances that reach the outer servlet's calendarService and accessUtil fields.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.webservices.utils.AccessUtil;
import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.Parameter;
import dk.au.perpos.core.webservice.ParameterMap;
import dk.au.perpos.core.webservice.Parameters;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarServiceServlet {
	private CalendarService calendarService;
	protected AccessUtil accessUtil;
	public CalendarServiceServlet(CalendarService calendarService,
			ValidationService validationService, AccessUtil accessUtil) {
		this.calendarService = calendarService;
		this.accessUtil = accessUtil;
	}
	
	/**
	 * Each call creates new inner-class instances; they hold no state of their own and share this
	 * servlet's services.
	 */
	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[]{new ListCalendars(), new AuthenticateHandler()};
	}
	
	@Operations(operations={ResourceHandler.Operation.Get})
	class ListCalendars
	extends ResourceHandler {
		
		@Override
		public String getResourceURI() {
			return "calendars";
		}

		@Override
		@Description("Get the list of calendars")
		public JSONObject doGet(HttpServletRequest request, String[] resources)
				throws ResourceException, JSONException {
			// The names are placed under the key "calendars", and fold then tags the object with
			// the type name "dispatch#calendars" before it is returned.
			List<String> calendars = calendarService.getRouteCalenders();
			JSONObject r = new JSONObject();

			JSONArray dests = new JSONArray(calendars);
			r.put("calendars", dests);
			return JSONTypeWrapper.fold(r, "dispatch#calendars");
		}
		
	}
	
	@Operations(operations={ResourceHandler.Operation.Post})
	public class AuthenticateHandler
	extends ResourceHandler {
		
		@Override
		public String getResourceURI() {
			return "authenticate";
		}

		@Override
		@Description("Authentication service for external calenders")
		@Parameters(parameters = {
				@Parameter(name="calendarid", description="Calendar id"),
				@Parameter(name="userid", description="User id"),
				@Parameter(name="password", description="User password")
		}) 
		public JSONObject doPost(HttpServletRequest req, String[] resources)
				throws ResourceException, JSONException {
			// Fields are read from the POST body map; a field that was not sent comes back as null
			// from get and is passed on unchanged.
			Map<String, String> prop = ParameterMap.getPostParameterMap(req);
			final String calendarId = prop.get("calendarid");
			final String userId = prop.get("userid");
			final String password = prop.get("password");
			
			// When AccessUtil resolves no employee, authenticate is not called, and the reply is
			// the same empty JSON object as when it is.
			Employee employee = accessUtil.getEmployee(req);
			if (employee != null) {
				calendarService.authenticate(employee, calendarId, userId, password);
			}
			return new JSONObject();
		}
	}


}
