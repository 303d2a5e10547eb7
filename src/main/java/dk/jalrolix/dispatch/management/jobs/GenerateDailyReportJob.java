/*
 * Writes JSON day reports for today and the following six days into a directory named after
 * today's date. execute gathers the services the report needs from the job's provider. It passes
 * them, with a Properties wrapper over the property service, to dailyReport. dailyReport hands
 * each day in turn to ReportService.generateDayReport with its own output file. The directory path
 * goes through the environment's tenant-specific data path lookup before it is used.
 */
package dk.jalrolix.dispatch.management.jobs;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.management.JobResourceServiceManager;
import dk.jalrolix.dispatch.management.Properties;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenerateDailyReportJob extends TenantJob {

    private static final Logger log = Logger.getLogger(GenerateDailyReportJob.class.getName());

    @Override
    public void execute(JobResourceServiceManager serviceProvider) {
        log.info("Executing scheduled job start: " + this.getClass().getSimpleName());
        CustomerService customerService = serviceProvider.getService(CustomerService.class);
        EmployeeService employeeService = serviceProvider.getService(EmployeeService.class);
        RouteCalendar calendarService = serviceProvider.getService(RouteCalendar.class);
        RouteService routeService = serviceProvider.getService(RouteService.class);
        ReportService reportService = serviceProvider.getService(ReportService.class);
        GeoDistanceService geoDistanceService = serviceProvider.getService(GeoDistanceService.class);
        PropertyService propertyService = serviceProvider.getService(PropertyService.class);
        ActivityLogService activityLogService = serviceProvider.getService(ActivityLogService.class);
        ResourceProvider<Location> locationService = serviceProvider.getService(LocationService.class);
        dailyReport(customerService, employeeService, calendarService, routeService,
                reportService, geoDistanceService, propertyService, new Properties(propertyService), activityLogService, locationService);
        log.info("Executing scheduled job end: " + this.getClass().getSimpleName());
    }

    public static void dailyReport(CustomerService customerService, EmployeeService employeeService,
            RouteCalendar routeCalendar, RouteService routeService,
            ReportService reportService, GeoDistanceService geoDistanceService,
            PropertyService propertyService, Properties properties,
            ActivityLogService activityLogService,
            ResourceProvider<Location> locationService) {
        LocalDate date = LocalDate.now();
        // The directory name uses the start date only, so a run on day D places the files for D
        // through D+6 all under "Daily-report-" followed by D in yyyy-MM-dd form.
        Path dailyReportPath = Paths.get(properties.getDailyReportOutputDirectory(), "Daily-report-" + new SimpleDateFormat("yyyy-MM-dd").format(TimeUtility.asDate(date)));
        File dir = propertyService.getEnvironmentPropertyUtils().getSafeTenantSpecificDataPath(dailyReportPath).toFile();
        // mkdirs also returns false when the directory already exists from an earlier run, so the
        // warning branch covers that case too; the loop below runs either way.
        if (dir.mkdirs()) {
            log.info("Created directory for daily report: " + dir.getAbsolutePath());
        } else {
            log.warning("Failed to create directory for daily report: " + dir.getAbsolutePath());
        }
        // Seven iterations cover a one-week window starting today; each file name carries the date
        // of the day it reports on, not the directory's date.
        for (int i = 0; i < 7; i++) {
            File file = new File(dir, "Daily-report-" + new SimpleDateFormat("yyyy-MM-dd").format(TimeUtility.asDate(date)) + ".json");
            // An IOException for one day is logged and the loop moves on to the next day; other
            // exceptions are not caught here and end the run.
            try {
                reportService.generateDayReport(customerService, employeeService,
                        routeCalendar, routeService, geoDistanceService,
                        propertyService, activityLogService, locationService, date, file);
            } catch (IOException e) {
                log.log(Level.WARNING, "IO error generating daily report: " + e.getMessage(), e);
            }
            // LocalDate is immutable, so the advanced date must be assigned back for the next file
            // name and report.
            date = date.plusDays(1);
        }
    }

}
