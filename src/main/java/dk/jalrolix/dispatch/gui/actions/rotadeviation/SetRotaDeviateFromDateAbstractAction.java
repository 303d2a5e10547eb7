/*
 * Date-based variant of the rota deviation actions. Eligibility asks whether the rota visit
 * deviates from the given date. Performing the action computes updated deviation dates from the
 * visit's current timing and writes them back as resource properties under the visit's version.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public abstract class SetRotaDeviateFromDateAbstractAction extends
        RotaDeviationAbstractAction {

    public SetRotaDeviateFromDateAbstractAction(String id, ServiceManager sm,
            boolean eligibleIfDeviating, boolean resetDeviation) {
        super(id, sm, eligibleIfDeviating, resetDeviation);
    }

    @Override
    public void performAction(RotaVisit v, JComponent component, LocalDate date) {
        // The visit's current When is passed in as the timing to deviate from, together with the
        // clicked date.
        setRotaVisitDeviateByDate(sm, resetDeviation, v, v.when(), date);
    }

    @Override
    public boolean isEligible(RotaVisit rv, LocalDate date) {
        var isDeviating = RotaUtil.isFromDeviating(rv, date);
        // With eligibleIfDeviating true the result equals isDeviating; with false it equals
        // !isDeviating. Example: false ^ !false is true, so a decouple action is offered for a
        // non-deviating visit.
        return this.eligibleIfDeviating ^ !isDeviating; // XOR operator
    }

    private static void setRotaVisitDeviateByDate(ServiceManager sm,
            boolean resetDeviation, RotaVisit v, When deviatingWhen,
            LocalDate date) {
        // The version modifier comes from the visit's own version, so the property write is bound
        // to that version.
        var vm = sm.getVersionModifier(v.getVersion());
        var current = RotaUtil.updateDeviatingByDate(v, deviatingWhen, date,
                resetDeviation);
        var propertyUpdate = new TreeMap<String, String>();
        // Only the deviation-date properties derived from the updated state go into the map, and
        // they are then added to the rota resource.
        RotaUtil.setWhenDeviationDates(propertyUpdate, current);
        sm.getRota().addResourceProperties(v.getId(), propertyUpdate, vm);
    }

}
