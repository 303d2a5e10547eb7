/*
 * Flags a visit whose date is forbidden by the delivery days of its service agreement. The day
 * check is done by a HolidayUtil built from the property service. The rule is re-run when the
 * agreement's delivery days change, or when a visit is created or moves to another day.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.DeliveryDaysUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.DeliveryDays;
import dk.jalrolix.dispatch.time.HolidayUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * Rule which triggers when a visit is on a forbidden day for the service agreement
 * 
 */
public class DeliveryDaysValidator extends AbstractServiceVisitValidator {
    private HolidayUtil holidayUtil;

    public DeliveryDaysValidator(PropertyService propertyService) {
        holidayUtil = new HolidayUtil(propertyService);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        return DeliveryDaysUtil.deliveryDaysChanged(prev, current);
    }

    /**
     * Unlike the base rule, a change of owner alone does not trigger here. A move from 09:00 to
     * 14:00 on the same date does not trigger either.
     */
    @Override
    public boolean isValidationNeeded(ServiceVisit prev, ServiceVisit current) {
        // We ignore changes to when if the visit stays on the same day
        return prev == null || !current.when().sameDayAs(prev.when());
    }

    @Override
    public boolean includeResource(ServiceVisit visit) {
        // Only visits that pass the base filter and whose agreement has delivery days are checked.
        return super.includeResource(visit) && DeliveryDaysUtil
                .hasDeliveryDays(visit.getServiceAgreement());
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();

        DeliveryDays deliveryDays = DeliveryDaysUtil
                .getDeliveryDays(visit.getServiceAgreement());
        // A null result from getDeliveryDays means no violation.
        if (deliveryDays != null && holidayUtil.isViolation(getDate(visit), deliveryDays)) {
            Violation v = new ViolationImpl(SubType.Visit_DeliveryDays, visit.getId(),
                    getDate(visit));
            violations.add(v);
        }
        return violations;
    }
}
