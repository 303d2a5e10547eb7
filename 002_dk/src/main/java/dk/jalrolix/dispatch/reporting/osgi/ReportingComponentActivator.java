package dk.jalrolix.dispatch.reporting.osgi;

import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.reporting.impl.DefaultReportService;

/**
 * All reporting behaviour comes from DefaultReportService. Activate and deactivate do nothing, and
 * there is no help text.
 */
public class ReportingComponentActivator extends DefaultReportService implements CommandProvider, ServerModule {

	@Override
	public void activate() {}

	@Override
	public void deactivate() {}
	
	@Override
	public String getHelp() {
		return null;
	}

}
