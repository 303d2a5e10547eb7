package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.TimedResource;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Helper class for subvalidators checking whether a set of visits fulfills
 * all time relation constraints.
 */
public class TimeRelationFulfilledUtil<R extends TimedResource> {
   
   /**
    * Property key for the deviation passed to TimeRelationUtil.expandSameTimeWindow.
    */
   public static final String PROPERTY_ALLOWED_TIME_RELATION_DEVIATION = "VisitValidator.AllowedTimeRelationDeviation";
   
   protected final Logger log = Logger.getLogger(getClass().getName());
   
   private final ResourceProviderGetResource<R> resourceService;
   private final TimeRelationUtil<R> timeRelationUtil;
   private final VisitFamilyUtil<R> familyUtil;
   private final PropertySetValue<Integer> allowedDeviation;
   private final SubType missingSubtype;
   private final SubType unfulfilledSubtype;
   
   /**
    * Constructor
    */
   public TimeRelationFulfilledUtil(PropertyService propertyService,
         ResourceProviderGetResource<R> resourceService, SubType missingSubtype, SubType unfulfilledSubtype,
         TimeRelationUtil<R> timeRelationUtil, VisitFamilyUtil<R> familyUtil) {
      
      this.resourceService = resourceService;      
      this.missingSubtype = missingSubtype;
      this.unfulfilledSubtype = unfulfilledSubtype;
      this.timeRelationUtil = timeRelationUtil;
      this.familyUtil = familyUtil;      
      
      // 10 is the default passed with the key.
      this.allowedDeviation = PropertySetValue.getIntegerValue(propertyService, "validationConfiguration", PROPERTY_ALLOWED_TIME_RELATION_DEVIATION, 10);
   }

   /**
    * The span of {@code visit} on {@code date}: starts at the visit's declared
    * start and lasts the visit's family duration on that date.
    */
   private When trueSpan(R visit, LocalDate date) {
      // The start comes from the visit itself, but the length comes from the family duration, so a
      // head's span covers its members on that date.
      return new When(visit.when().getFrom(), familyUtil.getDuration(visit, date));
   }

   /**
    * Children of {@code head} that are active on {@code date}.
    */
   private List<R> activeChildren(R head, LocalDate date) {
      return familyUtil.getChildren(head).stream()
            .filter(child -> familyUtil.isActive(child, date))
            .collect(Collectors.toList());
   }

   /**
    * Compliance for {@code visit} on {@code date}.
    * <ul>
    * <li>Head (or visit without family): validated as an aggregate of the head
    *     and its active children.
    * <li>Child: its constraints without a slot, and its slot constraints covered
    *     by its own demands, are checked one by one.
    * </ul>
    * Uncovered constraints give a Missing violation; covered but unsatisfied
    * constraints give an Unfulfilled violation.
    */
   public List<Violation> calculate(R visit, LocalDate date) throws Exception {
      R head = familyUtil.getHeadOfFamily(visit);
      // A visit with no family is validated as its own head.
      boolean isHead = head == null || head.getId().equals(visit.getId());

      int flags;
      if (!isHead) {
         List<TimeRelationFulfillment> childDemands = demandersOf(visit);
         // A child checks all its constraints that have no slot. It checks a slot constraint only
         // when one of its own demands covers it. Uncovered slot constraints are checked in the
         // head's aggregate (see validateHeadAggregate), so each one is checked once.
         List<TimeRelationConstraint> local = timeRelationUtil.getTimeRelationConstraints(visit).stream()
                 .filter(c -> TimeRelationSlot.fits(c) == null
                         || childDemands.stream().anyMatch(d -> d.covers(c)))
                 .collect(Collectors.toList());
         flags = perConstraint(local, trueSpan(visit, date), childDemands, date);
      } else {
         // With no head, the visit itself is the aggregate.
         flags = validateHeadAggregate(head != null ? head : visit, date);
      }

      List<Violation> violations = new LinkedList<>();
      // Flags are OR-combined, so a call yields at most one Missing and one Unfulfilled violation
      // however many constraints fail.
      if ((flags & MISSING) != 0) {
         violations.add(new ViolationImpl(missingSubtype, visit.getId(), date));
      }
      if ((flags & UNFULFILLED) != 0) {
         violations.add(new ViolationImpl(unfulfilledSubtype, visit.getId(), date));
      }
      return violations;
   }

