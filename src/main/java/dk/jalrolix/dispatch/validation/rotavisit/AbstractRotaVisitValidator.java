/*
 * Checks common to all rota-visit validators: each visit is dated by its anchor date, parent
 * visits of a family are left out, and two rules decide which changes re-trigger a check. A rota
 * visit triggers one when its time slot changes, and a personal visit when it falls within the
 * coming week.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public abstract class AbstractRotaVisitValidator extends AbstractResourceValidator<RotaVisit> {

    @Override
    public LocalDate getDate(RotaVisit visit) {
        return visit.getAnchorDate();
    }

    /**
     * Filter out recurrent parent rota visits.
     *
     * @param resource the rota visit
     * @return <code>true</code> for rota visits that are not parents,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean includeResource(RotaVisit resource) {
        return !RotaVisitFamilyUtil.isParent(resource);
    }

    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        // A new visit (no previous version) is always checked; after that, only a change of its
        // time slot counts.
        return prev == null || !current.when().equals(prev.when());
    }

    @Override
    public boolean isValidationNeeded(PersonalVisit prev, PersonalVisit current) {
        // Days from today to the personal visit, e.g. today plus 2 gives 2 and triggers a check;
        // today (0), past dates and 7 or more days ahead do not.
        long d = ChronoUnit.DAYS.between(LocalDate.now(), current.when().getLocalDate());
        return 0 < d && d < 7;
    }

}
