package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.TimedResource;

import java.awt.FontMetrics;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shared resolution, eligibility and removal logic for {@link TimeRelationSlotPanel}.
 */
public class TimeRelationSlotUtil {
    /**
     * Resolves a reference id to its {@link TimedResource}. Checks the day route first and falls back
     * to the Rota.
     */
    public static TimedResource resolvePartner(ServiceManager serviceManager, String referenceId) {
        // TentativeFilter.include lets tentative day-route visits resolve too. Returns null when
        // neither the day route nor the Rota knows the id.
        ServiceVisit sv = serviceManager.getRouteCalendar()
                .getResource(referenceId, TentativeFilter.include);
        if (sv != null) {
            return sv;
        }
        return (TimedResource) serviceManager.getRota().getResource(referenceId);
    }

    /**
     * Owner-aware variant of {@link #resolvePartner(ServiceManager, String)}: when {@code owner} is
     * Rota-owned, builds the visit for the referenced Rota visit on the date encoded in
     * {@code referenceId} (or the owner's date when none is encoded). Otherwise, or when nothing is
     * found, falls through to the by-id lookup.
     */
    public static TimedResource resolvePartner(ServiceManager services, ServiceVisit owner, String referenceId) {
        if (isRotaOwned(owner)) {
            // A non-null bare id means referenceId names a Rota instance and carries its own date.
            String bareRotaId = ServiceVisit.getRotaId(referenceId);
            LocalDate date = (bareRotaId != null)
                    ? ServiceVisit.getRotaDate(referenceId)
                    : owner.getDate();
            // When the id is not an instance reference, the whole id is looked up as given.
            RotaVisit rv = services.getRota().getResource(bareRotaId != null ? bareRotaId : referenceId);
            if (rv != null) {
                // Builds the visit as the Rota produces it for that date, rather than taking a
                // day-route copy.
                ServiceVisit refreshed = RepeatedServiceVisit.createRepeatedVisit(rv)
                        .getServiceVisit(date, services.getServiceAgreementService(),
                                services.getRouteService(), null,
                                new RotaVisitFamilyUtil((ResourceBySourceProvider) services.getRota()));
                if (refreshed != null) {
                    return refreshed;
                }
            }
        }
        // Also reached for calendar-owned owners, and when the Rota visit or its rebuilt instance
        // is missing.
        return resolvePartner(services, referenceId);
    }

    /**
     * Re-fetches the current copy of a visit — the day route's copy for a calendar-owned visit, one
     * rebuilt from the Rota for a Rota-owned visit — falling back to {@code stale} when none is found.
     */
    public static ServiceVisit refreshVisit(ServiceManager services, ServiceVisit stale) {
        if (!isRotaOwned(stale)) {
            // A calendar-owned visit is looked up by its own id.
            ServiceVisit refreshed = services.getRouteCalendar().getResource(stale.getId());
            return refreshed != null ? refreshed : stale;
        }
        // A Rota-owned visit is looked up by its origin id and rebuilt for the stale copy's date.
        RotaVisit rv = services.getRota().getResource(stale.getOriginId());
        if (rv == null) {
            return stale;
        }
        ServiceVisit refreshed = RepeatedServiceVisit.createRepeatedVisit(rv)
                .getServiceVisit(stale.getDate(), services.getServiceAgreementService(),
                        services.getRouteService(), null,
                        new RotaVisitFamilyUtil((ResourceBySourceProvider) services.getRota()));
        return refreshed != null ? refreshed : stale;
    }

    /**
     * Whether a dragged visit shares the panel head's date (when it is a {@link ServiceVisit}) and
     * resource owner.
     */
    public static boolean isSameDateAndType(TimedResource dragged, ServiceVisit head) {
        // A dragged RotaVisit has no date to compare, so only ownership is checked for it.
        if (dragged instanceof ServiceVisit sv && !Objects.equals(sv.getDate(), head.getDate())) {
            return false;
        }
        return isSameOwner(dragged, head);
    }

