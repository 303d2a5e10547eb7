/*
 * Publishes an unauthenticated health endpoint that gathers each monitored service's health and
 * status into one JSON report with the release version. A report is rebuilt on every GET and
 * stored in a shared field. When a positive refresh rate is given, setting the tenant id also
 * starts a scheduled task that rebuilds the same field.
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.basis.MonitorableService;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorServlet implements Webservice
{
	/**
	 * Holds the last built report; both the request path and the scheduled task overwrite it.
	 */
	private JSONObject healthResult = null;
	private final Logger log = Logger.getLogger(getClass().getName());
	private final Collection<MonitorableService> monitoredServices;
	private final int autoRefreshRate;
	
	@Operations(operations = { ResourceHandler.Operation.Get })
	public class SummarizedMonitoring extends ResourceHandler
	{

		@Override
		public void setTenantId(String tenantId)
		{
			super.setTenantId(tenantId);
			// A rate of zero or less disables background refresh. Otherwise the first run starts
			// at once, then repeats every autoRefreshRate milliseconds on a tenant-bound executor.
			if(autoRefreshRate > 0)
			{
				TenantExecutors.newSingleThreadScheduledExecutor(getTenantId(), "Keep-alive-auto-monitoring")
				.scheduleAtFixedRate(() -> {
					try
					{
						calculateHealthResult();
					}
					catch (JSONException e)
					{
						log.log(Level.SEVERE, "Error generating health message", e);
					}
				}, 0, autoRefreshRate, TimeUnit.MILLISECONDS);
			}
		}

		public String getResourceURI()
		{
			return "health";
		}
		
		@Description("Get current monitoring status.")
		public JSONObject doGet(HttpServletRequest request,
				String[] resources) throws ResourceException, JSONException
		{
			// Rebuilds the report first, so the response reflects the current state rather than
			// the last scheduled run.
			calculateHealthResult();
			return healthResult;
		}
		
		private void calculateHealthResult() throws JSONException
		{
			log.info("Calculating health status");
			JSONArray services = new JSONArray();
			JSONObject result = new JSONObject();
			result.put("version", Release.getVersionName());
			result.put("services", services);
			// Starts true and drops to false if any service reports unhealthy or throws; with no
			// services the report is healthy.
			boolean allServicesAreHealthy = true;
			for(MonitorableService service : monitoredServices)
			{
				JSONObject serviceStatus = new JSONObject();
				serviceStatus.put("name", service.getClass().getName());
				try {
					boolean isHealthy = service.isHealthy();
					
					if(!isHealthy) allServicesAreHealthy = false;
					serviceStatus.put("healthy", isHealthy);
					JSONObject status = service.getStatus();
					// A null status becomes an empty object so every entry carries a status key.
					serviceStatus.put("status", status == null? new JSONObject(): status);
				}catch(Exception e)
				{
					allServicesAreHealthy = false;
					serviceStatus.put("healthy", false);
					serviceStatus.put("lastErrorMessage", e.getMessage());					
				}				
				services.put(serviceStatus);
			}
			result.put("healthy", allServicesAreHealthy);
			// The field is set only after the whole report is built.
			healthResult = result;
		}
	}
	
	public MonitorServlet(Collection<MonitorableService> monitoredServices, int autoRefreshRate)
	{
		this.monitoredServices = monitoredServices;
		this.autoRefreshRate = autoRefreshRate;
	}
	
	public ResourceHandler[] getHandlers()
	{
		return new ResourceHandler[] {new SummarizedMonitoring()};
	}
	
	public boolean isAuthenticationRequired()
	{
		return false;
	}
	
}
