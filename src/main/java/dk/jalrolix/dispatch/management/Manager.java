/*
 * Runs one tenant's Quartz scheduler and registers the tenant's recurring maintenance jobs on it.
 * The constructor creates and starts a scheduler named by the tenant id. It then builds each job
 * with the shared services packed into its job data map and a cron trigger read from Properties,
 * and passes each one through scheduleJob. Jobs scheduled with triggerOnLeader wait in
 * immediateJobs until this node is cluster leader, and a leader-change handler retries them. stop
 * shuts the scheduler down and drops pending immediate runs.
 */
package dk.jalrolix.dispatch.management;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.management.jobs.CleanupDatabaseJob;
import dk.jalrolix.dispatch.management.jobs.GenerateDailyReportJob;
import dk.jalrolix.dispatch.management.jobs.InactivateServiceAgreementJob;
import dk.jalrolix.dispatch.management.jobs.LockDayRouteJob;
import dk.jalrolix.dispatch.management.jobs.RolloutExternalCalendarJob;
import dk.jalrolix.dispatch.management.jobs.TenantJob;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobStore;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

public class Manager implements JobScheduleManager {

    private final static Logger log = Logger.getLogger(Manager.class.getName());
    private final RouteCalendar routeCalendar;
    private final ReportService reportService;
    private final ServiceAgreementService serviceAgreementService;
    private final CustomerService customerService;
    private final EmployeeService employeeService;
    private final PropertyService propertyService;
    private final ValidationService validationService;
    private final UserAuthenticationService userService;
    private final NoteService noteService;
    private final RouteService routeService;
    private final DayRouteService dayRouteService;
    private final GeoDistanceService geoDistanceService;
    private final ActivityLogService activityLogService;
    private final Rota rota;
    private final ResourceProvider<Location> locationService;
    private Scheduler scheduler;
    private final ClusterService clusterService;
    private final Properties properties;
    /**
     * Jobs waiting for a one-off run on the leader. It is a concurrent set because both
     * scheduleJob and the leader-change handler modify it.
     */
    private final Set<JobDetail> immediateJobs = ConcurrentHashMap.newKeySet();

    public Manager(final ClusterService clusterService, final ServiceAgreementService serviceAgreementService,
                   final CustomerService customerService, final EmployeeService employeeService,
                   final RouteCalendar routeCalendar, final DayRouteService dayRouteService, final Rota rota,
                   final RouteService routeService, final ReportService reportService,
                   final PropertyService propertyService, final ValidationService validationService,
                   final UserAuthenticationService userService, final NoteService noteService,
                   final GeoDistanceService geoDistanceService,
                   final ActivityLogService activityLogService, final ResourceProvider<Location> locationService) {
        this.clusterService = clusterService;
        this.serviceAgreementService = serviceAgreementService;
        this.customerService = customerService;
        this.locationService = locationService;
        this.employeeService = employeeService;
        this.routeCalendar = routeCalendar;
        this.rota = rota;
        this.routeService = routeService;
        this.dayRouteService = dayRouteService;
        this.reportService = reportService;
        this.propertyService = propertyService;
        this.validationService = validationService;
        this.userService = userService;
        this.noteService = noteService;
        this.geoDistanceService = geoDistanceService;
        this.activityLogService = activityLogService;
        this.properties = new Properties(propertyService);
        // The scheduler is started first because every schedule call below ends in scheduleJob,
        // which uses it. An invalid cron string, or a service failing the type check in
        // addService, throws out of the constructor.
        startScheduler();
        scheduleDailyReportGeneration();
        scheduleDatabaseCleanup();
        scheduleLockDayRoutes();
        scheduleRolloutExternalCalendar();
        scheduleInactivateServiceAgreement();

        // The handler ignores the reported flag and lets runImmediateJob ask the cluster service
        // itself. It iterates over a copy, so jobs removed during the loop do not disturb it.
        clusterService.leaderChanged().addHandler((x, isLeader) -> List.copyOf(immediateJobs).forEach(this::runImmediateJob));
    }

    private void runImmediateJob(JobDetail job) {
        // remove succeeds for only one caller, so a job is triggered at most once even if the
        // handler and scheduleJob reach it together. On a non-leader node the job stays queued. A
        // failed trigger is only logged and is not retried, since the job was already removed.
        if (clusterService.isLeader() && immediateJobs.remove(job)) {
            try {
                scheduler.triggerJob(job.getKey());
            } catch (SchedulerException e) {
                log.log(Level.SEVERE, "Error scheduling job on leader change" + e.getMessage(), e);
            }
        }
    }

