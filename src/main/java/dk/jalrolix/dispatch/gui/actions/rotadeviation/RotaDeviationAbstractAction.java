/*
 * Base for actions that change how a rota visit deviates from its standard timing, started from a
 * calendar service visit. A service visit qualifies only if the superclass accepts it, the GUI
 * property Rota.Deviation.Active is on (default true), it is not a slave visit, and it is daily,
 * every-nth-day or a family parent. The rota must also hold a resource for the visit's origin id,
 * and the subclass's rota-visit check then decides. performAction looks up that same rota resource
 * and hands it to the subclass.
 */
package dk.jalrolix.dispatch.gui.actions.rotadeviation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.actions.AbstractRotaVisitAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.time.LocalDate;
import java.util.Optional;

import javax.swing.JComponent;

public abstract class RotaDeviationAbstractAction extends AbstractRotaVisitAction {

    /**
     * Passed by subclasses to the rota update as its reset flag.
     */
    protected boolean resetDeviation;
    /**
     * Selects the eligibility side in subclasses: true offers the action only where the visit
     * already deviates, false only where it does not.
     */
    protected boolean eligibleIfDeviating;

    public RotaDeviationAbstractAction(String id, ServiceManager sm,
            boolean eligibleIfDeviating, boolean resetDeviation) {
        super(id, sm);
        this.eligibleIfDeviating = eligibleIfDeviating;
        this.resetDeviation = resetDeviation;
    }

    @Override
    public boolean isEligible(ServiceVisit v, LocalDate date) {
        // The && chain stops at the first false, so the rota lookup runs only after the cheaper
        // checks pass. A missing rota resource gives an empty Optional and so false, not an
        // exception.
        return super.isEligible(v, date)
                && sm.isGuiPropertyEnabled("Rota.Deviation.Active", true)
                && !SlaveVisitRule.isSlaveVisit(v)
                && (v.getVisitFrequency().getKind() == VisitFrequency.Kind.Daily
                || v.getVisitFrequency().getKind() == VisitFrequency.Kind.EveryNthDay
                || ServiceVisitFamilyUtil.isParent(v))
                && Optional.ofNullable(
                sm.getRota().getResource(v.getOriginId()))
                .map(rv -> isEligible(rv, date))
                .orElse(false);
    }

    protected abstract boolean isEligible(RotaVisit rv, LocalDate date);

    @Override
    public void performAction(ServiceVisit v, JComponent component,
            LocalDate date) {
        // The rota resource is looked up again here rather than carried over from isEligible;
        // isEligible is the check that confirmed this lookup finds a resource.
        performAction(sm.getRota().getResource(v.getOriginId()),
                component, date);
    }

    protected abstract void performAction(RotaVisit rv, JComponent component,
            LocalDate date);
}
