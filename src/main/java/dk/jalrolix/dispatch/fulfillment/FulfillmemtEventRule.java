/*
 * Watches events on service visits, rota visits and service agreements and, when one may change an
 * agreement's fulfillment, queues the head-of-family agreement id on an asynchronous handler. That
 * handler recalculates the fulfillment through FulfillmentUtil and stores it as JSON under the
 * "fulfillment" property of the agreement's activity log, or deletes that log when the agreement
 * is deleted. All queued work runs on one tenant thread started in the constructor and stopped by
 * shutdown. A boolean property, true by default, turns the rule on or off.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AsyncResourceIdUpdateHandler;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Updates the calculated fulfillment of ServiceAgreements, stored as a property
 * in the activity log. 
 * 
 * It uses an AsyncResourceIdUpdateHandler to batch the calculation. The
 * ServiceAgreement that is calculated is the "head" of each family tree.
 *
 */
public class FulfillmemtEventRule extends AbstractResourceEventRule {

	/**
	 * Key in the "activitylogConfiguration" property set; a missing value counts as enabled.
	 */
	private static final String EVENT_HANDLER_FULFILLMENT_ENABLED_KEY = "activitylogservice.enabled.serviceagreement";
	/**
	 * Key in the same property set that the async handler reads for its delay.
	 */
	private static final String ACTIVITYLOGSERVICE_DELAY_SERVICEAGREEMENT = "activitylogservice.delay.serviceagreement";
	private ServiceAgreementService serviceAgreementService;
	private PropertySetValueMonitor<Boolean> fulfillmentCalculationEnabled;
	private FulfillmentUtil fulfillmentUtility;
	private AsyncResourceIdUpdateHandler refreshHandler;

