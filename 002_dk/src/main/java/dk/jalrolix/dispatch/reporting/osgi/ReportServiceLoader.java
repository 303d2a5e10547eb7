package dk.jalrolix.dispatch.reporting.osgi;

/**
 * Each call creates a new activator; no instance is shared.
 */
public class ReportServiceLoader {

	public static ReportingComponentActivator load() {	
		return new ReportingComponentActivator();
	}
	
}
