/*
 * Provides the management module's console commands and job scheduling, using collaborating
 * services that are stored by the bind methods. The bind methods must all run before activate(),
 * which builds the Properties wrapper from the property service and creates the Manager from the
 * bound services. deactivate() stops that Manager. scheduleJob, _triggerJob and deactivate
 * dereference the Manager, and _databaseCleanup and the no-argument form of _dailyreport pass the
 * Properties along. So none of these work before activate(). The underscore-prefixed command
 * methods read their arguments one at a time from the CommandInterpreter and print their results
 * to it.
 */
package dk.jalrolix.dispatch.management.osgi;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.clustering.ClusterService;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.management.Manager;
import dk.jalrolix.dispatch.management.Properties;
import dk.jalrolix.dispatch.management.jobs.CleanupDatabaseJob;
import dk.jalrolix.dispatch.management.jobs.GenerateDailyReportJob;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.LogManager;

import org.quartz.JobDetail;
import org.quartz.Trigger;

public class ManagementComponent implements CommandProvider, JobScheduleManager, ServerModule {
	private ReportService reportService;
	private RouteCalendar routeCalendar;
	private Rota rota;
	/**
	 * Null until activate() creates it, and the field holds it until the component is dropped.
	 */
	private Manager manager;
	private ServiceAgreementService serviceAgreementService;
	private CustomerService customerService;
	private EmployeeService employeeService;
	private PropertyService propertyService;
	private ValidationService validationService;
	private UserAuthenticationService userService;
	private NoteService noteService;
	private RouteService routeService;
	private DayRouteService dayRouteService;
	private GeoDistanceService geoDistanceService;
	/**
	 * Declared as a ResourceProvider of Location, but bindLocationService stores a LocationService
	 * here, so LocationService must be assignable to that type. It is passed unchanged to the
	 * report routines and the Manager.
	 */
	private ResourceProvider<Location> locationService;
	private ClusterService clusterService;
	/**
	 * Built in activate() from the bound PropertyService, so propertyService must be bound first.
	 */
	private Properties properties;
	private ActivityLogService activityLogService;
	
	@Override
	public String getHelp() {
		// Lists dailyreport, reloadLogConfig and databaseCleanup; the triggerJob command is not
		// part of this text.
		return 
				"\n---Management Tools--\n"+
				"\tdailyreport outputdir [yyyy-MM-DD] - Generate daily report, specify output directory and optionally date to export\n" +
				"\treloadLogConfig - reloads the log configuration from the config file\n"+
				"\tdatabaseCleanup - run db cleanup scripts now\n"+
				"\n";

	}
	
