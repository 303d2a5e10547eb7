package dk.jalrolix.dispatch.sla;

import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.ActiveResource;

/**
 * Named resource that can be active or inactive; its data lives in string properties keyed by the
 * constants below.
 */
public interface SLA extends AbstractNamedResource, ActiveResource
{
	public static final String PROPERTY_ID_PATTERN = "pattern"; // A property which can be used for matching SLA IDs in SLAService.lookupSLA
	public static final String PROPERTY_ID_DESCRIPTION = "description"; // Property for describing the SLA
}
