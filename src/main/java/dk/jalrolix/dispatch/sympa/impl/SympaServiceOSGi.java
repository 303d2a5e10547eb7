/*
 * Wires the sympa integration together. The constructor only stores services and derives the
 * activity type and qualification services. activate does the real work: it schedules the employee
 * synchronizer job and creates the acknowledge, employee route and service agreement handlers,
 * which register themselves. It also hooks tripAcknowledgeHandler onto rota updates. That handler
 * resets an agreement's acknowledgement whenever one of its rota visits is new or moved, and
 * newPlacement decides what counts as a move.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.management.JobScheduleManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementAcknowledged;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SympaServiceOSGi implements CommandProvider, ServerModule {

	private final Logger log = Logger.getLogger(getClass().getName());

	private ResourceGroupService resourceGroupService;
	private EmployeeService employeeService;
	private ActivityLogService activityLogService;
	private ActivityTypeService activityTypeService;
	private QualificationService qualificationService;
	private WebServiceHandler webServiceHandler;
	private ServiceAgreementService serviceAgreementService;
	private RouteService routeService;
	private RouteGroupService routeGroupService;
	private PropertyService propertyService;
	private RotaService rotaService;
	private JobScheduleManager jobScheduleManager;
	private GeoLocationService geoLocationService;

	EmployeeSynchronizer sync;

	public SympaServiceOSGi(
			ResourceGroupService resourceGroupService, EmployeeService employeeService,
			ServiceAgreementService serviceAgreementService,
			ActivityLogService activityLogService, PropertyService propertyService,
			final RouteService routeService, final RouteGroupService routeGroupService,
			final RotaService rotaService,
			WebServiceHandler webServiceHandler,
			JobScheduleManager jobScheduleManager, GeoLocationService geoLocationService) {
		this.resourceGroupService = resourceGroupService;
		this.employeeService = employeeService;
		this.serviceAgreementService = serviceAgreementService;
		this.activityLogService = activityLogService;
		this.propertyService = propertyService;
		// Both services are derived from propertyService, so it must be non-null when the module
		// is constructed.
		this.activityTypeService = ActivityTypeUtil.getActivityTypeService(propertyService);
		this.qualificationService = QualificationUtil.getQualificationService(propertyService);
		this.webServiceHandler = webServiceHandler;
		this.routeService = routeService;
		this.routeGroupService = routeGroupService;
		this.rotaService = rotaService;
		this.jobScheduleManager = jobScheduleManager;
		this.geoLocationService = geoLocationService;
	}

	/**
	 * The handlers are not kept in fields; they stay reachable through the registrations their
	 * constructors make. Each call schedules the job and registers a further set of handlers.
	 */
	public void activate() {
		EmployeeSynchronizerJob.scheduleJob(jobScheduleManager, employeeService,
				activityLogService, activityTypeService, qualificationService, propertyService, resourceGroupService,
				geoLocationService);

		new ServiceAgreementAcknowledgeHandler(serviceAgreementService, webServiceHandler);
		new EmployeeRouteHandler(employeeService, routeService, routeGroupService);
		new ServiceAgreementHandler(serviceAgreementService, rotaService);
		setupTripAcknowledgeHandler();
	}




	/**
	 * tripAcknowledgeHandler is a field initialized at construction, so it is already set by the
	 * time this runs from activate.
	 */
	protected synchronized void setupTripAcknowledgeHandler() {
		rotaService.resourceUpdated().addSideEffectHandler(tripAcknowledgeHandler);
	}

	private ResourceEventHandler<RotaVisit> tripAcknowledgeHandler = new ResourceEventHandler<RotaVisit>() {
		@Override
		public void handle(Object source, VersionUpdateEvent<RotaVisit> e) {
			RotaVisit v = e.getValue().getResource();
			/* Previous version can be null on a new resource
			 */
			RotaVisit previousVisitVersion = e.getPreviousVersion();
			// A visit with no previous version is new and always resets the acknowledgement.
			// Otherwise it resets only when newPlacement reports a real move.
			if (previousVisitVersion == null || newPlacement(v, previousVisitVersion)) {
				ServiceAgreement sa = serviceAgreementService.getResource(v.getServiceAgreementId());
				// The modifier is derived from the visit's version, so the agreement change is
				// tied to the rota update that caused it.
				VersionModifier versionModifier = serviceAgreementService.getVersionModifierFactory().getVersionModifier(sa,
						v.getVersion());
				try {
					// Stores the enum's name, the same property that
					// ServiceAgreementAcknowledgeHandler writes. A failure is only logged.
					serviceAgreementService.setResourceProperty(sa.getId(), "acknowledged", ServiceAgreementAcknowledged.States.unacknowledged.name(), versionModifier);
				} catch (Exception ex) {
					log.log(Level.WARNING, "Could not update serviceAgreement acknowledge", ex);
				}

			}

		}
	};



	/** Only react of real changes in the trip.
	 */
	protected boolean newPlacement(RotaVisit v, RotaVisit previousVisitVersion) {
		/* Route has changed */
		if (!Objects.equals(v.getRoute(), previousVisitVersion.getRoute())) {
			// Objects.equals treats two null routes as equal and null against a route as a change.
			return true;
		}
		/* Placement has changed */
		if (!Objects.equals(v.getAnchorDate(), previousVisitVersion.getAnchorDate())) {
			return true;
		}
		/* Time has changed */
		if (v.when().getFrom() != previousVisitVersion.when().getFrom() ) {
			return true;
		}
		// Changes other than route, anchor date or start time, such as duration, leave the
		// acknowledgement untouched.
		return false;
	}

	@Override
	public String getHelp() {
		// No console help text is provided for this module.
		return null;
	}
}
