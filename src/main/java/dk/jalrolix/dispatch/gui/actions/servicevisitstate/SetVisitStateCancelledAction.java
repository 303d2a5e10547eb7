/*
 * Cancel action bound to one cancellation type, with its own id per type. It is hidden when the
 * visit already carries that same cancellation.
 */
package dk.jalrolix.dispatch.gui.actions.servicevisitstate;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Objects;

public class SetVisitStateCancelledAction extends SetVisitStateCancelledAbstractAction {

    public static final String ID = "cancelVisit";

    public SetVisitStateCancelledAction(ServiceManager sm, Cancellation type) {
        super(ID, sm, type);
    }

    /**
     * Example: type id X gives cancelVisit_X. A null type throws NullPointerException here.
     */
    public static String getId(Cancellation type) {
        return ID + "_" + type.getId();
    }

    @Override
    public String getId() {
        return getId(type);
    }

    /**
     * Example: a visit cancelled with id A stays eligible for type B, but not for type A.
     */
    @Override
    public boolean isEligible(ServiceVisit v, LocalDate day) {
        return super.isEligible(v, day) &&
                (!VisitLifeCycleState.isCancelled(v) || //If not canceled - Proceed
                !Objects.equals(CancellationUtil.getCancellationId(v), type.getId())); //If canceled - Only proceed if change of cancelID
    }

    public Cancellation getType() {
        return type;
    }
}