   /**
    * Aggregate compliance for a family head's active members on {@code date}.
    * <p>
    * Groups the head's constraints and the active children's uncovered slot
    * constraints by slot. For a slot with a demand of the head, the head's span
    * must meet every constraint of the group against that demand; otherwise each
    * constraint is checked on its own. Returns a combined Missing (1) /
    * Unfulfilled (2) bitmask.
    */
   private int validateHeadAggregate(R head, LocalDate date) {
      List<TimeRelationFulfillment> demands = demandersOf(head);
      // An EnumMap iterates slots in enum order.
      Map<TimeRelationSlot, List<TimeRelationConstraint>> bySlot = new EnumMap<>(TimeRelationSlot.class);
      List<TimeRelationConstraint> headNonSlot = new LinkedList<>();

      for (TimeRelationConstraint c : timeRelationUtil.getTimeRelationConstraints(head)) {
         TimeRelationSlot slot = TimeRelationSlot.fits(c);
         if (slot == null) {
            headNonSlot.add(c);
         } else {
            bySlot.computeIfAbsent(slot, k -> new LinkedList<>()).add(c);
         }
      }
      // Only children active on the date add constraints.
      for (R child : activeChildren(head, date)) {
         List<TimeRelationFulfillment> childDemands = demandersOf(child);
         // A child's slot constraints not covered by its own demands are
         // validated as part of the head's slot group.
         for (TimeRelationConstraint c : timeRelationUtil.getTimeRelationConstraints(child)) {
            TimeRelationSlot slot = TimeRelationSlot.fits(c);
            if (slot != null && childDemands.stream().noneMatch(d -> d.covers(c))) {
               bySlot.computeIfAbsent(slot, k -> new LinkedList<>()).add(c);
            }
         }
      }

      When headSpan = trueSpan(head, date);
      int flags = 0;

      for (var e : bySlot.entrySet()) {
         List<TimeRelationConstraint> cs = e.getValue();
         // Only the first demand with a matching slot is used for the whole group.
         Optional<TimeRelationFulfillment> slotLink = demands.stream()
               .filter(d -> e.getKey() == d.getSlot()).findFirst();
         // With no demand for this slot, each constraint is checked on its own against all
         // demands.
         if (slotLink.isEmpty()) {
            // no plan edge for this slot -> fall back to per-constraint coverage
            flags |= perConstraint(cs, headSpan, demands, date);
         } else if (emptyIntersection(cs)) {
            // Unfulfilled without looking up the fulfiller. For example, earliest bounds 5 and 10
            // with latest bounds 8 and 20 give max 10 > min 8.
            flags |= UNFULFILLED;
         } else if (cs.stream().anyMatch(c -> !checkFulfillment(c, headSpan, slotLink.get(), date))) {
            // Every constraint of the group must hold against the same demand, measured on the
            // head's span.
            flags |= UNFULFILLED;
         }
      }
      // head constraints without a slot keep per-constraint coverage
      flags |= perConstraint(headNonSlot, headSpan, demands, date);
      // Constraints without a slot are checked one by one after the slot groups.
      return flags;
   }

   /**
    * Per-constraint coverage and deviation: each constraint must be covered by
    * a demander-fulfillment and satisfied by it.
    */
   private int perConstraint(List<TimeRelationConstraint> constraints, When when,
         List<TimeRelationFulfillment> demands, LocalDate date) {
      int flags = 0;
      for (TimeRelationConstraint constraint : constraints) {
         List<TimeRelationFulfillment> covering = demands.stream()
               .filter(d -> d.covers(constraint)).toList();
         if (covering.isEmpty()) {
            // If there are no demands, every constraint is Missing. An empty constraint list
            // yields 0.
            flags |= MISSING;
         } else if (covering.stream().anyMatch(d -> !checkFulfillment(constraint, when, d, date))) {
            flags |= UNFULFILLED;
         }
      }
      return flags;
   }

