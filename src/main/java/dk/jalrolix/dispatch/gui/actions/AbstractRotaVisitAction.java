/*
 * Base for actions on visits still owned by the rota: a visit qualifies only when it is not
 * deleted, its current owner is Rota and the user lacks the "team" profile.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.List;

public abstract class AbstractRotaVisitAction extends AbstractAction<ServiceVisit> {

    public AbstractRotaVisitAction(String id, ServiceManager sm) {
        super(id, sm);
    }

    public boolean isEligible(ServiceVisit v, LocalDate day) {
        return !v.isDeleted() && v.getCurrentOwner() == ServiceVisit.Origin.Rota && !sm.hasUserProfile(List.of("team"));
    }
}
