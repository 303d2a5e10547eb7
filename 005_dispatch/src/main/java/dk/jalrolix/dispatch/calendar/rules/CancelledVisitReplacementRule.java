/*
 * Creates a replacement when a service visit becomes cancelled in a way that CancellationUtil
 * counts as a replacement. The copy is a new unplanned visit that carries a "replacesVisit"
 * reference back to the original. The original's "replacementVisit" reference is returned through
 * the event's property update. When the cancelled visit is a parent, the rule also copies its
 * children, found through ServiceVisitFamilyUtil, and attaches them to the new parent. Any failure
 * while copying is logged and not rethrown.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A rule to create new replacement visits.
 */
public class CancelledVisitReplacementRule extends AbstractResourceEventRule {

	protected final Logger log = Logger.getLogger(getClass().getName());


	/**
	 * Written on every copy as an encoded reference to the visit it was copied from.
	 */
	private static final String PROPERTY_ID_REPLACES = "replacesVisit";

	/**
	 * Set on the cancelled original as an encoded reference to its copy. If the previous version
	 * already has it, no second copy is made.
	 */
	private static final String PROPERTY_ID_REPLACEMENT = "replacementVisit";
	
	private ServiceVisitService routeCalendar;

	private CancellationService cancelleationService; 

	private ServiceVisitFamilyUtil util;

	/**
	 * The family util wraps the same service, so children are read from the store that the copies
	 * are written to.
	 */
	public CancelledVisitReplacementRule(ServiceVisitService routeCalendar, CancellationService cancelleationService) {
		this.routeCalendar = routeCalendar;
		this.cancelleationService = cancelleationService;
		this.util = new ServiceVisitFamilyUtil(routeCalendar);
	}

	private final ResourceEventHandler<ServiceVisit> serviceVisithandler = (source, event) -> {
		handleServiceVisit(event);
	};	

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler<ServiceVisit>(ServiceVisit.class, serviceVisithandler));
	}

	/**
	 * Visit creation events have no previous version and are skipped. So are updates that
	 * ExternalResource.updateKnownByExternal reports as known, so only a later in-place update can
	 * trigger a replacement.
	 */
	public void handleServiceVisit(VersionUpdateEvent<ServiceVisit> e) {
		ServiceVisit prev = e.getPreviousVersion();
		ServiceVisit v = e.getUpdated();
		if (prev == null) {
			// Just created, no previous state to compare with
			return;
		}

		if (ExternalResource.updateKnownByExternal(prev, v)) {
			log.log(Level.INFO, "Ignores replacement visit, orgId=" + v.getId());
			return;
		}
	
		try {
			// The map is passed to addPropertyUpdate even when it stays empty because no
			// replacement was made.
			Map<String, String> propertyUpdate = new TreeMap<>();
			this.createUnplannedReplacementVisit(prev, v, propertyUpdate);
			e.addPropertyUpdate(propertyUpdate);
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Could not create replacemet visit", ex);
		}
	}

	private void createUnplannedReplacementVisit(ServiceVisit prev, ServiceVisit v, Map<String, String> propertyUpdate) {
		// Only the transition is acted on. For example, if prev is planned and v is cancelled with
		// a replacement cause, one copy is made. A later update of the already cancelled v has
		// wasCancelledWithReplacement true and makes nothing.
		boolean wasCancelledWithReplacement = VisitLifeCycleState.isCancelled(prev)
				&& CancellationUtil.isReplacement(cancelleationService, prev);

		boolean isCancelledWithReplacement = VisitLifeCycleState.isCancelled(v)
				&& CancellationUtil.isReplacement(cancelleationService, v);

		boolean alreadyReplaced = prev.getProperty(PROPERTY_ID_REPLACEMENT) != null;

		if (!wasCancelledWithReplacement && isCancelledWithReplacement && !alreadyReplaced) {
			// Was not already replaced
			if (ServiceAgreementFamilyUtil.isParent(v)) {
				// The parent is copied into a new TreeMap because copyVisitToUnplanned writes into
				// the map it gets. Unlike a plain visit, it keeps its family type.
				String parentId = copyVisitToUnplanned(v, new TreeMap<>(v.getProperties()));
				propertyUpdate.put(PROPERTY_ID_REPLACEMENT, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(parentId)));
				// Each child copy is re-pointed at the new parent id. Only the parent's reference
				// is recorded on the original.
				this.util.getChildren(v).forEach(child -> {
					TreeMap<String, String> childProperties = new TreeMap<>(child.getProperties());
					ServiceVisitFamilyUtil.setAsChild(childProperties, parentId);
					copyVisitToUnplanned(child, childProperties);
				});
			} else {
				TreeMap<String, String> prop = new TreeMap<>(v.getProperties());
				// A visit that is not a parent has its type reset through ResourceFamilyUtil
				// before copying.
				ResourceFamilyUtil.resetType(prop);
				String replacementId = copyVisitToUnplanned(v, prop);
				propertyUpdate.put(PROPERTY_ID_REPLACEMENT, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(replacementId)));
			}


		}
	}

	/**
	 * The given map is modified in place: the external id and version properties are reset, the
	 * route and source visit are recorded, and the state is set to Unplanned. The copy is stored
	 * under a fresh random UUID, and that id is returned.
	 */
	private String copyVisitToUnplanned(ServiceVisit v, Map<String, String> properties) {

		ExternalResource.resetExternalIdAndVersionProperties(properties);

		properties.put("originRoute", v.getRouteId());
		properties.put(PROPERTY_ID_REPLACES, ResourceReferenceUtil.encodeResourceReference(new ResourceReference(v.getId())));
		VisitLifeCycleState.setState(properties, VisitLifeCycleState.Unplanned);

		// We copy the visit and create a new, unplanned visit
		String id = UUID.randomUUID().toString();

		ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id, v, "unplanned", v.when(), properties);
		// The copy is stored with a version modifier built for it from the original visit's
		// version.
		routeCalendar.setResource(updated, routeCalendar.getVersionModifierFactory().getVersionModifier(updated, v.getVersion()));

		log.log(Level.INFO, "Creates replacement visit, orgId=" + v.getId() + ", newId=" + id);
		return id;
	}
}
