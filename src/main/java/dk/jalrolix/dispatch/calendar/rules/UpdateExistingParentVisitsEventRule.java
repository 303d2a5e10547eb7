/*
 * When its feature monitor reports enabled, hands service visits over to calendar ownership so
 * that rota-generated children join parent visits that already exist in the calendar.
 * handleServiceVisit picks one of two paths. A rota visit that has just become a child has its own
 * visits attached to the existing parents. A parent that is new, or whose previous version had no
 * candidate children ids, instead has each child rota visit processed to pull matching rota-owned
 * parents into the calendar. Both paths collect their changes in one list and write it with a
 * single setResources call.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateExistingParentVisitsEventRule extends AbstractResourceEventRule {

	private static final String PROPERTYSET_FEATURE_ID = "updateExistingParentVisits";

	private final Logger log = Logger.getLogger(this.getClass().getName());

	private final ServiceVisitService serviceVisitService;
	private final Rota rotaService;
	
	private final ResourceEventHandler<RotaVisit> rotaVisithandler = (source, event) -> handleServiceVisit(event);
	
	private final FeatureConfigurationMonitor enabled;
	
	public UpdateExistingParentVisitsEventRule(ServiceVisitService serviceVisitService, Rota rotaService, PropertyService propertyService) {
		this.serviceVisitService = serviceVisitService;
		this.rotaService = rotaService;
		this.enabled = propertyService.getFeatureMonitor(PROPERTYSET_FEATURE_ID);
	}
	
	@Override
	public boolean enabled() {
		return enabled.isEnabled();
	}
	
	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of( 
			new DefaultResourceEventRuleHandler<RotaVisit>(RotaVisit.class, rotaVisithandler) );
	}
	
	/**
	 * Deleted rota visits are ignored. The child branch fires only on the transition into being a
	 * child, meaning a first version or a previous version that was not a child, so later updates
	 * of the same child do not repeat the move.
	 */
	private void handleServiceVisit(VersionUpdateEvent<RotaVisit> e) {
		RotaVisit prev = e.getPreviousVersion();
		RotaVisit rv = e.getUpdated();
				
		if (!rv.isDeleted()) {
			if (RotaVisitFamilyUtil.isChild(rv) && (prev == null || !RotaVisitFamilyUtil.isChild(prev))) {
				moveRotaChildToExistingCalendarParent(rv);
			}
			else if (RotaVisitFamilyUtil.isParent(rv) && (rv.getVersion().getState() == Version.State.Created || (prev != null && RotaVisitFamilyUtil.getCandidateChildrenIds(prev) == null))) {
				RotaVisitFamilyUtil util = new RotaVisitFamilyUtil(rotaService);
				util.getChildren(rv).forEach(this::moveRotaParentToExistingCalendarParent);			
			}
		}		
	}
	
	/**
	 * Builds a calendar-owned copy of the child whose only extra property is the reset type. It
	 * queues the copy in childUpdates, tied to sideEffectOf, and returns it so callers can attach
	 * family links to the new object.
	 */
	private ServiceVisit createChild(ServiceVisit child, Version sideEffectOf, List<ResourceUpdate<ServiceVisit>> childUpdates) {
		Map<String,String> properties = new TreeMap<>();		
		ServiceVisitFamilyUtil.resetType(properties);
		
		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, child, properties);
		childUpdates.add(ResourceUpdate.getResourceUpdate(updated, serviceVisitService.getVersionModifierFactory().getVersionModifier(updated, sideEffectOf)));
		return updated;
	}

	/**
	 * For a deleted parent the family join is skipped, so the child is moved to the calendar but
	 * left unattached.
	 */
	private void addChild(ServiceVisit child, ServiceVisit parent, Version sideEffectOf, List<ResourceUpdate<ServiceVisit>> childUpdates) {
		ServiceVisit updated = createChild(child, sideEffectOf, childUpdates);
		if (!parent.isDeleted()) {
			childUpdates.add(ServiceVisitFamilyUtil.joinFamily(updated, parent.getId(), v -> serviceVisitService.getVersionModifierFactory().getVersionModifier(v, sideEffectOf)));
		}				
	}
	
	/**
	 * A visit is still open when it is not deleted, is dated on or after from, may still change
	 * its delivered state and is not cancelled.
	 */
	private static boolean notCompleted(ServiceVisit v, LocalDate from) {
		return !v.isDeleted() && !v.getDate().isBefore(from) && DeliveredState.mayChange(v) && !VisitLifeCycleState.isCancelled(v);
	}
	
	private void moveRotaChildToExistingCalendarParent(RotaVisit rv) {	
		String parentId = RotaVisitFamilyUtil.getParentId(rv);
		List<ResourceUpdate<ServiceVisit>> childUpdates = new LinkedList<>();
		// from is the later of today and the anchor date. An anchor three days ahead gives the
		// anchor date, and an anchor in the past gives today.
		LocalDate from = LocalDate.now().isAfter(rv.getAnchorDate()) ? LocalDate.now() : rv.getAnchorDate();		
		List<ServiceVisit> existingParents = serviceVisitService.getResourcesBySource(RotaVisit.class, parentId, from, null, TentativeFilter.include.includeNewestVersion());
		
		for (ServiceVisit parent : existingParents) {
			// The child's visit for the same day is found by composing the child rota visit id
			// with the parent's rota date. Children already owned by the calendar are skipped, so
			// a repeated event does not move them twice.
			ServiceVisit child = serviceVisitService.getResource(ServiceVisit.getComposedId(rv.getId(), ServiceVisit.getRotaDate(parent.getId())));
			if (child != null && child.getCurrentOwner() != ServiceVisit.Origin.Calendar) {
				if (notCompleted(parent, from)) {
					addChild(child, parent, rv.getVersion(), childUpdates);
				}
				else { // Completed parent: the child is still taken over by the calendar, without joining the family
					createChild(child, rv.getVersion(), childUpdates);
				}
			}
		}				
						
		if (!childUpdates.isEmpty()) {
			log.log(Level.INFO, String.format("Adds child servicevisits to parents, child=%s, parent=%s, visits=[%s]", rv.getId(), parentId, ResourceUtil.getUpdatedIds(childUpdates)) );
		}
		
		serviceVisitService.setResources(childUpdates);
	}

	/**
	 * Runs once per child rota visit of the parent. Each of the child's visits is re-read by
	 * composed id. If it is an open, calendar-owned orphan and the parent's visit for the same
	 * rota date is still rota-owned, the parent is copied into the calendar with the orphan's
	 * route and time. The orphan is then recreated and joined to that copy.
	 */
	private void moveRotaParentToExistingCalendarParent(RotaVisit rv) {	
		String parentId = RotaVisitFamilyUtil.getParentId(rv);
		List<ResourceUpdate<ServiceVisit>> childUpdates = new LinkedList<>();
		LocalDate from = LocalDate.now().isAfter(rv.getAnchorDate()) ? LocalDate.now() : rv.getAnchorDate();		
		List<ServiceVisit> existingChildren = serviceVisitService.getResourcesBySource(RotaVisit.class, rv.getId(), from, null, TentativeFilter.include.includeNewestVersion());
		
		for (ServiceVisit sv : existingChildren) {
			ServiceVisit orphan = serviceVisitService.getResource(ServiceVisit.getComposedId(rv.getId(), ServiceVisit.getRotaDate(sv.getId())));
			if (notCompleted(orphan, from) && ServiceVisitFamilyUtil.isOrphan(orphan) && orphan.getCurrentOwner() == ServiceVisit.Origin.Calendar) {
				ServiceVisit parent = serviceVisitService.getResource(ServiceVisit.getComposedId(parentId, ServiceVisit.getRotaDate(sv.getId())));				
				if (parent != null && parent.getCurrentOwner() == ServiceVisit.Origin.Rota) {
					ServiceVisit movedParent = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, parent, orphan.getRouteId(), orphan.when(), Map.of());
					// The modifier is taken from the rota-owned parent rather than from the copy,
					// with the child rota visit's version as the cause.
					childUpdates.add(ResourceUpdate.getResourceUpdate(movedParent, serviceVisitService.getVersionModifierFactory().getVersionModifier(parent, rv.getVersion())));
					addChild(orphan, movedParent, rv.getVersion(), childUpdates);
				}
			}
		}
		
		if (!childUpdates.isEmpty()) {
			log.log(Level.INFO, String.format("Moves parent servicevisit to child, child=%s, parent=%s, visits=[%s]", rv.getId(), parentId, ResourceUtil.getUpdatedIds(childUpdates)) );
		}
		serviceVisitService.setResources(childUpdates);
	}	

}