	public void _reloadLogConfig(CommandInterpreter ci) {
		try {
			// Re-reads the java.util.logging configuration from its standard source. On failure
			// only a stack trace is printed, and the console gets no message.
			LogManager.getLogManager().readConfiguration();
			ci.println("Log configurarion reloaded");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void _databaseCleanup(CommandInterpreter ci) {
		// The four cleanups run in sequence on the caller's thread with no try block, so an
		// exception in one skips the rest. Nothing is printed on success.
		CleanupDatabaseJob.cleanupVisitDatabase(routeCalendar, properties);
		CleanupDatabaseJob.cleanupRotaDatabase(rota, properties);
		CleanupDatabaseJob.cleanupUserDatabase(userService, employeeService, properties);
		CleanupDatabaseJob.cleanupNoteDatabase(noteService, properties);
	}
	
	public void _triggerJob(CommandInterpreter ci) throws Exception {
		try {
			String jobId = ci.nextArgument();
			// Any exception from reading the argument or triggering the job is turned into the
			// usage text, which lists the ids the Manager reports.
			manager.triggerJob(jobId);
		} catch (Exception ex) {
			ci.println("Usage: doTriggerJob <jobname>. Valid names="+String.join(",",manager.getJobIds()));
		}
	}
	
	public void _dailyreport(CommandInterpreter ci) {
		String param = ci.nextArgument();
		// With no arguments at all, the work goes to GenerateDailyReportJob.dailyReport with the
		// bound services and Properties, and no output directory or date is checked.
		if (param == null) {
			GenerateDailyReportJob.dailyReport(customerService, employeeService, routeCalendar, routeService, reportService, geoDistanceService, propertyService, properties, activityLogService, locationService);
			return;
		}
		
		File outputDirectory = new File(param);
		// The first argument must name an existing directory; the report file is created inside
		// it.
		if (!outputDirectory.exists() || !outputDirectory.isDirectory()) {
			ci.println("Specified output does not exist or is not a directory");
			return;
		}
		
		param = ci.nextArgument();
		Calendar cal = new GregorianCalendar();
		// The date argument is optional; without it the calendar keeps the current time.
		if (param != null) {
			try {
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over rather
				// than fail (month 13 becomes January of the next year).
				Date date = new SimpleDateFormat("yyyy-MM-dd").parse(param);
				cal.setTime(date);
			} catch (ParseException e) {
				// An unparsable date does not stop the command: the message is printed and the
				// calendar still holds the current time.
				ci.println("Cannot parse date - using current time");
			}
		}

		ci.println("Generating daily report for "+new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		cal.set(Calendar.HOUR,0);
		cal.set(Calendar.MINUTE, 0);
		LocalDate date = TimeUtility.asLocalDate(cal.getTime());
		// The file name comes from the same LocalDate as the report, giving
		// Daily-report-yyyy-MM-dd.pdf in the checked directory.
		File file = new File(outputDirectory,("Daily-report-"+DateTimeFormatter.ofPattern("yyyy-MM-dd").format(date)+".pdf"));
		try {
			reportService.generateDayReport(customerService, employeeService, routeCalendar, routeService, geoDistanceService, propertyService, activityLogService, locationService, date, file);
		} catch (Exception e) {
			// Failures are reported on the console and as a stack trace, and the command returns
			// normally.
			ci.print("Error generating daily report: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Called when the module is activated
	@Override
	public void activate() {
		// Must come before any command that uses properties. Everything passed to Manager below
		// has to be bound already.
		properties = new Properties(propertyService);
		
		// Start management service
		manager = new Manager(clusterService, serviceAgreementService, customerService, employeeService, routeCalendar, dayRouteService, rota, routeService, reportService, 
				propertyService, validationService, userService, noteService, geoDistanceService, activityLogService, locationService);
	}

	// Called when the module is deactivated
	@Override
	public void deactivate() {
		// Assumes activate() ran; otherwise manager is null here.
		manager.stop();
	}

	@Override
	public void scheduleJob(JobDetail job, Trigger trigger, boolean triggerImmediately) {
		// Delegates to the Manager created in activate(), so jobs can only be scheduled after
		// activation.
		manager.scheduleJob(job, trigger, triggerImmediately);
	}
	

	/**
	 * The bind methods only store their argument. They are called either by the component
	 * container or by ManagementComponentLoader, and there are no matching unbind methods.
	 */
	protected void bindClusterService(ClusterService clusterService) {
		this.clusterService = clusterService;
	}
	
	protected void bindReportService(ReportService reportService) {
		this.reportService = reportService;
	}

	protected void bindRouteCalendar(RouteCalendar routeCalendar) {
		this.routeCalendar = routeCalendar;
	}
	
	protected void bindRota(Rota rota) {
		this.rota = rota;
	}
	protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}
	
	protected void bindCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	protected void bindEmployeeService(EmployeeService employeeService) {
		this.employeeService = employeeService;
	}
	
	protected void bindValidationService(ValidationService validationService) {
  	this.validationService = validationService;
  }
	
	protected void bindUserAuthenticationService(UserAuthenticationService userService) {
		this.userService = userService;
	}
	
	protected void bindNoteService(NoteService noteService) {
		this.noteService = noteService;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}
	
	protected void bindRouteService(RouteService routeService) {
		this.routeService = routeService;
	}
	
	protected void bindDayRouteService(DayRouteService dayRouteService) {
		this.dayRouteService = dayRouteService;
	}
	
	

	protected void bindLocationService(LocationService locationService) {
		this.locationService = locationService;
  }

	protected void bindGeoDistanceService(GeoDistanceService geoDistanceService) {
		this.geoDistanceService = geoDistanceService;
  }

	protected void bindActivityLogService(ActivityLogService activityLogService) {
		this.activityLogService = activityLogService;
  }


}