    /**
     * Whether two visits have the same resource owner (rota vs. calendar).
     */
    public static boolean isSameOwner(TimedResource a, TimedResource b) {
        // Compares ownership only; two resources that are both not Rota-owned, including null,
        // count as the same.
        return isRotaOwned(a) == isRotaOwned(b);
    }

    /**
     * The structural half of drop-target eligibility: same customer, not the head itself, same date
     * and owner, and not a child of the head.
     */
    public static boolean isStructurallyEligiblePartner(ServiceVisit head, TimedResource dragged) {
        if (dragged == null || head == null) {
            return false;
        }
        // A visit cannot be linked to itself.
        if (!sameCustomer(head, dragged) || Objects.equals(dragged.getId(), head.getId())) {
            return false;
        }
        return isSameDateAndType(dragged, head)
                // A visit cannot be linked to its own family head.
                && !ResourceFamilyUtil.isChildOf(dragged, head.getId());
    }

    /**
     * {@link #isStructurallyEligiblePartner} plus the check that the head has no fulfillment yet
     * referencing the dragged visit, ignoring fulfillments occupying {@code excludingSourceSlot}.
     */
    public static boolean isEverEligiblePartner(ServiceManager services, ServiceVisit head, TimedResource dragged,
                                                TimeRelationSlot excludingSourceSlot) {
        if (!isStructurallyEligiblePartner(head, dragged)) {
            return false;
        }
        Set<TimeRelationFulfillment> current = TimeRelationUtil.getTimeRelationFulfillments(head);
        // Fulfillments in the source slot are ignored, so the dragged visit's own entry there does
        // not make it ineligible.
        if (excludingSourceSlot != null) {
            TimeRelationSlot excludedSlot = excludingSourceSlot;
            // Slots are compared by identity.
            current = current.stream()
                    .filter(f -> f.occupiedSlot() != excludedSlot)
                    .collect(Collectors.toSet());
        }
        // Compare by canonical id so a Rota instance reference matches its bare template id.
        String draggedCanonicalId = canonicalReferenceId(resolveWritable(services, dragged).resource().getId());
        return current.stream().noneMatch(f -> Objects.equals(canonicalReferenceId(f.getReferenceId()), draggedCanonicalId));
    }

    /**
     * Converts a Rota-instance reference id to its bare Rota id; any other id is returned unchanged.
     */
    static String canonicalReferenceId(String referenceId) {
        String bareRotaId = ServiceVisit.getRotaId(referenceId);
        return bareRotaId != null ? bareRotaId : referenceId;
    }

    private static boolean sameCustomer(ServiceVisit head, TimedResource dragged) {
        return Objects.equals(head.getCustomerId(), customerId(dragged));
    }

    private static String customerId(TimedResource resource) {
        // Types other than ServiceVisit and RotaVisit yield null.
        if (resource instanceof ServiceVisit sv) {
            return sv.getCustomerId();
        }
        if (resource instanceof RotaVisit rv) {
            return rv.getCustomerId();
        }
        return null;
    }

    /**
     * Every constraint in {@code slot}, on {@code resource} and any of its family children.
     */
    public static List<TimeRelationConstraint> getConstraintsForKind(
            ServiceManager serviceManager, TimedResource resource, TimeRelationSlot slot) {
        return getOwnedConstraintsForKind(serviceManager, resource, slot).stream()
                .map(OwnedConstraint::constraint)
                .collect(Collectors.toList());
    }

