/*
 * Named, versioned SLA resource whose activity is all-or-nothing. isActive delegates to
 * ActiveResourceUtil, and the date-based checks ignore their arguments and follow that single
 * flag.
 */
package dk.jalrolix.dispatch.sla.impl;

import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SLAImpl extends NamedResource implements SLA
{
	public SLAImpl(String id, String name, Map<String, String> prop, Version v)
	{
		super(id, name, prop, v);
	}

	@Override
	public boolean isActive()
	{
		return ActiveResourceUtil.isActive(this);
	}

	@Override
	public boolean isActiveOn(LocalDate date)
	{
		return isActive();
	}

	/**
	 * Suspended exactly when inactive; date and timeOfDay play no part.
	 */
	@Override
	public boolean isSuspendedOn(LocalDate date, int timeOfDay)
	{
		return !isActive();
	}

	/**
	 * Builds a new empty set on each call, so an SLA never reports inactive periods.
	 */
	@Override
	public SortedSet<ActiveResourceInactivePeriod> getInactivePeriods()
	{
		return new TreeSet<>();
	}
}
