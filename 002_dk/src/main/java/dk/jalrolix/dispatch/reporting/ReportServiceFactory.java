package dk.jalrolix.dispatch.reporting;

import dk.jalrolix.dispatch.reporting.impl.DefaultReportService;

/**
 * Report service factory
 */
public class ReportServiceFactory {
    
    /**
     * Returns a new DefaultReportService on every call; no instance is shared.
     */
    public static ReportService getReportService() {
        return new DefaultReportService();
    }
    
}