    /**
     * Collects every constraint in slot across the family of resource, each paired with the member
     * that owns it. The head's constraints come first, then its children's. Types other than
     * ServiceVisit and RotaVisit give an empty list.
     */
    public static List<OwnedConstraint> getOwnedConstraintsForKind(
            ServiceManager serviceManager, TimedResource resource, TimeRelationSlot slot) {
        List<OwnedConstraint> result = new ArrayList<>();
        if (resource instanceof ServiceVisit sv) {
            // The head itself followed by its children.
            List<ServiceVisit> members = (List) Stream.concat(
                    Stream.of(sv),
                    new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                            .getChildren(sv, false).stream())
                    .collect(Collectors.toList());
            // Each constraint keeps the member that owns it.
            TimeRelationUtil<ServiceVisit> constraintUtil =
                    serviceManager.getTimeRelationUtil(ServiceVisit.class);
            for (ServiceVisit member : members) {
                for (TimeRelationConstraint c : constraintUtil.getTimeRelationConstraints(member)) {
                    // Slots are compared by identity.
                    if (c.getSlot() == slot) {
                        result.add(new OwnedConstraint(c, member));
                    }
                }
            }
        } else if (resource instanceof RotaVisit rv) {
            List<RotaVisit> members = (List) Stream.concat(
                    Stream.of(rv),
                    new RotaVisitFamilyUtil((ResourceBySourceProvider) serviceManager.getRota())
                            .getChildren(rv).stream())
                    .collect(Collectors.toList());
            TimeRelationUtil<RotaVisit> constraintUtil =
                    serviceManager.getTimeRelationUtil(RotaVisit.class);
            for (RotaVisit member : members) {
                for (TimeRelationConstraint c : constraintUtil.getTimeRelationConstraints(member)) {
                    if (c.getSlot() == slot) {
                        result.add(new OwnedConstraint(c, member));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Headline text for a resource. A ServiceVisit gives its family description joined with ", ";
     * other types without a description give "".
     */
    public static String describe(ServiceManager serviceManager, TimedResource resource) {
        if (resource instanceof ServiceVisit) {
            return new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                    .getDescription((ServiceVisit) resource, ", ");
        }
        if (resource instanceof RotaVisit rv) {
            ServiceAgreement sa = rv.getServiceAgreement();
            if (sa != null) {
                return sa.getDescription();
            }
            // Fallback for a Rota visit without a service agreement; the result is "" when neither
            // is set.
            String adhoc = rv.getProperty("adhocDesc");
            return adhoc != null ? adhoc : "";
        }
        return "";
    }

    /**
     * Cuts text so that it plus "..." fits in maxWidth pixels. A null text gives "", and text that
     * already fits is returned without an ellipsis.
     */
    public static String truncate(FontMetrics fm, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = fm.stringWidth(ellipsis);
        StringBuilder result = new StringBuilder();
        int lastSpaceIndex = -1;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(c);
            if (Character.isWhitespace(c)) {
                // Stores the index just after the whitespace, so substring(0, lastSpaceIndex)
                // keeps the last complete word.
                lastSpaceIndex = result.length();
            }
            // The character just appended is the first that leaves no room for the ellipsis.
            if (fm.stringWidth(result.toString()) + ellipsisWidth > maxWidth) {
                // Example: "Morning care" overflowing at the "c" is cut at the last space and
                // trimmed to "Morning...". With no whitespace seen, only the overflowing character
                // is dropped.
                String cut = (lastSpaceIndex > 0)
                        ? result.substring(0, lastSpaceIndex).trim()
                        : result.substring(0, Math.max(0, result.length() - 1));
                return cut + ellipsis;
            }
        }
        // Reached only if no prefix plus the ellipsis ever exceeded maxWidth.
        return result.toString();
    }

    /**
     * The instance a time-relation edit must persist onto, together with the service that stores it.
     */
    public record Writable(TimedResource resource, ResourceService<?> service) {
    }

    /**
     * Resolves the writable instance for {@code resource}: a {@link RotaVisit} is written to the Rota,
     * a Rota-owned {@link ServiceVisit} whose origin still resolves is written to its Rota visit, and
     * anything else to the route calendar.
     */
    public static Writable resolveWritable(ServiceManager services, TimedResource resource) {
        if (resource instanceof RotaVisit) {
            return new Writable(resource, (ResourceService) services.getRota());
        }
        // A Rota-owned visit whose origin no longer resolves falls through and is written to the
        // route calendar as itself.
        if (isRotaOwned(resource)) {
            RotaVisit rv = services.getRota().getResource(((ServiceVisit) resource).getOriginId());
            if (rv != null) {
                return new Writable(rv, (ResourceService) services.getRota());
            }
        }
        return new Writable(resource, (ResourceService) services.getRouteCalendar());
    }

    public static boolean isRotaOwned(TimedResource resource) {
        // Null is never Rota-owned.
        return resource instanceof RotaVisit
                || (resource instanceof ServiceVisit sv
                        && sv.getCurrentOwner() == ServiceVisit.Origin.Rota);
    }

    /**
     * Removes {@code owned}'s constraint and, when the slot has a link and no constraint of the same
     * slot remains on the head's family, removes that link too (keeping the constraints).
     */
    public static void removeConstraintAndMaybeLink(ServiceManager serviceManager,
                                                    TimeRelationSlot slot, ServiceVisit head,
                                                    TimeRelationSlotData data, OwnedConstraint owned,
                                                    boolean isLastConstraint) {
        // The link is read from data, which reflects the state before this removal.
        TimeRelationFulfillment link = data.fulfillment();
        // Remove the constraint from the member that owns it, which is not necessarily the head.
        Writable ownerWritable = resolveWritable(serviceManager, owned.owner());
        // The constraint is removed first, so the remaining-constraint check below no longer sees
        // it.
        TimeRelationUtil.removeConstraint(ownerWritable.service(), ownerWritable.resource(),
                owned.constraint().getId(), serviceManager::getVersionModifier);
        if (link == null) {
            return;
        }
        // Re-fetch the head, since the removal may have changed it.
        ServiceVisit refreshedHead = refreshVisit(serviceManager, head);
        // The check covers the whole family, the head and its children.
        boolean hasRemainingSameKind = !getOwnedConstraintsForKind(serviceManager, refreshedHead, slot).isEmpty();
        if (hasRemainingSameKind) {
            return; // Another constraint of the same slot still justifies this link.
        }
        TimedResource refreshedPartner = resolvePartner(serviceManager, refreshedHead, link.getReferenceId());
        // When no partner resolves, the link is left in place.
        if (refreshedPartner == null) {
            return;
        }
        boolean headIsDemander = TimeRelationFulfillment.isDemander(link);
        // Passing false removes only the fulfillment, so the family's constraints are kept.
        removeLink(serviceManager, refreshedHead, refreshedPartner, link, headIsDemander, false);
    }

    /**
     * Removes {@code link} between {@code head} and {@code partner}, written through the demander's
     * writable instance. {@code headIsDemander} tells which side carries the demanding part.
     * {@code alsoRemoveConstraint} selects full removal over removing only the fulfillment.
     *
     * @throws IllegalStateException if {@code partner} is non-null and has a different resource owner
     *             than {@code head}
     */
    public static void removeLink(ServiceManager serviceManager, ServiceVisit head, TimedResource partner,
                            TimeRelationFulfillment link, boolean headIsDemander, boolean alsoRemoveConstraint) {
        // A null partner skips this check.
        if (partner != null && !isSameOwner(head, partner)) {
            throw new IllegalStateException("Refusing to remove a cross-owner time relation (ADR 0007): "
                    + "head " + head.getId() + " and partner " + partner.getId() + " differ in resource owner");
        }
        // Writes always go through the demander's writable instance.
        TimedResource demander = headIsDemander ? head : partner;
        TimedResource fulfiller = headIsDemander ? partner : head;
        Writable demanderWritable = resolveWritable(serviceManager, demander);
        Writable fulfillerWritable = resolveWritable(serviceManager, fulfiller);
        // The demander's fulfillment, referencing the resolved fulfiller.
        TimeRelationFulfillment demand = new TimeRelationFulfillment(
                fulfillerWritable.resource().getId(), link.getSlot(), TimeRelationFulfillment.Part.Demander);
        if (alsoRemoveConstraint) {
            TimeRelationUtil.removeKindRelation(demanderWritable.service(), demanderWritable.resource(),
                    fulfillerWritable.resource(), demand, serviceManager::getVersionModifier);
        } else {
            TimeRelationUtil.removeFulfillment(demanderWritable.service(), demanderWritable.resource(),
                    fulfillerWritable.resource(), demand, serviceManager::getVersionModifier);
        }
    }
}
