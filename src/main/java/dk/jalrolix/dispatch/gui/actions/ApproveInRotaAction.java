/*
 * Copies a service visit's current route and when() back into the rota visit it came from. The
 * action is offered only where the two differ.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public class ApproveInRotaAction extends AbstractServiceVisitAction {
    public final static String ID = "approveInRota";

    public ApproveInRotaAction(ServiceManager sm) {
        super(ID, sm);
    }

    @Override
    public void performAction(ServiceVisit v, JComponent component, LocalDate date) {

        // The service visit's origin id is used as the rota visit id. Without a match, nothing
        // happens.
        RotaVisit rv = sm.getRota().getResource(v.getOriginId());

        if (rv != null) {

            LocalDate anchorDate = RotaVisitFactory.getAnchorDate(rv.getProperties());
            // Id, customer, agreement and anchor date are kept, while route and when() come from
            // the service visit. The property map is new and empty, so the old rota visit's other
            // properties are not passed in.
            RotaVisit updated = RotaVisitFactory.createRotaVisit(
                    rv.getId(),
                    rv.getCustomer(),
                    rv.getServiceAgreement(),
                    anchorDate,
                    v.getRouteId(),
                    v.when(),
                    new TreeMap<>()
            );
            sm.getRota().setResource(updated, getVersionModifier(rv));
        }
    }

    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        // Offered only when the base checks pass, the user lacks the "team" profile, and the rota
        // visit exists. The rota visit must also not be a family child, and its when() must differ
        // from the service visit's. A visit still at its rota value is never eligible.
        if (super.isEligible(v, day) && !sm.hasProfile("team")) {
            RotaVisit rv = sm.getRota().getResource(v.getOriginId());
            if (rv != null) {
                return !(RotaVisitFamilyUtil.isChild(rv) || (rv.when().equals(v.when())));
            }
        }
        return false;
    }

}
