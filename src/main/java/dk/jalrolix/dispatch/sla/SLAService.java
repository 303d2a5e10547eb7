package dk.jalrolix.dispatch.sla;

import dk.jalrolix.dispatch.resource.ResourceService;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

public interface SLAService extends ResourceService<SLA>
{
	/**
	 * Name of the property set holding SLA resources; SLAServiceImpl passes it to its base class.
	 */
	public static final String SLA_PROPERTYSET = "sla";
	
	/**
	 * Returns the SLA matching the key provided. The key is matched using 
	 * regular expressions available for SLA in the resource property 'pattern'.  
	 */
	public SLA lookupSLA(String key);
	
	/**
	 * Reports measurement to the service. Measurements of active SLAs are then
	 * raised on the measurement stream.
	 */
	public void reportSLAMeasurement(SLAMeasurement measurement);
	
	/**
	 * Events related to Measurement previously reported using reportSLAMeasurement.
	 */
	public Event<EventHandler<ValueEventArgs<SLAMeasurement>>> slaMeasurements();
}