   private List<TimeRelationFulfillment> demandersOf(R visit) {
      return TimeRelationUtil.getTimeRelationFulfillments(visit).stream()
            .filter(TimeRelationFulfillment::isDemander).collect(Collectors.toList());
   }

   /** True when the slot window is jointly unsatisfiable (earliest &gt; latest). */
   private boolean emptyIntersection(List<TimeRelationConstraint> constraints) {
      // Null bounds are ignored. If no constraint has a lower or upper bound, the result is false.
      Integer earliest = constraints.stream().map(TimeRelationConstraint::getEarliest)
            .filter(Objects::nonNull).max(Integer::compareTo).orElse(null);
      Integer latest = constraints.stream().map(TimeRelationConstraint::getLatest)
            .filter(Objects::nonNull).min(Integer::compareTo).orElse(null);
      return earliest != null && latest != null && earliest > latest;
   }
   
   private boolean containsWithinDeviation(When outer, When inner, int allowedDeviation) {
      // For example, outer [100,160], inner [95,165] and deviation 10: 90 <= 95 and 165 <= 170, so
      // this is true.
      return (outer.getFrom() - allowedDeviation <= inner.getFrom() && inner.getTo() <= outer.getTo() + allowedDeviation);
   }
   
   
   /**
    * Check whether <code>constraint</code> on visit with range {@code when} is
    * fulfilled by the corresponding fulfillment on a visit.
    *
    * @param constraint The time relation constraint as visited
    * @param when The extent of the visit which has that constraint
    * @param fulfillment The fulfillment
    * @param date The day being validated (used to resolve the fulfiller's
    *             family duration).
    * @return True if the constraint is fulfilled
    */
   protected boolean checkFulfillment(TimeRelationConstraint constraint, When when,
         TimeRelationFulfillment fulfillment, LocalDate date) {
      String otherVisitId = fulfillment.getReferenceId();
      // A fulfiller that cannot be resolved counts as fulfilled.
      R fulfiller = resourceService.getResource(otherVisitId);
      if (fulfiller != null) {
         // The fulfiller's span is taken on the day being validated.
         When fulfillerWhen = trueSpan(fulfiller, date);
         TimeRelationConstraint expandedConstraint = TimeRelationUtil.expandSameTimeWindow(constraint, allowedDeviation.get());
         // A null deviation means 0, so containment must be exact. Either span may contain the
         // other.
         if (expandedConstraint.isContained()) {
            int effectiveAllowedDeviation = Optional.ofNullable(expandedConstraint.getAllowedDeviation()).orElse(0);
            return containsWithinDeviation(when, fulfillerWhen, effectiveAllowedDeviation)
                  || containsWithinDeviation(fulfillerWhen, when, effectiveAllowedDeviation);
         } else {
            // The required state and reference point come from the original constraint. The bounds
            // come from the expanded one.
            TimeRelationConstraint.RequiredState requiredState = constraint.getRequiredState();
            int fulfillerTime;
            // Completed compares the fulfiller's end. Any other state compares its start.
            if (requiredState == TimeRelationConstraint.RequiredState.Completed) {
               fulfillerTime = fulfillerWhen.getTo();
            } else {
               fulfillerTime = fulfillerWhen.getFrom();
            }
            TimeRelationConstraint.RelativeTo relativeTo = constraint.getRelativeTo();
            int demanderTime;
            if (relativeTo == TimeRelationConstraint.RelativeTo.Start) {
               demanderTime = when.getFrom();
            } else {
               demanderTime = when.getTo();
            }
            // A null bound is unbounded. For example, demander start 100, earliest 0 and latest 30
            // require a fulfiller time between 100 and 130.
            return Optional.ofNullable(expandedConstraint.getEarliest()).map(e -> fulfillerTime >= demanderTime + e).orElse(true)
                  && Optional.ofNullable(expandedConstraint.getLatest()).map(l -> fulfillerTime <= demanderTime + l).orElse(true);
         }
      } else {
         // An unresolved fulfiller is not reported as unfulfilled.
         return true;
      }      
   }
   
   /**
    * Bit flags, OR-combined across constraints.
    */
   private static final int MISSING = 0b01;
   private static final int UNFULFILLED = 0b10;
}
