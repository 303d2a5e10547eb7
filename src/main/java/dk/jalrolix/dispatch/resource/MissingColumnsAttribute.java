/*
 * An attribute with id "missingColumns" that shows a fixed message naming the report id it was
 * built with.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class MissingColumnsAttribute<R extends AbstractResource> extends AbstractResourceAttribute<R>  {
	public static final String DEFAULT_ID = "missingColumns";
	
	private String reportId;
	
	public MissingColumnsAttribute(String reportId) {
		super(DEFAULT_ID);
		this.reportId = reportId;
	}
	
	@Override
	public Object getAttribute(AbstractResource r) {
		// Ignores the resource: every call returns the same text for this report id.
		return "Ingen kolonner sat op for visning " + reportId;
	}
}
