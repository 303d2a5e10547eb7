/*
 * Reads a tenant's management settings from the managementconfiguration resource of the property
 * service, falling back to built-in defaults. The cron getters return Quartz cron strings, and the
 * day-count getters parse their text into int. The three public cron keys double as job and
 * trigger names in Manager.
 */
package dk.jalrolix.dispatch.management;

import dk.jalrolix.dispatch.property.PropertyService;

public class Properties {

    public static final String MANAGEMENT_BOOKKEEPING = "managementbookkeeping";
    private static final String MANAGEMENT_CONFIGURATION = "managementconfiguration";
    private static final String DAILY_REPORT_OUTPUT_DIRECTORY = "dailyReportOutputDirectory";
    private static final String DAILY_REPORT_CRON = "dailyReportCron";
    private static final String DAILY_REPORT_CRON_DEFAULT = "0 0 1,17 ? * *";  //At 01 and 17.
    private static final String VISIT_CLEANUP_BEFORE_DAYS = "visitCleanupDatabaseBeforeDays";
    /**
     * Day counts are stored as text and parsed when read, so their defaults are strings too.
     */
    private static final String VISIT_CLEANUP_BEFORE_DAYS_DEFAULT = "300";
    private static final String VISIT_CLEANUP_CRON = "visitCleanupDatabaseCron";
    private static final String VISIT_CLEANUP_CRON_DEFAULT = "0 15 1 ? * *"; //At 01:15 
    private static final String USER_CLEANUP_BEFORE_DAYS = "userCleanupDatabaseBeforeDays";
    private static final String USER_CLEANUP_BEFORE_DAYS_DEFAULT = "3";
    private static final String NOTE_CLEANUP_BEFORE_DAYS = "noteCleanupDatabaseBeforeDays";
    private static final String NOTE_CLEANUP_BEFORE_DAYS_DEFAULT = "60";
    public final static String LOCK_DAYROUTE_CRON = "lockDayRoute";
    private final static String LOCK_DAYROUTE_CRON_DEFAULT = "0 0/10 6-23 ? * *"; // Every tenth minute, from 06 to 23
    public final static String ROLLOUT_EXTERNAL_CALENDAR_CRON = "rolloutExternalCalendar";
    private final static String ROLLOUT_EXTERNAL_CALENDAR_CRON_DEFAULT = "0 0 3 ? * *"; // At 03:00 every day
    public final static String INACTIVATE_SERVICEAGREEMENT_CRON = "inactivateServiceAgreement";
    private final static String INACTIVATE_SERVICEAGREEMENT_CRON_DEFAULT = "0 30 3 ? * *"; // At 03:30 every day
    public PropertyService propertyService ;

    public Properties (PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    public String getProperty(String key, String defaultValue) {
        // The resource is requested on every call and nothing is cached here. A key absent from it
        // yields defaultValue, while any value that is present, even an empty one, is returned as
        // is.
        String value = propertyService.getResource(MANAGEMENT_CONFIGURATION).getProperty(key);
        return value != null ? value : defaultValue;
    }

    public String getDailyReportOutputDirectory() {
        // There is no default here, so null means that no directory is configured.
        return getProperty(DAILY_REPORT_OUTPUT_DIRECTORY, null);
    }

    public boolean isDailyReportActivated() {
        return getDailyReportOutputDirectory() != null;
    }

    public String getDailyReportCron()  {
        return getProperty(DAILY_REPORT_CRON, DAILY_REPORT_CRON_DEFAULT);
    }

    public int getVisitCleanupDatabaseBeforeDays() {
        String p = getProperty(VISIT_CLEANUP_BEFORE_DAYS, VISIT_CLEANUP_BEFORE_DAYS_DEFAULT);
        // Integer.parseInt turns "300" into 300 and throws NumberFormatException for a configured
        // value that is not a whole number, e.g. "30d".
        return Integer.parseInt(p);
    }

    public String getVisitCleanupCron() {
        return getProperty(VISIT_CLEANUP_CRON, VISIT_CLEANUP_CRON_DEFAULT);
    }

    public int getUserCleanupDatabaseBeforeDays() {
        String p = getProperty(USER_CLEANUP_BEFORE_DAYS, USER_CLEANUP_BEFORE_DAYS_DEFAULT);
        return Integer.parseInt(p);
    }

    public int getNoteCleanupDatabaseBeforeDays() {
        String p = getProperty(NOTE_CLEANUP_BEFORE_DAYS, NOTE_CLEANUP_BEFORE_DAYS_DEFAULT);
        return Integer.parseInt(p);
    }

    public String getLockDayRoutesCron() {
        return getProperty(LOCK_DAYROUTE_CRON, LOCK_DAYROUTE_CRON_DEFAULT);
    }

    public String getRolloutExternalCalendarCron() {
        return getProperty(ROLLOUT_EXTERNAL_CALENDAR_CRON, ROLLOUT_EXTERNAL_CALENDAR_CRON_DEFAULT);
    }
    
    /**
     * Manager uses this for the service agreement inactivation job; with defaults it runs half an
     * hour after the external calendar rollout.
     */
    public String geInactivateServiceAgreementCron() {
        return getProperty(INACTIVATE_SERVICEAGREEMENT_CRON, INACTIVATE_SERVICEAGREEMENT_CRON_DEFAULT);
    }

}