	public FulfillmemtEventRule(PropertyService propertyService, RouteService routeService,
			ResourceByDateProvider<ServiceVisit> routeCalendar, Rota rota,
			ServiceAgreementService serviceAgreementService, ActivityLogService activityLogService) {
		this.serviceAgreementService = serviceAgreementService;

		fulfillmentCalculationEnabled = PropertySetValueMonitor.getBooleanValueMonitor(propertyService,
				"activitylogConfiguration", EVENT_HANDLER_FULFILLMENT_ENABLED_KEY, true);

		fulfillmentUtility = new FulfillmentUtil(routeService, routeCalendar, rota, serviceAgreementService,
				new DayTimeIntervalUtil(propertyService));
		
		// Requests are keyed by agreement id, so several events for one family end up as requests
		// for the same head id.
		refreshHandler = new AsyncResourceIdUpdateHandler(ServiceAgreement.class.getSimpleName(), propertyService, "activitylogConfiguration", ACTIVITYLOGSERVICE_DELAY_SERVICEAGREEMENT) {

			// Runs on the executor thread for each queued id, so lookups reflect the agreement's
			// state at processing time, not at event time.
			@Override
			public void performAction(String resourceId, LocalDate d) {
				ServiceAgreement sa = serviceAgreementService.getResource(resourceId);
				// Child agreements are skipped because only the family head owns a stored
				// fulfillment; an id that no longer resolves is ignored.
				if (sa!=null && !ServiceAgreementFamilyUtil.isChild(sa)) {				
					if (sa.getVersion().isDeleted()) {
						// The activity log is found by the agreement id as source, at
						// TimeUtility.firstDate(), the same date used when properties are written
						// below.
						ActivityLog al = activityLogService.getActivityLogBySourceId(ServiceAgreement.class, resourceId, TimeUtility.firstDate());
						if (al!=null) {
							activityLogService.deleteResource(al.getId(), activityLogService.getVersionModifierFactory().getVersionModifier(al, sa.getVersion()));
						}						
					} else {
						Map<String, String> propertyUpdateMap = new TreeMap<>();
						Fulfillment f = fulfillmentUtility.getFulfillment(sa);
						// Only the "fulfillment" key is written; addResourceProperties is given
						// just this key, so other properties of the log are not in the map.
						propertyUpdateMap.put("fulfillment", FulfillmentJSON.encode(f));
						activityLogService.addResourceProperties(ServiceAgreement.class, resourceId, TimeUtility.firstDate(), propertyUpdateMap);
					}
				}		
			}

		};
		
		// Starting the handler here means events may be queued as soon as the constructor returns;
		// shutdown must close it to end the thread.
		TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "ActivityLog ServiceAgreement RefreshHandler").execute(refreshHandler);
	}
	
	@Override
	public void shutdown() {
		super.shutdown();		
		// Closed after super.shutdown so no further rule events are expected to reach
		// requestRefresh.
		refreshHandler.close();		
	}
	
	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(
				new DefaultResourceEventRuleHandler(ServiceVisit.class, serviceVisitHandler),
				new DefaultResourceEventRuleHandler(RotaVisit.class, rotaVisitHandler),
				new DefaultResourceEventRuleHandler(ServiceAgreement.class, serviceAgreementHandler)
				);
	}
	

	@Override
	public boolean enabled() {
		return fulfillmentCalculationEnabled.get();
	}

	/**
	 * Ignores parent visits, ad hoc visits and visits not currently owned by the Calendar; a new
	 * or deleted visit always triggers a recalculation, an update only when the utility reports a
	 * fulfillment change.
	 */
	private ResourceEventHandler<ServiceVisit> serviceVisitHandler = (source, e) -> {
		ServiceVisit v = e.getValue().getResource();
		ServiceVisit prev = e.getPreviousVersion();
		if (!ServiceVisitFamilyUtil.isParent(v) && !v.isAdHoc() && v.getCurrentOwner().equals(ServiceVisit.Origin.Calendar)) {
			if (prev==null || v.getVersion().isDeleted() || fulfillmentUtility.fulfillmentChanged(prev, v))
				requestServiceAgreementRecalculation(v.getServiceAgreement());
		}
	};

	/**
	 * Only rota visits tied to an agreement matter; new, deleted or fulfillment-changing updates
	 * request a recalculation.
	 */
	private ResourceEventHandler<RotaVisit> rotaVisitHandler = (source, e) -> {
		RotaVisit rv = e.getUpdated();
		RotaVisit prev = e.getPreviousVersion();
		if (rv.getServiceAgreement()!=null) {
			if (prev==null || rv.getVersion().isDeleted() || fulfillmentUtility.fulfillmentChanged(prev, rv)) {
				requestServiceAgreementRecalculation(rv.getServiceAgreement());
			}
		}
	};

	/**
	 * Child agreements are ignored since their head is recalculated instead; prev==null is tested
	 * before prev.getEndDate is read, and Objects.equals treats two null end dates as unchanged.
	 */
	private ResourceEventHandler<ServiceAgreement> serviceAgreementHandler = (source, event) -> {		
		ServiceAgreement prev = event.getPreviousVersion();
		ServiceAgreement updated = event.getValue().getResource();
		if (!ServiceAgreementFamilyUtil.isChild(updated) && (updated.getVersion().isDeleted() || prev==null || fulfillmentUtility.fulfillmentTargetChanged(prev, updated) || 
				!Objects.equals(prev.getEndDate(), updated.getEndDate()))) {
			requestServiceAgreementRecalculation(updated);
		} 
	};


	/**
	 * Resolves the id first so the overload below can map the agreement to its family head.
	 */
	public void requestServiceAgreementRecalculation(String saId) {
		ServiceAgreement sa = serviceAgreementService.getResource(saId);
		requestServiceAgreementRecalculation(sa);
	}
	
	/**
	 * Queued with today's date; a child agreement resolves to its head's id, so one calculation
	 * covers the whole family.
	 */
	public void requestServiceAgreementRecalculation(ServiceAgreement sa) {
		refreshHandler.requestRefresh(ServiceAgreementFamilyUtil.getHeadOfFamilyId(sa), LocalDate.now());
	}

	/*
	 * Requests a recalculation when the stored fulfillment is no longer valid.
	 */
	public void checkServiceAgreementCalculation(ActivityLog activityLog) {
		// Stored fulfillments carrying LocalDate.MAX never expire here, and one valid through
		// today is still kept because the test is strictly before today.
		LocalDate validUntil = FulfillmentJSON.validUntil(activityLog);
		if (validUntil!=null && validUntil.isBefore(LocalDate.now())) {
			ServiceAgreement sa = serviceAgreementService.getResource(activityLog.getSourceId());
			// Only SumCalendar agreements carry a calendar fulfillment with an expiry date, so
			// others are not requeued.
			if (sa!=null && FulfillmentType.isSumCalendar(sa)) {
				requestServiceAgreementRecalculation(sa);
			}
		}
	}

}
