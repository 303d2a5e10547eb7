package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.employee.AuditLog;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeServiceProxy extends GenericServiceProxy<Employee> implements EmployeeService {

    public EmployeeServiceProxy(String host, ResourceJSONUtil<Employee> util, GeoLocationServiceProxy gls) {
        super(host, util);
        // The handler casts the event to VersionRefreshResourceEvent and its updated value to
        // GeoLocation, so any other event or value type fails with ClassCastException.
        gls.resourceUpdated().addRefreshHandler((source, event) -> {
            VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
            // Matching employees are only cleared from the trunk cache here and are not fetched
            // again, whereas LocationServiceProxy refetches its matches at once.
            for (Employee c : getResources(null, -1, null)) {
                if (GeoLocatedResource.refersTo(c, (GeoLocation) e.getUpdated())) {
                    clearCache(c, ResourceBranchFilter.trunk);
                }
            }
        });
        // Each employee update passes every geo-location of the updated employee to gls.cache, so
        // the two caches carry the same geo-location values.
        resourceUpdated.addRefreshHandler((source, event) -> {
            VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
            ((Employee) e.getUpdated()).getGeoLocations().forEach(gl -> gls.cache(gl));
        });
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Employee.class;
    }

    @Override
    public Employee getResource(String id, ResourceBranchFilter branch) {
        // A null id, or one that User reports as the system admin, gets null without any
        // lookup.
        if (id != null && !User.isSystemAdmin(id)) {
            return super.getResource(id, branch);
        }
        return null;
    }

    public void silentFetchEmployee(String id) {
        String s;
        JSONObject json;
        try {
            // The id is URL-encoded so that characters such as slashes or spaces stay inside one
            // path segment of the request.
            String urlId = URLEncoder.encode(id, "UTF-8");
            s = Client.getAuth(host + "/resources/employee/ids/" + urlId);
            json = new JSONObject(s);
            // The parsed employee goes into the cache through super.cache, and nothing is returned
            // to the caller.
            super.cache(util.getResourceFromJSON(json));
            return;
        } catch (ClientException | JSONException | ParseException | UnsupportedEncodingException e) {
            // Every failure, whether in the network call, JSON parsing or encoding, is rethrown as
            // OnlineException with only the message; the original exception is not attached as its
            // cause.
            throw new OnlineException(e.getMessage());
        }
    }

    public void reportAuditLog(AuditLog auditLog) {
        throw new OnlineException("Not implemented");
    }

    public Event<EventHandler<ValueEventArgs<AuditLog>>> auditLogs() {
        throw new OnlineException("Not implemented");
    }

}
