/*
 * Static helpers for single rota visits: detecting whether an update moved a visit, collecting the
 * routes an update touches, resolving a visit's lock, customer type and location through the given
 * providers, and logging visits linked to a parent service agreement.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.impl.DefaultServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RotaVisitUtil {

    private static final Logger log = Logger.getLogger(RotaVisitUtil.class.getName());

    /**
     * A missing previous version counts as a move; otherwise a change of time, route or anchor
     * date does. updated must not be null.
     */
    public static boolean wasMoved(RotaVisit prev, RotaVisit updated) {
        return prev == null
                || !updated.when().equals(prev.when())
                || changeOfRoute(prev, updated)
                || changeOfAnchorDate(prev, updated);
    }

    /**
     * Both change checks treat a null first visit as a change, and the second visit must not be
     * null.
     */
    public static boolean changeOfAnchorDate(RotaVisit v1, RotaVisit v2) {
        return v1 == null || !Objects.equals(v1.getAnchorDate(), v2.getAnchorDate());
    }

    public static boolean changeOfRoute(RotaVisit v1, RotaVisit v2) {
        return v1 == null || !Objects.equals(v1.getRoute(), v2.getRoute());
    }

    /**
     * Holds one route when both versions share it and two when the update changed it.
     */
    public static Set<String> getRoutes(VersionUpdateEvent<RotaVisit> e) {
        Set<String> list = new HashSet<>();

        if (e.getPreviousVersion() != null) {
            list.add(e.getPreviousVersion().getRoute());
        }

        if (e.getUpdated() != null) {
            list.add(e.getUpdated().getRoute());
        }

        return list;
    }

    public static void logIllegalRotaVisitCreation(ServiceVisit existingVisit) {
        Boolean isParent = Optional.ofNullable(existingVisit.getServiceAgreement())
                .map(ResourceFamilyUtil::isParent)
                .orElse(false);

        // The new exception only puts the caller's stack trace into the log; a visit with no
        // agreement, or with a non-parent one, logs nothing.
        if (isParent) {
            log.log(Level.SEVERE, "RotaVisit linked to parent ServiceAgreement, id=" + existingVisit.getServiceAgreementId(), new Exception("IllegalRotaVisit"));
        }
    }

    /**
     * A missing or unresolved customer counts as Internal.
     */
    public static Customer.Type getType(RotaVisit visit, ResourceProvider<Customer> customerService) {
        return Optional.ofNullable(visit.getCustomerId())
                .map(customerService::getResource)
                .map(Customer::getType)
                .orElse(Customer.Type.Internal);
    }

    /**
     * The visit's own visitCantBeMoved value wins when it decodes to non-null. Otherwise the
     * agreement's lockedByDefault flag is used, where any value other than "true" reads as false.
     * Without an agreement or that flag, the visit is unlocked, so the result is never null.
     */
    public static Locked getLock(RotaVisit v) {
        return Optional.ofNullable(Locked.decode(v.getProperty("visitCantBeMoved")))
                .or(() -> Optional.ofNullable(v.getServiceAgreement())
                        .map(sa -> sa.getProperty("lockedByDefault"))
                        .map(Boolean::parseBoolean)
                        .map(Locked::new))
                .orElse(new Locked(false));
    }

    public static boolean isLocked(RotaVisit v) {
        return Optional.ofNullable(getLock(v))
                .map(Locked::isLocked)
                .orElse(false);
    }

    public static GeoLocation getGeoLocation(RotaVisit rv,
            ResourceProvider<Customer> customerService,
            ResourceProvider<ServiceAgreement> serviceAgreementService) {
        ServiceAgreement serviceAgreement = Optional.ofNullable(rv.getServiceAgreementId())
                .map(serviceAgreementService::getResource)
                .orElse(null);

        Customer customer = Optional.ofNullable(rv.getCustomerId())
                .map(customerService::getResource)
                .orElse(null);

        // The agreement or the customer may be null here; the location is taken for today.
        return DefaultServiceVisit.getGeoLocation(rv, customer, serviceAgreement, LocalDate.now());
    }
}
