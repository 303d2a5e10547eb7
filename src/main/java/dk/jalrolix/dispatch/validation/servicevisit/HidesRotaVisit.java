/*
 * Flags a deleted service visit that came from a rota visit while that rota visit still exists and
 * is not deleted. It keeps the base triggers, so the deletion of a non-parent rota visit also
 * causes it to be re-run.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

public class HidesRotaVisit extends AbstractServiceVisitValidator {
    private Rota rota;

    public HidesRotaVisit(Rota rota) {
        this.rota = rota;
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();
        if (visit.isDeleted() && visit.getOrigin() == ServiceVisit.Origin.Rota) {
            // The rota visit is looked up by the id it was created from. A null result, meaning no
            // such rota visit, gives no violation.
            RotaVisit rv = rota.getResource(visit.getOriginId());
            if (rv!=null && !rv.isDeleted()) {
                Violation vi = new ViolationImpl(SubType.Visit_HidesRotaVisit, visit.getId(), getDate(visit));
                violations.add(vi);
            }
        }
        return violations;
    }

}