    private void startScheduler() {
        try {
            // The class lock serialises use of the shared DirectSchedulerFactory between Manager
            // instances. The scheduler is created and then looked up under the tenant id, so each
            // tenant gets its own named scheduler.
            synchronized (Manager.class) {
                // One worker thread at normal priority 5, so this tenant's jobs run one at a time.
                SimpleThreadPool threadPool = new SimpleThreadPool(1, 5);
                threadPool.setThreadNamePrefix(propertyService.getTenantId());
                threadPool.initialize();

                // Jobs and triggers live only in memory; the constructor registers them again each
                // time a Manager is built.
                JobStore jobStore = new RAMJobStore();
                DirectSchedulerFactory.getInstance().createScheduler(
                        propertyService.getTenantId(), //Scheduler name
                        propertyService.getTenantId(), //Id
                        threadPool,
                        jobStore
                );

                scheduler = DirectSchedulerFactory.getInstance().getScheduler(propertyService.getTenantId());
            }

            scheduler.start();

        } catch (SchedulerException e) {
            log.log(Level.SEVERE, "Error starting Quartz scheduler (for more details set log level to FINER)" + e.getMessage(), e);
        }
    }

    @Override
    public void scheduleJob(JobDetail job, Trigger trigger, boolean triggerOnLeader) {
        // Only TenantJob subclasses are accepted; any other job is logged and dropped without
        // being scheduled.
        if (!TenantJob.class.isAssignableFrom(job.getJobClass())) {
            log.log(Level.SEVERE, "Error scheduling job. Must inherit TenantJob. Jobclass=" + job.getJobClass().getSimpleName());
            return;
        }
        // Every accepted job gets the cluster and property services whatever the caller put in its
        // map, and existing entries under those class names are replaced.
        JobScheduleManager.addService(ClusterService.class, clusterService, job.getJobDataMap());
        JobScheduleManager.addService(PropertyService.class, propertyService, job.getJobDataMap());
        try {
            // The cron text is used only for the log line below; triggers that are not cron
            // triggers show "?".
            String cron = "?";
            if (trigger instanceof CronTriggerImpl) {
                cron = ((CronTriggerImpl) trigger).getCronExpression();
            }

            scheduler.scheduleJob(job, trigger);

            // The job is queued before runImmediateJob, so a node that is not leader yet still
            // leaves it for the leader-change handler to run later.
            if (triggerOnLeader) {
                immediateJobs.add(job);
                runImmediateJob(job);
            }
            log.log(Level.INFO, String.format("Scheduling job, job=%s, key=%s, trigger=%s", job.getJobClass().getSimpleName(), job.getKey(), cron));
        } catch (SchedulerException e) {
            log.log(Level.SEVERE, "Error scheduling job " +e.getMessage(), e);
        }
    }

    public void triggerJob(String jobId) throws SchedulerException {
        // Jobs are grouped by tenant id, so jobId is the name given in withIdentity, e.g.
        // "cleanupDatabase".
        scheduler.triggerJob(new JobKey(jobId, propertyService.getTenantId()));
    }

    public List<String> getJobIds() throws SchedulerException {
        // Returns just the job names, which is the form triggerJob accepts back.
        return scheduler.getJobKeys(GroupMatcher.anyJobGroup()).stream().map(JobKey::getName).collect(Collectors.toList());
    }


    @SuppressWarnings({"unchecked"})
    private void addKnownServices(JobDataMap params) {
        // Each service is stored under its class name so jobs can fetch it with
        // JobScheduleManager.getService. PropertyService is put here and again in scheduleJob,
        // where the second put replaces it with the same object.
        JobScheduleManager.addService(RouteCalendar.class, routeCalendar, params);
        JobScheduleManager.addService(Rota.class, rota, params);
        JobScheduleManager.addService(DayRouteService.class, dayRouteService, params);
        JobScheduleManager.addService(RouteService.class, routeService, params);
        JobScheduleManager.addService(ReportService.class, reportService, params);
        JobScheduleManager.addService(ServiceAgreementService.class, serviceAgreementService, params);
        JobScheduleManager.addService(CustomerService.class, customerService, params);
        JobScheduleManager.addService(EmployeeService.class, employeeService, params);
        JobScheduleManager.addService(PropertyService.class, propertyService, params);
        JobScheduleManager.addService(ValidationService.class, validationService, params);
        JobScheduleManager.addService(UserAuthenticationService.class, userService, params);
        JobScheduleManager.addService(NoteService.class, noteService, params);
        JobScheduleManager.addService(GeoDistanceService.class, geoDistanceService, params);
        JobScheduleManager.addService(ActivityLogService.class, activityLogService, params);
        JobScheduleManager.addService(LocationService.class, locationService, params);
    }


