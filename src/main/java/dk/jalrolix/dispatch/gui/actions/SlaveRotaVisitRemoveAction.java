/*
 * Clears the slave references of a rota entry that is a master visit by writing null under the
 * reference property of the entry keyed by the visit's origin id. It is offered only while the
 * service-center feature monitor is enabled and the inherited rota-visit checks pass.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;

import javax.swing.JComponent;

public class SlaveRotaVisitRemoveAction extends
	AbstractRotaVisitAction {
	public static final String ID = "removeSlaveRotaVisit";
	
	private FeatureConfigurationMonitor monitor;

	public SlaveRotaVisitRemoveAction(ServiceManager sm) {
		super(ID, sm);
		monitor = RouteUtil.getServiceCenterFeatureMonitor(sm.getPropertyService());
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		if(monitor.isEnabled() && super.isEligible(v, day)) {
			RotaVisit rv = sm.getRota().getResource(v.getOriginId());
			// The master check runs against the rota entry looked up by origin id, not against the
			// visit passed in.
			return SlaveVisitRule.isMasterVisit(rv);
		}
		return false;
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		VersionModifier vm = sm.getVersionModifier(v.getVersion());
		sm.getRota().setResourceProperty(v.getOriginId(), SlaveVisitRule.referenceUtil.getReferencePropertyId(), null, vm);
	}
}
