/*
 * Exposes one POST handler that asks the activity log service to recalculate logs for a resource
 * id on a date. The id is looked up in the route service first, and any id that is not a known
 * route is passed on as an employee id. The handler uses the two services given to the
 * constructor.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import java.text.ParseException;
import java.time.LocalDate;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogServiceServlet{
	private ActivityLogService activityService;
	private RouteService routeService;
	
	public ActivityLogServiceServlet(ActivityLogService activityService, RouteService routeService) {
		this.activityService = activityService;
		this.routeService = routeService;
	}
	
	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[]{new HandleActivityProfile()};
	}
	
	/**
	 * Handling posts requesting an activity profile update for a route or an employee
	 */
	@Operations(operations={ResourceHandler.Operation.Post})
	class HandleActivityProfile
	extends ResourceHandler {
		
		
		@Override
		public String getResourceURI() {
			// The two capture groups become resources[0] (the id) and resources[1] (the date), and
			// neither may contain a slash.
			return "activityprofile/update/([^/]+)/([^/]+)";
		}


		@Override
		@Description(
		    "Request update of Activity Profile: activityprofile/update/[resource id]/[date]. Date format: yyyy-MM-dd"
		)
		public JSONObject doPost(HttpServletRequest request, String[] resources) throws ResourceException, JSONException {
			// Check if this is a route or employee
			String id = (resources[0]);
			try {
				LocalDate date = DateFormatter.parseDateOnly(resources[1]);
				if (routeService.getResource(id) != null) {
					// The class passed along tells the activity service which kind of source the
					// id names.
					activityService.recalcActivityLogBySourceId(Route.class, id, date);
				} else {
					activityService.recalcActivityLogBySourceId(Employee.class, id, date);
				}	
			} catch (ParseException e) {
				// Only a date that fails to parse becomes a bad request; exceptions thrown by the
				// recalculation itself propagate unchanged.
				throw new ResourceException(ResourceException.Reason.BAD_REQUEST, "Wrong date format " + resources[1]);
			}
			// An empty JSON object signals success, and no recalculation result is returned.
			return new JSONObject();
		}
		
	}


}
