/*
 * Resource attribute with id "slaName" whose value for an SLA is that SLA's name.
 */
package dk.jalrolix.dispatch.sla.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.sla.SLA;

public class SLAName extends AbstractResourceAttribute<SLA>
{
	public static final String DEFAULT_ID = "slaName";

	public SLAName()
	{
		super(DEFAULT_ID);

	}
	@Override
	public Object getAttribute(SLA v)
	{
		return v.getName();
	}

}
