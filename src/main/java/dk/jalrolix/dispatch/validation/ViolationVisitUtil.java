package dk.jalrolix.dispatch.validation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class provides the GUI with access to constraint violations.
 */
public class ViolationVisitUtil {

   /**
    * The provider is fetched through the supplier on every use and may yield null, in which case
    * getViolations returns an empty map.
    */
   private Supplier<ResourceByDateProvider<Violation>> validationService;
   private Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil;

   /**
    * Constructor
    *
    * @param violationProvider The service which allows for access to all violations.
    * @param serviceVisitFamilyUtil Utility for working with visit families 
    */
   public ViolationVisitUtil(Supplier<ResourceByDateProvider<Violation>> violationProvider,
         Supplier<ServiceVisitFamilyUtil> serviceVisitFamilyUtil) {
      this.validationService = violationProvider;
      this.serviceVisitFamilyUtil = serviceVisitFamilyUtil;
   }

   /**
    * Get all violations relevant for visit. A map from visit description to violations
    * for strict children is returned. Multiple children may have identical descriptions. 
    * Violations for parent visit is returned with description "".
    */
   public Map<String, List<Violation>> getViolations(ServiceVisit visit, ServiceVisit.Origin context) {
      // A TreeMap keeps entries sorted by description, so the parent's own entry under "" comes
      // first.
      Map<String, List<Violation>> map = new TreeMap<>();
      if (validationService.get() == null) {
         return map;
      }
      if (ResourceFamilyUtil.isParent(visit)) {
         // Each child goes through getViolations, so a child that is itself a parent adds its own
         // nested entries.
         serviceVisitFamilyUtil.get().getChildren(visit, false).stream()
               .map(c -> getViolations(c, context))
               .forEach(m -> m.forEach((k, v) -> map.merge(k, v, (existing, added) -> {
                  existing.addAll(added); return existing;
               })));
         // The parent's own violations are listed under the empty description.
         List<Violation> own = ownViolations(visit, context);
         if (!own.isEmpty()) {
            // A child may also be filed under "", so the parent's violations are appended to that
            // list in place rather than replacing it.
            map.merge("", own, (existing, added) -> {
               existing.addAll(added); return existing;
            });
         }
      }
      else {
         // A visit without children always gets an entry, even when its list is empty.
         map.put(visit.getDescription(), ownViolations(visit, context));
      }
      return map;
   }

   /**
    * Return all violations for a single visit, excluding all the children.
    * When the visit is owned by the Rota, this includes the violations of the
    * RotaVisit on its anchor date and on the date of the visit.
    *
    * @param context Calendar or MobileUser GUI.
    */
   private List<Violation> ownViolations(ServiceVisit visit, ServiceVisit.Origin context) {
      List<Violation> violations = new LinkedList<>();

      // This lazy stream is consumed once, in whichever branch runs below.
      Stream<TimeRelationFulfillment> fulfillers = TimeRelationUtil.getTimeRelationFulfillments(visit)
            .stream().filter(TimeRelationFulfillment::isFulfiller);
      // Both the Calendar and Mobile apps show RotaVisits. But the nature of
      // violations differ. So this must be distinguished by the origin of the visit.
      if (visit.getCurrentOwner() == ServiceVisit.Origin.Rota) {
         // pick the rota visit.
         LocalDate d = RotaVisitFactory.getAnchorDate(visit.getProperties());
         // The range from d to d covers only the anchor date.
         violations.addAll(ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(RotaVisit.class, visit.getOriginId(), d, d)));
         // The visit's own date is fetched only when it differs from the anchor, so one day is
         // never fetched twice.
         if (!d.equals(visit.getDate())) {
            violations.addAll(ResourceUtil.pruneDeleted(validationService.get()
                  .getResourcesBySource(RotaVisit.class, visit.getOriginId(), visit.getDate(), visit.getDate())));
         }

         // Fulfillers are looked up on the anchor date, not the visit's date. Only non-deleted
         // unfulfilled time relation violations are kept.
         fulfillers.map(f -> validationService.get().getResourcesBySource(RotaVisit.class, f.getReferenceId(), d, d))
               .flatMap(Collection::stream)
               .filter(vi -> !vi.getVersion().isDeleted() &&
                     vi.getSubType() == SubType.RotaVisit_UnfulfilledTimeRelationConstraint)
               .forEach(violations::add);

         // The 'Calendar' GUI also sees the visit's own calendar violations.
         if (context == ServiceVisit.Origin.Calendar) {
            // This runs after the rota violations are collected, so a cancelled calendar violation
            // can also remove rota violations of the subtype it cancels.
            handleCalendarViolations(visit, violations);
         }
         // The same violation may have been fetched more than once; keep the first of each id.
         Set<String> known = new HashSet<>();
         // The filter relies on peek recording each id in order. That only holds because the
         // stream is sequential, and it keeps the first occurrence.
         violations = violations.stream().filter(v -> !known.contains(v.getId()))
               .peek(v -> known.add(v.getId())).collect(Collectors.toList());


      }
      else {
         // it suffices to pick the visit on this date.
         LocalDate d = visit.getDate();
         // This branch never removes duplicates.
         violations.addAll(ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(ServiceVisit.class, visit.getId(), d, d)));

         fulfillers.map(f -> validationService.get().getResourcesBySource(ServiceVisit.class, f.getReferenceId(), d, d))
               .flatMap(Collection::stream)
               .filter(vi -> !vi.getVersion().isDeleted() &&
                     vi.getSubType() == SubType.Visit_UnfulfilledTimeRelationConstraint)
               .forEach(violations::add);
      }
      return violations;
   }

   /**
    * Adds the visit's own calendar violations to {@code violations}. A cancelled
    * calendar violation instead removes the violations of the sub type it cancels.
    */
   private void handleCalendarViolations(ServiceVisit visit, List<Violation> violations) {
      LocalDate d = visit.getDate();
      ResourceUtil.pruneDeleted(validationService.get().getResourcesBySource(ServiceVisit.class, visit.getId(), d, d))
            .forEach(v -> {
               // A cancellation removes only violations already in the list. A matching violation
               // added later in this loop is kept.
               if (v.getState() == ViolationState.Cancelled) {
                  Iterator<Violation> iter = violations.iterator();
                  while (iter.hasNext()) {
                     Violation p = iter.next();
                     if (p.getSubType() == v.getSubType().getCancelles()) {
                        iter.remove();
                     }
                  }
               }
               else {
                  violations.add(v);
               }
            });
   }
}
