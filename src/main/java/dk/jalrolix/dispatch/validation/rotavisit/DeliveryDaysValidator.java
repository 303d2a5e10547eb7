/*
 * Checks that a rota visit's schedule fits the delivery days of its service agreement, whether
 * weekdays only or weekend only. Two checks run on each call. The first compares the visit's days,
 * or its anchor weekday, with weekday versus weekend. For weekday-only agreements, the second
 * looks at the holidays of the next 183 days and asks the route calendar whether the rota places a
 * service visit on any of them. Each hit gives its own violation, so one visit can yield several.
 */
package dk.jalrolix.dispatch.validation.rotavisit;

import dk.jalrolix.dispatch.admin.DeliveryDaysUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeliveryDays;
import dk.jalrolix.dispatch.time.HolidayUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.impl.ViolationImpl;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class DeliveryDaysValidator extends AbstractRotaVisitValidator {

    private RouteCalendar routeCalendar;
    private HolidayUtil holidayUtil;

    public DeliveryDaysValidator(PropertyService propertyService, RouteCalendar routeCalendar) {
        this.routeCalendar = routeCalendar;
        // The holiday lookup is built once per validator from the property service.
        holidayUtil = new HolidayUtil(propertyService);
    }

    @Override
    public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
        return DeliveryDaysUtil.deliveryDaysChanged(prev, current);
    }

    /**
     * The anchor date, the set of weekdays and the frequency kind decide the outcome. A new visit
     * always needs checking.
     */
    @Override
    public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
        return prev == null || !Objects.equals(prev.getAnchorDate(), current.getAnchorDate())
                || !Objects.equals(prev.getDays(), current.getDays())
                || !Objects.equals(prev.getFrequency().getKind(), current.getFrequency().getKind());
    }

    @Override
    public boolean includeResource(RotaVisit visit) {
        // Visits with no service agreement, or whose agreement sets no delivery days, are never
        // validated.
        return super.includeResource(visit)
                && Optional.ofNullable(visit.getServiceAgreement())
                           .map(DeliveryDaysUtil::hasDeliveryDays)
                           .orElse(false);
    }

    @Override
    public List<Violation> calculate(RotaVisit visit) throws Exception {
        List<Violation> violations = new LinkedList<>();
        DeliveryDays deliveryDays = DeliveryDaysUtil.getDeliveryDays(visit.getServiceAgreement());
        // A breach of the weekday or weekend rule gives one violation dated by the anchor date.
        if (violatesWeekdayWeekend(visit, deliveryDays)) {
            violations.add(new ViolationImpl(SubType.RotaVisit_DeliveryDays, visit.getId(), getDate(visit)));
        }
        if (deliveryDays == DeliveryDays.Weekdays) {
            // The window runs from today to 183 days ahead, roughly six months, so holidays
            // further out are not checked.
            LocalDate from = LocalDate.now();
            LocalDate to = from.plusDays(183);
            Map<LocalDate, String> holidays = holidayUtil.fetchHolidays(from, to);
            // Holiday names are ignored. Only the dates matter, and each date is checked on its
            // own.
            holidays.keySet()
                    .stream()
                    .forEach(holidayDate -> {
                        // A non-null result means the rota would make a real visit on that
                        // holiday, which a weekday-only agreement does not allow.
                        ServiceVisit actual = routeCalendar.getServiceVisitFromRota(visit, holidayDate);
                        if (actual != null) {
                            // The violation is dated by the holiday, not by the anchor date, so
                            // each offending date is reported separately.
                            violations.add(new ViolationImpl(SubType.RotaVisit_DeliveryDays, visit.getId(), holidayDate));
                        }
                    });
        }
        return violations;
    }

    private boolean violatesWeekdayWeekend(RotaVisit visit, DeliveryDays deliveryDays) {
        switch (visit.getFrequency().getKind()) {
            // For daily visits the whole day set is checked: with Weekdays, {Mon, Sat} fails
            // because Saturday is a weekend day; with Weekend, {Sat, Sun} passes.
            case Daily:
                Set<DayOfWeek> days = visit.getDays();
                if (deliveryDays == DeliveryDays.Weekdays) {
                    return days.stream().anyMatch(d -> HolidayUtil.isWeekend(d));
                } else if (deliveryDays == DeliveryDays.Weekend) {
                    return days.stream().anyMatch(d -> !HolidayUtil.isWeekend(d));
                }
                // Delivery-day values other than Weekdays or Weekend fall through to false.
                break;
            // For every-nth-week visits, only the weekday of the anchor date is compared.
            case EveryNthWeek:
                if (deliveryDays == DeliveryDays.Weekdays) {
                    return HolidayUtil.isWeekend(visit.getAnchorDate());
                } else if (deliveryDays == DeliveryDays.Weekend) {
                    return !HolidayUtil.isWeekend(visit.getAnchorDate());
                }
                break;
            // Other frequency kinds are never reported by this check.
            default:
                break;
        }
        return false;
    }

}
