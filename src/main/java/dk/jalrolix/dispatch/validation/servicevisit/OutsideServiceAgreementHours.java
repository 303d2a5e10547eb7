/*
 * Flags a visit whose when falls outside the visit hours that its service agreement allows, as
 * judged by ServiceAgreementWhenValidationUtil. It uses the base filter and visit triggers, and is
 * also re-run when an agreement's visit hours change.
 */
package dk.jalrolix.dispatch.validation.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementWhenValidationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * Rule which triggers if the when attribute extends above or below visit fixed visit
 * hours of the service agreement
 * 
 */
public class OutsideServiceAgreementHours extends AbstractServiceVisitValidator {
    private final ServiceAgreementWhenValidationUtil whenValidationUtil;

    public OutsideServiceAgreementHours(PropertyService propertyService) {
        this.whenValidationUtil = new ServiceAgreementWhenValidationUtil(
                propertyService);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        // A new agreement (prev is null) always triggers; otherwise only unequal visit hours do.
        return prev == null || !prev.getVisitHours().equals(current.getVisitHours());
    }

    @Override
    public List<Violation> calculate(ServiceVisit visit) {
        List<Violation> violations = new LinkedList<>();

        // A false result from the time check for the agreement and the visit's when gives one
        // violation.
        if (!whenValidationUtil.checkTimeValidity(visit.getServiceAgreement(),
                visit.when())) {
            Violation vi = new ViolationImpl(
                    SubType.Visit_OutsideServiceAgreementHours, visit.getId(),
                    getDate(visit));
            violations.add(vi);
        }
        return violations;
    }

}
