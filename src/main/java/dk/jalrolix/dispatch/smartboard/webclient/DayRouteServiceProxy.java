/*
 * Serves day-route headers to the smartboard client, answering from the generic proxy's cache
 * first and otherwise fetching JSON over HTTP from the host. The constructor registers employee
 * and route resource streams as sources and adds a refresh handler that re-caches updated headers
 * by route source id and date on the trunk branch. Every header returned, cached or fetched, marks
 * its assigned employee for that date when one is set. Fetch, encoding or parse failures are
 * logged and reported as an OnlineException that carries the reason.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class DayRouteServiceProxy extends GenericServiceProxy<DayRouteHeader> implements DayRouteService {
	
	
	public DayRouteServiceProxy(String host, DayRouteHeaderJSONUtil util, 
			ResourceEventStream<Employee> employeeStream, ResourceEventStream<Route> routeStream) {
		super(host,(ResourceJSONUtil) util);
		super.addSourceStreams(employeeStream);
		super.addSourceStreams(routeStream);
		// Refresh events carry the updated header, which is stored under its route's source id and
		// its date so route-and-day lookups see the newer version.
		resourceUpdated.addRefreshHandler((s,e) -> {
			DayRouteHeader r = e.getUpdated();
			cacheResourcBySourceId(r.getSourceId(Route.class),r.getDate(),r,ResourceBranchFilter.trunk,true);
		});
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return DayRouteHeader.class;
	}

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		return Arrays.asList(Employee.class,Route.class);
	}

	@Override
	public DayRouteHeader getDayRouteHeader(String routeid, LocalDate date) {
		// The cache key is the id composed from route id and date, and a hit returns without any
		// network call.
		DayRouteHeader drh = super.getResource(DayRouteHeader.getComposedId(routeid, date));
		if (drh!=null){
			if (drh.getAssignedEmployeeId()!=null)
				super.markResource(Employee.class, drh.getAssignedEmployeeId(), drh.getDate(), ResourceBranchFilter.trunk);	
			return drh;
		}
		
		// Only reached on a cache miss, so the online check runs just before a request would be
		// made.
		checkOnlineStatus();
		
		String json=""; 
		String reason;
		try {
			// Both path segments are URL-encoded as UTF-8, so a route id such as A/1 becomes A%2F1
			// and stays a single segment.
			String d=URLEncoder.encode(DateFormatter.formatDateOnly(date), "UTF-8");
			String urlId=URLEncoder.encode(routeid, "UTF-8");
			json = Client.getAuth(host+"/smartboard/dayroutes/"+urlId+"/"+d);

			JSONObject r=new JSONObject(json);
			DayRouteHeader dr=util.getResourceFromJSON(r);
			if (dr.getAssignedEmployeeId()!=null)
				super.markResource(Employee.class, dr.getAssignedEmployeeId(), dr.getDate(), ResourceBranchFilter.trunk);	
			// cacheAndRaise hands the fetched header to the generic proxy before it is returned.
			cacheAndRaise(dr);
			return dr;
		} catch (ClientException e) {
			log.log(Level.SEVERE,"Could not fetch DayRoute",e);
			// The reason joins the message and the HTTP response code, for example Not Found::404.
			reason=e.getMessage()+"::"+e.getResponseCode();
		} catch (JSONException | ParseException  | UnsupportedEncodingException e) {
			log.log(Level.SEVERE,"Could not fetch DayRoute",e);
			reason=e.getMessage();
		}
		// Only reached after a caught failure, because the try block returns on success, so reason
		// is always assigned here.
		throw new OnlineException("Route "+routeid+" not available: "+reason);
	}
	
	
	// Unimplemented
	
	public List<LocalDate> getAssignedDaysByEmployee(String employeeId, String excludedRoute, LocalDate after){
		throw new OnlineException("Not implemented");
	}

	public List<LocalDate> getAssignedDaysByRoute(String routeId, String excludedEmployee, LocalDate after){
		throw new OnlineException("Not implemented");
	}


	public Set<LocalDate> getLockedToCalendarDates(String routeId, LocalDate from, LocalDate to){
		throw new OnlineException("Not implemented");
	}

}
