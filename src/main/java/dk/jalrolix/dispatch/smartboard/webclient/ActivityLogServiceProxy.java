/*
 * Client proxy for activity logs, built on the generic service proxy. A log is looked up by its
 * source resource and a day. The listed source types are the kinds of resource a log may belong
 * to. Recalculation is a separate authenticated POST to the server.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.webservice.client.Client;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActivityLogServiceProxy extends GenericServiceProxy<ActivityLog> implements ActivityLogService {

	public ActivityLogServiceProxy(String host, ResourceJSONUtil<ActivityLog> rju) {
		super(host, rju);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return ActivityLog.class;
	}

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove types.
		return Arrays.asList(Employee.class, Customer.class, Route.class, ResourceGroup.class, ServiceAgreement.class, Command.class);
	}

	@Override
	public ActivityLog getActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String sourceId, LocalDate currentDay) {
		// The same day is passed as both bounds, so the query covers that one day. If several logs
		// match, it logs them as severe and returns the first; if none match, it returns null.
		List<ActivityLog> logs = getResourcesBySource(sourceType, sourceId, currentDay, currentDay);
		if(logs.size() > 1) {
			log.severe("More than one activity log for " + sourceId + " on " + currentDay);
		}

		return logs.isEmpty() ? null : logs.get(0);
	}

	@Override
	public void recalcActivityLogBySourceId(Class<? extends AbstractResource> sourceType, String id, LocalDate date) {
		checkOnlineStatus();
		try {
			// The id and date are URL-encoded because they become path segments; an id "a/b"
			// becomes "a%2Fb" instead of adding a segment.
			String Uid = URLEncoder.encode(id, "UTF-8");
			String Udate = URLEncoder.encode(DateFormatter.formatDateOnly(date), "UTF-8");
			String url = host + "/activity/activityprofile/update/" + Uid + "/" + Udate;
			// The body is empty because the path carries everything.
			Client.postAuth(url, "");
		} catch (Exception e) {
			// Failures are printed and not rethrown, so the call returns normally either way.
			e.printStackTrace();
		}
	}

	public void addResourceProperties(Class<? extends AbstractResource> sourceType, String resourceId, LocalDate firstDate, Map<String, String> propertyUpdateMap) {
		// It always throws, whatever the arguments.
		throw new OnlineException("Not supported in offline mode");
	}
}
