package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.management.jobs.TenantJob;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;

import dk.au.perpos.core.webservice.UrlTools;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

/**
 * Scheduled synchronization of the employees from the Sympa export named by the property
 * "employeeUrl" of the "sympa" property set; the cron is "employeeSyncCron" of the same set.
 * Nothing is scheduled while no export is named.
 */
public class EmployeeSynchronizerJob extends TenantJob {

    private static final Logger log = Logger.getLogger(EmployeeSynchronizerJob.class.getName());

    public static final String SYMPA_PROPERTY_SET = "sympa";
    public static final String EMPLOYEE_URL = "employeeUrl";
    public static final String EMPLOYEE_SYNC_CRON = "employeeSyncCron";
    private static final String EMPLOYEE_SYNC_CRON_DEFAULT = "0 0/30 * ? * *"; // Every half hour

    public static void scheduleJob(JobScheduleManager jobScheduleManager, EmployeeService employeeService,
            ActivityLogService activityLogService, ActivityTypeService activityTypeService,
            QualificationService qualificationService, PropertyService propertyService,
            ResourceGroupService resourceGroupService, GeoLocationService geoLocationService) {
        if (getEmployeeUrl(propertyService) == null) {
            log.info("No Sympa employee export configured, employee synchronization is not scheduled");
            return;
        }
        JobDataMap params = new JobDataMap();
        JobScheduleManager.addService(EmployeeService.class, employeeService, params);
        JobScheduleManager.addService(ActivityLogService.class, activityLogService, params);
        JobScheduleManager.addService(ActivityTypeService.class, activityTypeService, params);
        JobScheduleManager.addService(QualificationService.class, qualificationService, params);
        JobScheduleManager.addService(PropertyService.class, propertyService, params);
        JobScheduleManager.addService(ResourceGroupService.class, resourceGroupService, params);
        JobScheduleManager.addService(GeoLocationService.class, geoLocationService, params);

        JobDetail job = newJob(EmployeeSynchronizerJob.class)
                .withIdentity("sympaEmployeeSync", propertyService.getTenantId())
                .usingJobData(params)
                .build();

        Trigger trigger = newTrigger()
                .withIdentity("sympaEmployeeSync", propertyService.getTenantId())
                .withSchedule(cronSchedule(PropertySetValue.getStringValue(propertyService, SYMPA_PROPERTY_SET,
                        EMPLOYEE_SYNC_CRON, EMPLOYEE_SYNC_CRON_DEFAULT).get()))
                .build();

        jobScheduleManager.scheduleJob(job, trigger, true);
    }

    private static String getEmployeeUrl(PropertyService propertyService) {
        return PropertySetValue.getStringValue(propertyService, SYMPA_PROPERTY_SET, EMPLOYEE_URL, null).get();
    }

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        PropertyService propertyService = serviceProvider.getService(PropertyService.class);
        String url = getEmployeeUrl(propertyService);
        if (url == null) {
            return;
        }
        EmployeeSynchronizer synchronizer = new EmployeeSynchronizer(
                serviceProvider.getService(EmployeeService.class),
                DutyRosterServiceFactory.wrap(propertyService, serviceProvider.getService(ActivityLogService.class)),
                serviceProvider.getService(ActivityTypeService.class),
                serviceProvider.getService(QualificationService.class),
                serviceProvider.getService(ResourceGroupService.class),
                serviceProvider.getService(GeoLocationService.class));
        try {
            synchronizer.synchronize(UrlTools.toURL(url));
        } catch (Exception ex) {
            log.log(Level.SEVERE, "Could not synchronize employees from Sympa, url=" + url, ex);
        }
    }
}
