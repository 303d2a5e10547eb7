/*
 * Stores SLA resources in the "sla" property set and adds regex key lookup and a measurement event
 * stream. The three overridden factory methods build SLAImpl instances for the
 * PropertyResourceServiceImpl base. lookupSLA tests each resource's pattern property against the
 * key, compiling each distinct pattern text once into a shared cache. reportSLAMeasurement passes
 * on only measurements whose SLA is active to the handlers subscribed through slaMeasurements.
 */
package dk.jalrolix.dispatch.sla.impl;

import dk.jalrolix.dispatch.property.PropertyResourceServiceImpl;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.sla.SLAMeasurement;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.version.Version;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class SLAServiceImpl extends PropertyResourceServiceImpl<SLA> implements SLAService
{
	private EventHandlerCollection<ValueEventArgs<SLAMeasurement>> measurementStream = new EventHandlerCollection<>();
	/**
	 * Maps pattern text to its compiled Pattern and only grows. computeIfAbsent on
	 * ConcurrentHashMap compiles each text at most once, even when lookups overlap.
	 */
	private Map<String, Pattern> patterns = new ConcurrentHashMap<>();

	public SLAServiceImpl(PropertyService propertyService)
	{
		super(propertyService, SLAService.SLA_PROPERTYSET);
	}

	@Override
	protected SLA createResource(String id, String name, Map<String, String> properties, Version version) 
	{
		return new SLAImpl(id, name, properties, version);
	}

	@Override
	public SLA getDeletedVersion(SLA old, Version v)
	{
		return new SLAImpl(old.getId(), old.getName(), old.getProperties(), v);
	}

	@Override
	protected SLA getResourceUpdateInstance(SLA model, Map<String, String> properties, Version v)
	{
		// Keeps the id and name of the model and takes only the new properties and version.
		return new SLAImpl(model.getId(), model.getName(), properties, v);
	}
	
	private boolean matches(SLA sla, String key)
	{
		// An SLA without a pattern property matches no key; ConcurrentHashMap rejects a null key.
		String pattern = sla.getProperty(SLA.PROPERTY_ID_PATTERN);
		if(pattern == null)
		{
			return false;
		}
		Pattern p = patterns.computeIfAbsent(pattern, x -> Pattern.compile(pattern));
		// find() searches for a match anywhere in the key. For example, pattern "B" matches key
		// "ABC"; an anchored pattern such as "^B$" is needed for a whole-key match.
		return p.matcher(key).find();
	}

	@Override
	public SLA lookupSLA(String key)
	{
		// Returns the first matching SLA in the order getResources yields, or null when none
		// match. When several patterns match, that order decides the result.
		return getResources().stream().filter(sla -> matches(sla, key)).findFirst().orElse(null);
	}

	@Override
	public void reportSLAMeasurement(SLAMeasurement m)
	{
		// Measurements for inactive SLAs are dropped without notice; getSla() must not be null
		// here.
		if(m.getSla().isActive())
		{
			// Possible use a threadpool for thsi stream.
			measurementStream.raise(this, new ValueEventArgs<>(m));
		}
	}

	@Override
	public Event<EventHandler<ValueEventArgs<SLAMeasurement>>> slaMeasurements()
	{
		return measurementStream;
	}
}
