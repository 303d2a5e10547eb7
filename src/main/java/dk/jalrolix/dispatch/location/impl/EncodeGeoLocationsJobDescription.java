/*
 * Describes the encodeGeoLocations Quartz job: it stores the GeoLocationService in the job data
 * map so that EncodeGeoLocationsJob can obtain it from its service manager, and it reads the
 * schedule from the property encodeGeoLocationsCron, falling back to a daily default.
 */
package dk.jalrolix.dispatch.location.impl;

import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.management.Properties;
import dk.jalrolix.dispatch.management.jobs.TenantJobDescription;
import dk.jalrolix.dispatch.property.PropertyService;

import org.quartz.Job;
import org.quartz.JobDataMap;

/**
 * Job descriptor for encoding GeoLocations
 */
public class EncodeGeoLocationsJobDescription implements TenantJobDescription {

    /**
     * Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so this
     * default fires at 00:45:04 every day.
     */
    private static final String PROCESS_UNPROCESSED_CRON_DEFAULT = "4 45 0 ? * *";

    private final JobDataMap params;
    private final String cron;

    public EncodeGeoLocationsJobDescription(PropertyService propertyService, GeoLocationService service) {
        this.params = new JobDataMap();

        JobScheduleManager.addService(GeoLocationService.class, service, params);

        Properties properties = new Properties(propertyService);
        // The property name is built from getId(), so it is "encodeGeoLocationsCron"; changing the
        // id also changes which property is read.
        cron = properties.getProperty(getId() + "Cron", PROCESS_UNPROCESSED_CRON_DEFAULT);
    }

    @Override
    public String getId() {
        return "encodeGeoLocations";
    }

    @Override
    public Class<? extends Job> getJobClass() {
        return EncodeGeoLocationsJob.class;
    }

    @Override
    public String getCron() {
        return cron;
    }

    @Override
    public JobDataMap getJobDataMap() {
        return params;
    }

    @Override
    public boolean triggerOnLeader() {
        return true;
    }
}
