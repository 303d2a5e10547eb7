/*
 * Does for a route-calendar visit what the rota variant does for rota entries. It copies the
 * visit's existing references, adds a new random UUID reference, encodes the set and stores it
 * under the reference property of the calendar entry keyed by the visit id. It is offered only
 * while the service-center feature monitor is enabled, the inherited checks pass and the visit
 * itself is neither master nor slave.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;

public class SlaveVisitCreateAction extends AbstractServiceVisitAction {

	public static final String ID = "createSlaveVisit";

	private FeatureConfigurationMonitor monitor;

	public SlaveVisitCreateAction(ServiceManager sm) {
		super(ID, sm);
		monitor = RouteUtil.getServiceCenterFeatureMonitor(sm.getPropertyService());
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return monitor.isEnabled() && super.isEligible(v, day) && !SlaveVisitRule.isMasterOrSlaveVisit(v);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component,
	                          LocalDate day) {
		// The new HashSet holds a copy, so the add below changes only this set and not the
		// collection the util returned.
		Set<ResourceReference> refs = new HashSet<>(SlaveVisitRule.referenceUtil.getResourceReferences(v));
		
		//Add a new, randomly generated reference to the existing ones
		refs.add(new ResourceReference(UUID.randomUUID().toString()));

		String encoded = ResourceReferenceUtil.encodeResourceReferences(refs);
		VersionModifier vm = sm.getVersionModifier(v.getVersion());
		sm.getRouteCalendar().setResourceProperty(v.getId(), SlaveVisitRule.referenceUtil.getReferencePropertyId(),
				encoded, vm);
	}
}
