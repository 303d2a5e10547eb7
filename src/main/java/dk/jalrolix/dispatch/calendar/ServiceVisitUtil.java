/*
 * Static helpers for single service visits: checks for a move or a route change, customer type,
 * the routes a version update touches, encoded actual and calculated times kept as properties, and
 * lock and ordering decisions. Each When getter and setter pair shares one property key and the
 * same encoder, so a value that is set is read back by the matching getter.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ServiceVisitUtil {

    public static boolean wasMoved(ServiceVisit prev, ServiceVisit updated) {
        // A missing previous visit counts as moved; otherwise a different time or route does.
        return prev == null || !updated.when().equals(prev.when()) || changeOfRoute(prev, updated);
    }

    public static boolean changeOfRoute(ServiceVisit v1, ServiceVisit v2) {
        return v1 == null || !Objects.equals(v1.getRouteId(), v2.getRouteId());
    }

    public static Customer.Type getType(ServiceVisit visit) {
        // Externally owned visits are Undefined whatever their customer; visits without a customer
        // count as Internal.
        if (visit.getCurrentOwner() == ServiceVisit.Origin.External) {
            return Customer.Type.Undefined;
        }
        if (visit.getCustomer() != null) {
            return visit.getCustomer().getType();
        }
        return Customer.Type.Internal;
    }

    public static Map<LocalDate, Set<String>> getRoutesByDates(VersionUpdateEvent<ServiceVisit> e) {
        // Groups the route ids of the previous and updated visits by date; a visit moved between
        // dates adds both dates, and a null previous version is skipped.
        return Arrays.asList(e.getPreviousVersion(), e.getUpdated()).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(ResourceByDate::getDate,
                        Collectors.mapping(ServiceVisit::getRouteId, Collectors.toSet())));
    }

    public static When getVisitWhenActual(ServiceVisit r) {
        String encoding = r.getProperty("actualWhen");
        return encoding != null ? EncoderFactory.decode(When.class, encoding) : null;
    }

    public static void setVisitWhenActual(Map<String, String> properties, When when) {
        properties.put("actualWhen", EncoderFactory.encode(When.class, when));
    }

    public static When getVisitWhenCalculated(ServiceVisit r) {
        String encoding = r.getProperty("calculatedWhen");
        return encoding != null ? EncoderFactory.decode(When.class, encoding) : null;
    }

    public static void setVisitWhenCalculated(Map<String, String> properties, When when) {
        properties.put("calculatedWhen", EncoderFactory.encode(When.class, when));
    }

    public static boolean isExternal(ServiceVisit v) {
        return v.getCustomer() != null && v.getCustomer().getType() == Customer.Type.External;
    }

    public static Locked getLock(ServiceVisit v) {
        // An explicit visitCantBeMoved property wins, then the agreement's lockedByDefault flag;
        // with neither the visit is unlocked, so this never returns null.
        return Optional.ofNullable(Locked.decode(v.getProperty("visitCantBeMoved")))
                .or(() -> Optional.ofNullable(v.getServiceAgreement()).map((sa) -> sa.getProperty("lockedByDefault")).map(Boolean::parseBoolean).map((lock) -> new Locked(lock.booleanValue())))
                .orElse(new Locked(false));
    }

    public static boolean isLocked(ServiceVisit v) {
        return Optional.ofNullable(getLock(v)).map(Locked::isLocked).orElse(false);
    }

    public static boolean isBeforeAccountForCurrentOwner(ServiceVisit isNewer, ServiceVisit thanThis) {
        // Between different owners, a Calendar-owned visit is always taken as the newer one; with
        // the same owner the version order decides.
        if (isNewer.getCurrentOwner() != thanThis.getCurrentOwner()) {
            return isNewer.getCurrentOwner() == ServiceVisit.Origin.Calendar;
        }
        return thanThis.getVersion().isBefore(isNewer.getVersion());
    }
    
}