    private void scheduleDailyReportGeneration() {
        // The daily report job is registered only when an output directory is configured, since
        // that setting has no default.
        if (properties.isDailyReportActivated()) {
            JobDataMap params = new JobDataMap();
            addKnownServices(params);

            // Job and trigger both go in the tenant id group, which triggerJob depends on when it
            // builds its key.
            JobDetail job = newJob(GenerateDailyReportJob.class)
                    .withIdentity("generateDailyReport", propertyService.getTenantId())
                    .usingJobData(params)
                    .build();

            Trigger trigger = newTrigger()
                    .withIdentity("dailyTrigger", propertyService.getTenantId())
                    .withSchedule(cronSchedule(properties.getDailyReportCron()))
                    .build();

            scheduleJob(job, trigger, false);
        }
    }

    private void scheduleDatabaseCleanup() {
        JobDataMap params = new JobDataMap();
        addKnownServices(params);

        JobDetail job = newJob(CleanupDatabaseJob.class)
                .withIdentity("cleanupDatabase", propertyService.getTenantId())
                .usingJobData(params)
                .build();

        Trigger trigger = newTrigger()
                .withIdentity("dailyDatabaseCleanup", propertyService.getTenantId())
                .withSchedule(cronSchedule(properties.getVisitCleanupCron()))
                .build();

        scheduleJob(job, trigger, false);
    }

    private void scheduleLockDayRoutes() {
        JobDataMap params = new JobDataMap();
        addKnownServices(params);

        // Job and trigger share the name from Properties. Quartz keeps job keys and trigger keys
        // apart, so the shared name does not clash.
        JobDetail job = newJob(LockDayRouteJob.class)
            .withIdentity(Properties.LOCK_DAYROUTE_CRON, propertyService.getTenantId())
            .usingJobData(params)
            .build();

        Trigger trigger = newTrigger()
            .withIdentity(Properties.LOCK_DAYROUTE_CRON, propertyService.getTenantId())
            .withSchedule(cronSchedule(properties.getLockDayRoutesCron()))
            .build();

        scheduleJob(job, trigger, false);
    }

    private void scheduleRolloutExternalCalendar() {
        JobDataMap params = new JobDataMap();
        addKnownServices(params);

        JobDetail job = newJob(RolloutExternalCalendarJob.class)
            .withIdentity(Properties.ROLLOUT_EXTERNAL_CALENDAR_CRON, propertyService.getTenantId())
            .usingJobData(params)
            .build();

        Trigger trigger = newTrigger()
            .withIdentity(Properties.ROLLOUT_EXTERNAL_CALENDAR_CRON, propertyService.getTenantId())
            .withSchedule(cronSchedule(properties.getRolloutExternalCalendarCron()))
            .build();

        scheduleJob(job, trigger, false);
    }

    private void scheduleInactivateServiceAgreement() {
        JobDataMap params = new JobDataMap();
        addKnownServices(params);

        JobDetail job = newJob(InactivateServiceAgreementJob.class)
            .withIdentity(Properties.INACTIVATE_SERVICEAGREEMENT_CRON, propertyService.getTenantId())
            .usingJobData(params)
            .build();

        Trigger trigger = newTrigger()
            .withIdentity(Properties.INACTIVATE_SERVICEAGREEMENT_CRON, propertyService.getTenantId())
            .withSchedule(cronSchedule(properties.geInactivateServiceAgreementCron()))
            .build();

        scheduleJob(job, trigger, false);
    }



    public void stop() {
        try {
            // shutdown(true) waits for running jobs to finish, and a second stop call skips it
            // once the scheduler reports that it is shut down.
            if (!scheduler.isShutdown()) {
                scheduler.shutdown(true);
            }
        } catch (SchedulerException e) {
            log.log(Level.WARNING, "Error shutting down Quartz scheduler (for more details set log level to FINER)" + e.getMessage(), e);
        }
        // Pending immediate runs are dropped, so a later leader change finds nothing left to
        // trigger.
        this.immediateJobs.clear();
    }
}
