package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

/**
 * Resource attribute for the visiting mode of a rota visit.
 * A separate rota visit family util is used to access parent visits.
 * For child visits the mode of the parent visit is returned.
 */
public class VisitModeAttribute extends AbstractPropertyAttribute<RotaVisit> {
	
	private RotaVisitFamilyUtil rotaVisitFamilyUtil;

	/**
	 * Create the attribute
	 * 
	 * @param rota Rota provider to access parent/child relations
	 */
	public VisitModeAttribute(ResourceBySourceProvider<RotaVisit> rota) {
		// The attribute id and the property id are both "visitMode".
		super("visitMode", "visitMode");
		rotaVisitFamilyUtil = new RotaVisitFamilyUtil(rota);
	}

	@Override
	public Object getAttribute(RotaVisit v) {
		RotaVisit r;
		// Child visits take their mode from the parent, so every visit in one family reports the
		// same mode.
		if (ServiceVisitFamilyUtil.isChild(v)) {
			r = rotaVisitFamilyUtil.getParent(v);
		} else {
			r = v;
		}
		return translate(VisitMode.getVisitMode(r).getMode());
	}

}
