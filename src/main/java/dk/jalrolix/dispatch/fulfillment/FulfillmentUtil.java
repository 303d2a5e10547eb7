/*
 * Builds the two fulfillment calculators and sends each request to one of them by the agreement's
 * fulfillment type. Sum-calendar agreements use the calendar calculator and all others use the
 * rota calculator. Both share one ServiceAgreementFamilyUtil, and the calendar calculator also
 * receives the rota calculator. The change checks tell callers whether a visit or an agreement
 * edit alters fulfillment.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;

import java.time.LocalDate;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FulfillmentUtil {

    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Used by ServiceAgreementFulfillment as the id of its attribute.
     */
    public static final String PROPERTY_ID = "fulfillment";

    private final FulfillmentCalendarUtil fulfillmentCalendarUtil;
    private final FulfillmentRotaUtil fulfillmentRotaUtil;
    private final DayTimeIntervalUtil dayTimeIntervalUtil;

    public FulfillmentUtil(RouteService routeService,
            ResourceByDateProvider<ServiceVisit> routeCalendar, Rota rota,
            ServiceAgreementService serviceAgreementService,
            DayTimeIntervalUtil dayTimeIntervalUtil) {

        this.dayTimeIntervalUtil = dayTimeIntervalUtil;

        var util = new ServiceAgreementFamilyUtil(serviceAgreementService);
        // The rota calculator is built first because the calendar calculator takes it as a
        // constructor argument.
        fulfillmentRotaUtil = new FulfillmentRotaUtil(routeService, rota, util,
                dayTimeIntervalUtil);
        fulfillmentCalendarUtil = new FulfillmentCalendarUtil(routeCalendar,
                util, fulfillmentRotaUtil);
    }

    public Fulfillment getFulfillment(ServiceAgreement sa) {
        Fulfillment f;
        if (FulfillmentType.isSumCalendar(sa)) {
            // Only the calendar path is guarded. A failure is logged as a warning and replaced by
            // an error fulfillment dated today, while exceptions from the rota path reach the
            // caller.
            try {
                f = fulfillmentCalendarUtil.getFulfillment(sa);
            } catch (Exception ex) {
                log.log(Level.WARNING, "Could not calculate fulfillment", ex);
                f = FulfillmentCalendar
                        .getErrorFulfillment(LocalDate.now());
            }
        } else {
            f = fulfillmentRotaUtil.getFulfillment(sa);
        }
        return f;
    }

    public boolean fulfillmentChanged(ServiceVisit prev, ServiceVisit v) {
        // Service visits only count toward sum-calendar agreements, so for any other agreement
        // this always returns false.
        if (FulfillmentType.isSumCalendar(v.getServiceAgreement())) {
            return fulfillmentCalendarUtil.fulfillmentChanged(prev, v);
        }
        return false;
    }

    public boolean fulfillmentChanged(RotaVisit prev, RotaVisit rv) {
        // The type is taken from the new visit's agreement, not from prev's.
        var sa = rv.getServiceAgreement();
        if (FulfillmentType.isSumCalendar(sa)) {
            return fulfillmentCalendarUtil.fulfillmentChanged(prev, rv);
        }
        return fulfillmentRotaUtil.fulfillmentChanged(prev, rv, sa);
    }

    public boolean fulfillmentTargetChanged(ServiceAgreement prev,
            ServiceAgreement current) {
        // Targets are computed for both agreements, and Objects.equals also treats two null
        // results as unchanged.
        return !Objects.equals(
                FulfillmentTargetUtil.getFulfillmentTargets(prev,
                        dayTimeIntervalUtil),
                FulfillmentTargetUtil.getFulfillmentTargets(current,
                        dayTimeIntervalUtil));
    }

}
