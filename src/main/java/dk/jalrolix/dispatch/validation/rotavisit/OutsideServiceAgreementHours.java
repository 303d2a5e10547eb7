/*
 * Flags a rota visit whose time falls outside the visit hours allowed by its service agreement for
 * the day or days it runs. Visits with no agreement are skipped. A changed agreement triggers a
 * re-check only when its visit hours differ. Each allowed-hours check on a day is done by a helper
 * built from the property service.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementWhenValidationUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

public class OutsideServiceAgreementHours extends AbstractRotaVisitValidator {

    private final ServiceAgreementWhenValidationUtil whenValidationUtil;

    public OutsideServiceAgreementHours(PropertyService propertyService) {
        whenValidationUtil = new ServiceAgreementWhenValidationUtil(propertyService);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        // A new agreement is always checked; an existing one only when its visit hours changed.
        return prev == null || !prev.getVisitHours().equals(current.getVisitHours());
    }

    @Override
    public boolean includeResource(RotaVisit visit) {
        return super.includeResource(visit) && visit.getServiceAgreement() != null;
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) {
        List<Violation> violations = new LinkedList<>();
        Hours hours = visit.getServiceAgreement().getVisitHours();
        boolean ok = true;
        // For daily visits, every listed weekday must pass. A day with no hours entry (null)
        // counts as allowed, and &= keeps one failure. For example, with {Mon, Tue}, Mon having no
        // entry and Tue failing, ok ends false.
        if (visit.getFrequency().getKind() == VisitFrequency.Kind.Daily) {
            for (DayOfWeek day : visit.getDays()) {
                List<When> hoursThisDay = hours.getHours(day);
                ok &= hoursThisDay == null ||
                        whenValidationUtil.checkTimeValidity(hoursThisDay, visit.when());
            }
        } else {
            // Other frequencies are judged only on the weekday of the anchor date.
            DayOfWeek day = DayOfWeek.getDayOfWeek(visit.getAnchorDate());
            List<When> hoursThisDay = hours.getHours(day);
            ok = whenValidationUtil.checkTimeValidity(hoursThisDay, visit.when());
        }
        // However many days fail, the visit gets at most one violation, dated by its anchor date.
        if (!ok) {
            SubType st = SubType.RotaVisit_OutsideServiceAgreementHours;
            Violation vi = new ViolationImpl(st, visit.getId(), getDate(visit));
            violations.add(vi);
        }
        return violations;
    }

}
