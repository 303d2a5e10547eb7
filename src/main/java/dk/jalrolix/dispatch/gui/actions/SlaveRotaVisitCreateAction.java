/*
 * Turns a rota visit into a master visit by adding one fresh random reference to the references it
 * already carries and storing the encoded set on the rota entry. The action is offered only while
 * the service-center feature monitor is enabled, the inherited rota-visit checks pass, and the
 * rota entry found by the visit's origin id is neither a master nor a slave.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;

public class SlaveRotaVisitCreateAction extends
	AbstractRotaVisitAction {
	
	public static final String ID = "createRotaSlaveVisit";
	
	private FeatureConfigurationMonitor monitor;

	public SlaveRotaVisitCreateAction(ServiceManager sm) {
		super(ID, sm);
		// The monitor is fetched once here and then consulted on every eligibility check.
		monitor = RouteUtil.getServiceCenterFeatureMonitor(sm.getPropertyService());
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		if(monitor.isEnabled() && super.isEligible(v, day)) {
			// Eligibility turns on the rota entry looked up by origin id, not on the visit passed
			// in.
			RotaVisit rv = sm.getRota().getResource(v.getOriginId());
			return !SlaveVisitRule.isMasterOrSlaveVisit(rv);
		}
		return false;
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		Set<ResourceReference> refs = new HashSet<>(SlaveVisitRule.referenceUtil.getResourceReferences(v));
		
		//Add a new, randomly generated reference to the existing ones
		refs.add(new ResourceReference(UUID.randomUUID().toString()));

		String encoded = ResourceReferenceUtil.encodeResourceReferences(refs);
		
		VersionModifier vm = sm.getVersionModifier(v.getVersion());
		// References are read from the visit but written to the rota entry keyed by origin id,
		// with a version modifier built from the visit's version.
		sm.getRota().setResourceProperty(v.getOriginId(), SlaveVisitRule.referenceUtil.getReferencePropertyId(), encoded, vm);
	}
}
