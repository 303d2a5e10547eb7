/*
 * Weekday-based variant of the rota deviation actions. The given date is reduced to its DayOfWeek
 * both for the eligibility check and for the update. Performing the action computes the visit's
 * updated weekday deviations from its current When, then writes them as resource properties under
 * the visit's version.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.TreeMap;

import javax.swing.JComponent;

public abstract class SetRotaDeviateFromDayOfWeekAbstractAction extends
        RotaDeviationAbstractAction {

    public SetRotaDeviateFromDayOfWeekAbstractAction(String id,
            ServiceManager sm, boolean isEligibleIfDeviating,
            boolean resetDeviation) {
        super(id, sm, isEligibleIfDeviating, resetDeviation);
    }

    @Override
    public void performAction(RotaVisit v, JComponent component, LocalDate day) {
        // Only the weekday of the clicked date matters, so any date falling on the same weekday
        // produces the same update.
        setRotaVisitDeviateWhen(sm, resetDeviation, v, v.when(),
                DayOfWeek.getDayOfWeek(day));
    }

    @Override
    public boolean isEligible(RotaVisit rv, LocalDate date) {
        var isDeviating = RotaUtil.isFromDeviating(rv,
                DayOfWeek.getDayOfWeek(date));
        // With eligibleIfDeviating true the result equals isDeviating; with false it equals
        // !isDeviating. Example: true ^ !true is true, so a recouple action is offered for a visit
        // that deviates on that weekday.
        return this.eligibleIfDeviating ^ !isDeviating; // XOR operator
    }

    private static void setRotaVisitDeviateWhen(ServiceManager sm,
            boolean resetDeviation, RotaVisit v, When deviatingWhen,
            DayOfWeek day) {
        // The version modifier comes from the visit's own version, so the property write is bound
        // to that version.
        var vm = sm.getVersionModifier(v.getVersion());
        var current = RotaUtil.updateDeviatingWhen(v, deviatingWhen, day,
                resetDeviation);
        var propertyUpdate = new TreeMap<String, String>();
        // Only the weekday deviation properties derived from the updated state go into the map
        // before it is added to the rota resource.
        RotaUtil.setWhenDeviations(propertyUpdate, current);
        sm.getRota().addResourceProperties(v.getId(), propertyUpdate, vm);
    }

}
