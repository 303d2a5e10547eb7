package dk.jalrolix.dispatch.time.relation;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.TimedResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class TimeRelationUtil<R extends AbstractResource> {

	public static final String PROPERTY_TIMERELATION_CONSTRAINT = "timerelationconstraint";

	public static final String PROPERTY_TIMERELATION_FULFILLMENT = "timerelationfulfillment";

	@MultiTenantSafe
	public final static ResourceReferenceUtil constraintUtil = new ResourceReferenceUtil(PROPERTY_TIMERELATION_CONSTRAINT);
	@MultiTenantSafe
	public final static ResourceReferenceUtil fulfillmentUtil = new ResourceReferenceUtil(PROPERTY_TIMERELATION_FULFILLMENT);

	public TimeRelationUtil() {
	}

	/**
	 * Returns a fresh mutable set, because getTimeRelationConstraints adds the extra constraints
	 * to it.
	 */
	protected Set<TimeRelationConstraint> getMyTimeRelationConstraints(R r) {
		Set<TimeRelationConstraint> relations = new HashSet<>();
		for (ResourceReference rr : constraintUtil.getResourceReferences(r)) {
			TimeRelationConstraint qr = new TimeRelationConstraint(rr);
			relations.add(qr);
		}
		return relations;
	}

	public Set<TimeRelationConstraint> getTimeRelationConstraints(R r) {
		// A null resource yields an immutable empty set, with no extras asked for.
		if (r == null)
			return Set.of();
		Set<TimeRelationConstraint> relations = getMyTimeRelationConstraints(r);
		relations.addAll(getExtraConstraints(r));
		return relations;
	}

	/**
	 * Hook for subclasses to add constraints beyond the resource's own.
	 * @param r
	 * @return Extra constraints
	 */
	protected Set<TimeRelationConstraint> getExtraConstraints(R r) {
		return Set.of();
	}

	public static <R extends AbstractResource> Set<TimeRelationFulfillment> getTimeRelationFulfillments(R r) {
		return fulfillmentUtil.getResourceReferences(r).stream().map(TimeRelationFulfillment::new).collect(Collectors.toSet());
	}

	public static String encodeTimeRelationFulfillments(Collection<TimeRelationFulfillment> references) {
		return ResourceReferenceUtil.encodeResourceReferences(references);
	}

	/**
	 * A null is treated as no limit: min(null, 5) = 5 and min(3, 5) = 3.
	 */
	private final static Integer min (Integer a, Integer b) {
		if (a == null)
			return b;
		else if (b == null)
			return a;
		return Math.min(a, b);
	}

	/**
	 * Intersect two time relation constraints: the later earliest, the earlier latest and the smaller allowed deviation.
	 * The reference id and the other settings are taken from the first.
	 * @param a First constraint
	 * @param b Second constraint
	 * @return intersected Constraint
	 */

	public static TimeRelationConstraint intersect(TimeRelationConstraint a, TimeRelationConstraint b) {
		// A null bound means open, so the other side's bound is taken as is. Example: a = [-10,
		// 20] and b = [0, open] give [0, 20].
		Integer earliest = a.getEarliest() == null ? b.getEarliest() : b.getEarliest() == null ? a.getEarliest()
			: (Integer) Math.max(a.getEarliest(), b.getEarliest());
		Integer latest = a.getLatest() == null ? b.getLatest() : b.getLatest() == null ? a.getLatest()
			: (Integer) Math.min(a.getLatest(), b.getLatest());

		Integer allowedDeviation = min(a.getAllowedDeviation(), b.getAllowedDeviation());

		// With a deviation, the result is rebuilt from a's properties so that a's other settings
		// survive. The TreeMap accepts the null bounds.
		if (allowedDeviation != null) {
			Map<String, String> properties = new TreeMap<>(a.getProperties());
			properties.put("earliest", earliest == null ? null : Integer.toString(earliest));
			properties.put("latest", latest == null ? null : Integer.toString(latest));
			properties.put("allowedDeviation", Integer.toString(allowedDeviation));
			return new TimeRelationConstraint(new ResourceReference(a.getReferenceId(), properties));
		} else {
			TimeRelationConstraint c = new TimeRelationConstraint(a.getId(), a.getReferenceId(), a.getRelativeTo(), a.getRequiredState(),
					earliest, latest, a.getReferenceType(), a.getDecription(), a.getType());
			return a.getSlot() != null ? c.withSlot(a.getSlot()) : c;
		}
	}

	public static TimeRelationConstraint expandSameTimeWindow(TimeRelationConstraint constraint, int allowedDeviation) {
		// Same-time and containment constraints get a tolerance window.
		if (constraint.isSameStartTime() || constraint.isSameEndTime() || constraint.isContained()) {
			// The constraint's own deviation wins over the default passed in. Example: 5 gives the
			// window earliest -5, latest 5 for same-start and same-end. Containment only gets the
			// deviation recorded.
			final Integer effectiveAllowedDeviation = Optional.ofNullable(constraint.getAllowedDeviation()).orElse(allowedDeviation);
			Map<String, String> properties = new TreeMap<>(constraint.getProperties());
			properties.put("allowedDeviation", Integer.toString(effectiveAllowedDeviation));
			if (constraint.isSameStartTime() || constraint.isSameEndTime()) {
				// Expand range when using same start or end time
				properties.put("earliest", Integer.toString(-effectiveAllowedDeviation));
				properties.put("latest", Integer.toString(effectiveAllowedDeviation));
			}
			return new TimeRelationConstraint(new ResourceReference(constraint.getReferenceId(), properties));
		}
		return constraint;
	}

	/**
	 * Returns whether two resources have different time relation fulfillments.
	 * @param a The first resource
	 * @param b The second resource
	 * @return True if the time relations are different
	 */
	public static <R extends AbstractResource> boolean changedRelations(R a, R b) {
		// The comparison is between sets, so the encoding order does not count as a change.
		return !getTimeRelationFulfillments(a).equals(getTimeRelationFulfillments(b));
	}

	/**
	 * Returns whether two resources have different time constraints, including the extra constraints.
	 * @param a The first resource
	 * @param b The second resource
	 * @return True if the time constraints are different
	 */
	public boolean changedConstraints(R a, R b) {
		return !getTimeRelationConstraints(a).equals(getTimeRelationConstraints(b));
	}

	/** Create symmetric time-relation links between a demander and a fulfiller, by modifying the fulfillments on the two resources.
	 * @param demander The resource that has the time-relation constraint
	 * @param fulfiller The resource that fulfils the demander's constraint
	 * @param constraint The constraint on the link (its id is stored in both halves)
	 * @param versionModifier Gives the version modifier to use when updating a resource
	 */
	public static <T extends AbstractResource> void createFulfillment(ResourceService<T> resourceService, TimedResource demander, TimedResource fulfiller, TimeRelationConstraint constraint, Function<Version, VersionModifier> versionModifier) {
		// The demander half points at the fulfiller and the fulfiller half at the demander. Both
		// carry the constraint id, which pairs them.
		writeFulfillment(resourceService,
				demander,
				fulfiller,
				new TimeRelationFulfillment(fulfiller.getId(), constraint.getId(), TimeRelationFulfillment.Part.Demander),
				new TimeRelationFulfillment(demander.getId(), constraint.getId(), TimeRelationFulfillment.Part.Fulfiller),
				versionModifier
		);
	}

	/**
	 * Create symmetric time-relation links between a demander and a fulfiller for a relation slot.
	 * The halves are paired by partner and slot instead of a constraint id. Optionally installs the
	 * demander's constraint together with the fulfillment, in one update.
	 *
	 * @param newConstraint the demander's constraint to install, or null to add only the link
	 */
	public static <T extends AbstractResource> void createKindFulfillment(ResourceService<T> resourceService, TimedResource demander, TimedResource fulfiller, TimeRelationSlot slot, TimeRelationConstraint newConstraint, Function<Version, VersionModifier> versionModifier) {
		TimeRelationFulfillment demand = new TimeRelationFulfillment(fulfiller.getId(), slot, TimeRelationFulfillment.Part.Demander);
		TimeRelationFulfillment fulfillment = new TimeRelationFulfillment(demander.getId(), slot, TimeRelationFulfillment.Part.Fulfiller);

		Set<TimeRelationFulfillment> demanders = getTimeRelationFulfillments(demander);
		Set<TimeRelationFulfillment> fulfillers = getTimeRelationFulfillments(fulfiller);

		List<ResourceUpdate<T>> resources = new LinkedList<>();
		Map<String, String> demanderProperties = new HashMap<>();
		// Set.add is false when the link already exists, and then the fulfillment property is not
		// rewritten. The new constraint is still appended.
		if (demanders.add(demand))
			demanderProperties.put(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(demanders));
		if (newConstraint != null) {
			List<ResourceReference> constraints = new LinkedList<>(constraintUtil.getResourceReferences(demander));
			constraints.add(newConstraint);
			demanderProperties.put(PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(constraints));
		}
		// Link and constraint go into one update, so the demander never stores one without the
		// other.
		if (!demanderProperties.isEmpty())
			resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(), demanderProperties, versionModifier.apply(demander.getVersion())));
		if (fulfillers.add(fulfillment))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(fulfillers), versionModifier.apply(fulfiller.getVersion())));
		resourceService.setResources(resources);
	}

	private static <T extends AbstractResource> void writeFulfillment(ResourceService<T> resourceService, TimedResource demander, TimedResource fulfiller, TimeRelationFulfillment demand, TimeRelationFulfillment fulfillment, Function<Version, VersionModifier> versionModifier) {
		Set<TimeRelationFulfillment> demanders = getTimeRelationFulfillments(demander);
		Set<TimeRelationFulfillment> fulfillers = getTimeRelationFulfillments(fulfiller);

		List<ResourceUpdate<T>> resources = new LinkedList<>();
		// Only a resource whose set actually changed gets an update, so repeating the call writes
		// nothing new.
		if (demanders.add(demand))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(demanders), versionModifier.apply(demander.getVersion())));
		if (fulfillers.add(fulfillment))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(fulfillers), versionModifier.apply(fulfiller.getVersion())));
		resourceService.setResources(resources);
	}

	/**
	 * Remove symmetric link between {@code demander} and {@code fulfiller}.
	 * The half to drop from {@code demander} is {@code demand}; the half to drop
	 * from {@code fulfiller} is the first fulfillment on {@code fulfiller} that
	 * fulfills {@code demand}.
	 */
	public static <T extends AbstractResource> void removeFulfillment(ResourceService<T> resourceService, AbstractResource demander, AbstractResource fulfiller, TimeRelationFulfillment demand, Function<Version, VersionModifier> versionModifier) {
		// The counterpart is looked up before the sets are reloaded. It is null when the fulfiller
		// holds no matching half, and then the fulfiller is not written.
		TimeRelationFulfillment fulfillment = getTimeRelationFulfillments(fulfiller).stream().filter(f -> f.fulfills(demand)).findFirst().orElse(null);

		Set<TimeRelationFulfillment> demanders = getTimeRelationFulfillments(demander);
		Set<TimeRelationFulfillment> fulfillers = getTimeRelationFulfillments(fulfiller);

		List<ResourceUpdate<T>> resources = new LinkedList<>();
		if (demanders.remove(demand))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(demanders), versionModifier.apply(demander.getVersion())));
		if (fulfillers.remove(fulfillment))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(fulfillers), versionModifier.apply(fulfiller.getVersion())));

		resourceService.setResources(resources);
	}

	/**
	 * Move one half of an existing relation to point at a different partner.
	 * Drops the demander's reference to {@code oldFulfiller}, adds one to {@code newFulfiller}, and updates the
	 * counterpart on the fulfiller side (removing it from {@code oldFulfiller}'s list and adding
	 * {@code demander} to {@code newFulfiller}'s list).
	 */
	public static <T extends AbstractResource> void moveFulfillment(ResourceService<T> resourceService, TimedResource demander, TimedResource oldFulfiller, TimedResource newFulfiller, TimeRelationFulfillment demand, Function<Version, VersionModifier> versionModifier) {
		TimeRelationFulfillment counterpart = getTimeRelationFulfillments(oldFulfiller).stream().filter(f -> f.fulfills(demand)).findFirst().orElse(null);

		Set<TimeRelationFulfillment> demanders = getTimeRelationFulfillments(demander);
		Set<TimeRelationFulfillment> oldFulfillers = getTimeRelationFulfillments(oldFulfiller);
		Set<TimeRelationFulfillment> newFulfillers = getTimeRelationFulfillments(newFulfiller);

		List<ResourceUpdate<T>> resources = new LinkedList<>();

		// The demander is always rewritten, even if demand was not present. withReferenceId keeps
		// slot and part.
		demanders.remove(demand);
		demanders.add(demand.withReferenceId(newFulfiller.getId()));
		resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(demanders), versionModifier.apply(demander.getVersion())));

		if (counterpart != null && oldFulfillers.remove(counterpart))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(oldFulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(oldFulfillers), versionModifier.apply(oldFulfiller.getVersion())));

		// The new counterpart is paired by slot and carries no constraint id.
		if (newFulfillers.add(new TimeRelationFulfillment(demander.getId(), demand.getSlot(), TimeRelationFulfillment.Part.Fulfiller)))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(newFulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(newFulfillers), versionModifier.apply(newFulfiller.getVersion())));

		resourceService.setResources(resources);
	}

	/**
	 * Remove a slot relation plus the demander's constraints for that slot
	 * and the counterpart fulfillment.
	 */
	public static <T extends AbstractResource> void removeKindRelation(ResourceService<T> resourceService, TimedResource demander, TimedResource fulfiller, TimeRelationFulfillment demand, Function<Version, VersionModifier> versionModifier) {
		TimeRelationSlot slot = demand.getSlot();
		TimeRelationFulfillment counterpart = getTimeRelationFulfillments(fulfiller).stream().filter(f -> f.fulfills(demand)).findFirst().orElse(null);

		Set<TimeRelationFulfillment> demanders = getTimeRelationFulfillments(demander);
		Set<TimeRelationFulfillment> fulfillers = getTimeRelationFulfillments(fulfiller);

		List<ResourceUpdate<T>> resources = new LinkedList<>();
		Map<String, String> demanderProperties = new HashMap<>();
		if (demanders.remove(demand))
			demanderProperties.put(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(demanders));
		List<ResourceReference> ownConstraints = new LinkedList<>(constraintUtil.getResourceReferences(demander));
		// A demand without a slot removes only the link, never constraints. Slots are compared by
		// identity.
		if (slot != null && ownConstraints.removeIf(rr -> new TimeRelationConstraint(rr).getSlot() == slot))
			demanderProperties.put(PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(ownConstraints));
		if (!demanderProperties.isEmpty())
			resources.add(ResourceUpdate.getResourcePropertyUpdate(demander.getId(), demanderProperties, versionModifier.apply(demander.getVersion())));

		if (counterpart != null && fulfillers.remove(counterpart))
			resources.add(ResourceUpdate.getResourcePropertyUpdate(fulfiller.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(fulfillers), versionModifier.apply(fulfiller.getVersion())));
		resourceService.setResources(resources);
	}

	/**
	 * Drop {@code owner}'s constraints for {@code slot}. Fulfillments are left untouched.
	 */
	public static <T extends AbstractResource> void removeSlotConstraints(ResourceService<T> resourceService, TimedResource owner, TimeRelationSlot slot, Function<Version, VersionModifier> versionModifier) {
		List<ResourceReference> ownConstraints = new LinkedList<>(constraintUtil.getResourceReferences(owner));
		// A null slot drops every constraint that has no slot.
		if (ownConstraints.removeIf(rr -> new TimeRelationConstraint(rr).getSlot() == slot))
			resourceService.setResourceProperty(owner.getId(), PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(ownConstraints), versionModifier.apply(owner.getVersion()));
	}

	/**
	 * Drop the constraints whose id is {@code constraintId} from
	 * {@code owner}'s {@code TimeRelationConstraint} list. No-op if no
	 * matching constraint exists or the id is null.
	 */
	public static <T extends AbstractResource> void removeConstraint(ResourceService<T> resourceService, TimedResource owner, String constraintId, Function<Version, VersionModifier> versionModifier) {
		if (constraintId == null)
			return;
		List<ResourceReference> ownConstraints = new LinkedList<>(constraintUtil.getResourceReferences(owner));
		if (ownConstraints.removeIf(rr -> constraintId.equals(new TimeRelationConstraint(rr).getId())))
			resourceService.setResourceProperty(owner.getId(), PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(ownConstraints), versionModifier.apply(owner.getVersion()));
	}

	/**
	 * Set the window of {@code owner}'s constraints for a slot in place:
	 * only earliest/latest change, each constraint keeps its own id.
	 * Counterpart fulfillments are left untouched. No-op if none matches.
	 */
	public static <T extends AbstractResource> void updateKindConstraintWindow(ResourceService<T> resourceService, TimedResource owner, TimeRelationSlot slot, Integer earliest, Integer latest, Function<Version, VersionModifier> versionModifier) {
		List<ResourceReference> ownConstraints = new LinkedList<>(constraintUtil.getResourceReferences(owner));
		boolean changed = false;
		for (int i = 0; i < ownConstraints.size(); i++) {
			TimeRelationConstraint existing = new TimeRelationConstraint(ownConstraints.get(i));
			if (existing.getSlot() == slot) {
				// The constructor takes no slot, so withSlot puts it back, and each constraint
				// keeps its own id.
				ownConstraints.set(i, new TimeRelationConstraint(existing.getId(), existing.getReferenceId(),
						existing.getRelativeTo(), existing.getRequiredState(), earliest, latest,
						existing.getReferenceType(), existing.getDecription(),
						existing.getType()).withSlot(slot));
				changed = true;
			}
		}
		if (changed)
			resourceService.setResourceProperty(owner.getId(), PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(ownConstraints), versionModifier.apply(owner.getVersion()));
	}

	/**
	 * Returns whether a resource has any time relation fulfillments
	 * @param r The resource
	 * @return True if the resource has fulfillments, false otherwise
	 */
	public static boolean hasTimeRelations(AbstractResource r) {
		return !getTimeRelationFulfillments(r).isEmpty();
	}

	private static Set<TimeRelationConstraint> ownConstraints(AbstractResource r) {
		return constraintUtil.getResourceReferences(r).stream().map(TimeRelationConstraint::new).collect(Collectors.toSet());
	}

	/**
	 * Drops the demander halves belonging to constraints that {@code update}
	 * no longer has compared to {@code prev}.
	 *
	 * @return property updates to apply to {@code update} (empty if nothing changed)
	 */
	public static Map<String, String> removeDemandFulfillmentsForRemovedConstraints(AbstractResource prev, AbstractResource update) {
		// Without the constraint property on prev there is nothing that can have been removed.
		if (prev == null || !prev.hasProperty(PROPERTY_TIMERELATION_CONSTRAINT))
			return Map.of();
		Set<TimeRelationConstraint> before = ownConstraints(prev);
		Set<TimeRelationConstraint> after = ownConstraints(update);
		Set<String> idsBefore = before.stream().map(TimeRelationConstraint::getId).collect(Collectors.toSet());
		Set<String> idsAfter = after.stream().map(TimeRelationConstraint::getId).collect(Collectors.toSet());
		Set<String> removedConstraintIds = idsBefore.stream().filter(id -> !idsAfter.contains(id)).collect(Collectors.toSet());
		if (removedConstraintIds.isEmpty())
			return Map.of();
		// When the resource was and stays an orphan, also drop its demand
		// halves for every slot it lost entirely.
		Set<TimeRelationSlot> emptiedSlots = Set.of();
		// Slot-wide removal applies only while the resource is an orphan both before and after.
		// Otherwise only the halves of removed constraint ids are dropped.
		if (ResourceFamilyUtil.isOrphan(prev) && ResourceFamilyUtil.isOrphan(update)) {
			Set<TimeRelationSlot> slotsAfter = after.stream().map(TimeRelationConstraint::getSlot).filter(Objects::nonNull).collect(Collectors.toSet());
			emptiedSlots = before.stream().map(TimeRelationConstraint::getSlot).filter(Objects::nonNull).filter(slot -> !slotsAfter.contains(slot)).collect(Collectors.toSet());
		}
		// Effectively final copy so the lambda below can read it.
		Set<TimeRelationSlot> removedSlots = emptiedSlots;
		LinkedList<TimeRelationFulfillment> remaining = new LinkedList<>(getTimeRelationFulfillments(update));
		// Only demander halves on update are touched. Fulfiller halves and the partners' halves
		// stay as they are.
		boolean changed = remaining.removeIf(f -> TimeRelationFulfillment.isDemander(f)
				&& ((f.getConstraintId() != null && removedConstraintIds.contains(f.getConstraintId()))
						|| (f.hasSlot() && removedSlots.contains(f.getSlot()))));
		if (changed)
			return Map.of(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(remaining));
		return Map.of();
	}

	/**
	 * Demander halves that {@code prev} had but {@code updated} does not, matched by partner.
	 * A deleted or missing {@code updated} has none.
	 */
	public static <R extends AbstractResource> List<TimeRelationFulfillment> removedDemands(R prev, R updated) {
		return removedHalf(prev, updated, TimeRelationFulfillment::isDemander);
	}

	/**
	 * Fulfiller halves that {@code prev} had but {@code updated} does not, matched by partner.
	 * A deleted or missing {@code updated} has none.
	 */
	public static <R extends AbstractResource> List<TimeRelationFulfillment> removedFulfillers(R prev, R updated) {
		return removedHalf(prev, updated, TimeRelationFulfillment::isFulfiller);
	}

	private static <R extends AbstractResource> List<TimeRelationFulfillment> removedHalf(R prev, R updated, Predicate<TimeRelationFulfillment> part) {
		if (prev == null)
			return List.of();
		// Compare on the partner only, not the slot.
		Set<TimeRelationFulfillment> after = updated == null || updated.getVersion().isDeleted() ? Set.of() : getTimeRelationFulfillments(updated);
		// Matching on partner id only means a half that merely changed slot, with the same
		// partner, is not reported.
		Set<String> afterPartners = after.stream().filter(part).map(ResourceReference::getReferenceId).collect(Collectors.toSet());
		return getTimeRelationFulfillments(prev).stream()
				.filter(part)
				.filter(f -> !afterPartners.contains(f.getReferenceId()))
				.collect(Collectors.toList());
	}

	/**
	 * Keeps the constraints without a slot and those whose slot is still demanded.
	 * @param constraints The current constraints
	 * @param demandedSlots The slots still demanded
	 * @return A new list holding the kept constraints
	 */
	public static List<ResourceReference> pruneOrphanedSlotConstraints(Collection<ResourceReference> constraints, Set<TimeRelationSlot> demandedSlots) {
		return constraints.stream()
				.filter(rr -> {
					// Constraints without a slot are always kept.
					TimeRelationSlot explicit = new TimeRelationConstraint(rr).getSlot();
					return explicit == null || demandedSlots.contains(explicit);
				})
				.collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Re-stamp the given half of a relation with {@code oldSlot}, pointed at
	 * {@code otherId}, with {@code newSlot}, leaving the others as they are.
	 */
	public static List<TimeRelationFulfillment> reassignSlotHalf(Collection<TimeRelationFulfillment> fulfillments, TimeRelationFulfillment.Part part, TimeRelationSlot oldSlot, String otherId, TimeRelationSlot newSlot) {
		// With a null oldSlot, this matches halves that have no slot. The rebuilt half keeps
		// partner, part and type but carries no constraint id.
		return fulfillments.stream()
				.map(f -> f.getPart() == part && f.getSlot() == oldSlot && f.getReferenceId().equals(otherId)
						? new TimeRelationFulfillment(f.getReferenceId(), newSlot, part, f.getType())
						: f)
				.collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Replace the constraints whose id is {@code id} with
	 * {@code replacement}.
	 */
	public static List<ResourceReference> replaceConstraint(Collection<ResourceReference> constraints, String id, TimeRelationConstraint replacement) {
		// id must not be null. Every constraint with that id is replaced, not only the first.
		return constraints.stream()
				.map(rr -> id.equals(new TimeRelationConstraint(rr).getId()) ? replacement : rr)
				.collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Change the kind of an existing relation: replace the constraint on its
	 * owner and re-stamp both halves with the new slot. The changes are
	 * collected per resource and written in one batch.
	 */
	public static void changeRelationKind(ResourceService<?> service, TimedResource constraintOwner, TimedResource demander, TimedResource fulfiller, String oldConstraintId, TimeRelationSlot oldSlot, TimeRelationConstraint newConstraint, TimeRelationSlot newSlot, Function<Version, VersionModifier> versionModifier) {
		Map<String, TimedResource> byId = new LinkedHashMap<>();
		Map<String, Map<String, String>> changes = new LinkedHashMap<>();
		// When the constraint owner is also the demander, both properties collect under one id.
		// That resource is then written once, not twice against the same version.
		accumulate(byId, changes, constraintOwner, PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(
				replaceConstraint(constraintUtil.getResourceReferences(constraintOwner), oldConstraintId, newConstraint)));
		accumulate(byId, changes, demander, PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(
				reassignSlotHalf(getTimeRelationFulfillments(demander), TimeRelationFulfillment.Part.Demander, oldSlot, fulfiller.getId(), newSlot)));
		accumulate(byId, changes, fulfiller, PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(
				reassignSlotHalf(getTimeRelationFulfillments(fulfiller), TimeRelationFulfillment.Part.Fulfiller, oldSlot, demander.getId(), newSlot)));
		writeBatch(service, byId, changes, versionModifier);
	}

	private static void accumulate(Map<String, TimedResource> byId, Map<String, Map<String, String>> changes, TimedResource resource, String property, String value) {
		byId.put(resource.getId(), resource);
		changes.computeIfAbsent(resource.getId(), k -> new HashMap<>()).put(property, value);
	}

	/**
	 * One update per distinct id, in first-seen order. The version comes from the last resource
	 * recorded for that id.
	 */
	private static <T extends AbstractResource> void writeBatch(ResourceService<T> service, Map<String, TimedResource> byId, Map<String, Map<String, String>> changes, Function<Version, VersionModifier> versionModifier) {
		List<ResourceUpdate<T>> updates = new LinkedList<>();
		for (Map.Entry<String, Map<String, String>> entry : changes.entrySet())
			updates.add(ResourceUpdate.getResourcePropertyUpdate(entry.getKey(), entry.getValue(), versionModifier.apply(byId.get(entry.getKey()).getVersion())));
		service.setResources(updates);
	}

	/**
	 * Returns the first slot with more than one link on {@code update},
	 * but only if {@code prev} had fewer links in it. Pre-existing
	 * over-full slots pass through untouched.
	 *
	 * @param prev Previous version (null when no predecessor)
	 * @param update Proposed next version
	 * @return the offending TimeRelationSlot, or {@link Optional#empty}
	 */
	public static Optional<TimeRelationSlot> findExceededSlotBound(AbstractResource prev, AbstractResource update) {
		// Only growth is rejected. Example: before {Before: 2} and after {Before: 2} passes, while
		// before {Before: 1} and after {Before: 2} returns Before.
		Map<TimeRelationSlot, Long> before = countLinksBySlot(prev);
		Map<TimeRelationSlot, Long> after = countLinksBySlot(update);
		return after.entrySet().stream()
				.filter(e -> e.getValue() > 1 && e.getValue() > before.getOrDefault(e.getKey(), 0L))
				.map(Map.Entry::getKey)
				.findFirst();
	}

	/**
	 * Returns the first slot with more than one link, regardless of any predecessor.
	 *
	 * @return the offending slot, or {@link Optional#empty} if valid
	 */
	public static Optional<TimeRelationSlot> findExceededKindBound(Collection<TimeRelationFulfillment> fulfillments) {
		return countLinksBySlot(fulfillments).entrySet().stream()
				.filter(e -> e.getValue() > 1)
				.map(Map.Entry::getKey)
				.findFirst();
	}

	private static Map<TimeRelationSlot, Long> countLinksBySlot(AbstractResource r) {
		return r == null ? Map.of() : countLinksBySlot(getTimeRelationFulfillments(r));
	}

	private static Map<TimeRelationSlot, Long> countLinksBySlot(Collection<TimeRelationFulfillment> fulfillments) {
		// Halves whose occupied slot is null do not count toward any slot.
		return fulfillments.stream()
				.map(TimeRelationFulfillment::occupiedSlot)
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
	}

	/**
	 * Returns the first partner with more than one slot-carrying link on
	 * {@code update}, but only if {@code prev} had fewer links to it.
	 * Pre-existing duplicates pass through untouched.
	 *
	 * @param prev Previous version (null when no predecessor)
	 * @param update Proposed next version
	 * @return the offending partner id, or {@link Optional#empty}
	 */
	public static Optional<String> findDuplicatePartner(AbstractResource prev, AbstractResource update) {
		Map<String, Long> before = countByPartner(prev);
		Map<String, Long> after = countByPartner(update);
		return after.entrySet().stream()
				.filter(e -> e.getValue() > 1 && e.getValue() > before.getOrDefault(e.getKey(), 0L))
				.map(Map.Entry::getKey)
				.findFirst();
	}

	private static Map<String, Long> countByPartner(AbstractResource r) {
		if (r == null)
			return Map.of();
		// Only slot-carrying halves count, so several constraint-id links to one partner are
		// allowed.
		return getTimeRelationFulfillments(r).stream()
				.filter(TimeRelationFulfillment::hasSlot)
				.collect(Collectors.groupingBy(ResourceReference::getReferenceId, Collectors.counting()));
	}

	/**
	 * One slot-carrying link per partner, regardless of any predecessor.
	 *
	 * @return the first partner with more than one link, or empty
	 */
	public static Optional<String> findDuplicatePartner(Collection<TimeRelationFulfillment> fulfillments) {
		return fulfillments.stream()
				.filter(TimeRelationFulfillment::hasSlot)
				.collect(Collectors.groupingBy(ResourceReference::getReferenceId, Collectors.counting()))
				.entrySet().stream()
				.filter(e -> e.getValue() > 1)
				.map(Map.Entry::getKey)
				.findFirst();
	}

	/**
	 * Combined pre-update guard:
	 * <ul>
	 *   <li>per-{@link TimeRelationSlot} arity via
	 *       {@link #findExceededSlotBound(AbstractResource, AbstractResource)};</li>
	 *   <li>per-partner uniqueness via
	 *       {@link #findDuplicatePartner(AbstractResource, AbstractResource)}.</li>
	 * </ul>
	 * Both only fire on transitions that grow a count.
	 */
	public static void assertValidFulfillmentUpdate(AbstractResource prev, AbstractResource update) {
		// The slot check runs first, so when both checks fail, the slot message is the one thrown.
		// The exceptions are thrown from inside lambdas, which only unchecked exceptions can do.
		findExceededSlotBound(prev, update).ifPresent(slot -> {
			throw new InvalidUpdateException("Time relation slot '" + slot + "' already has a link on visit " + update.getId() + " (ADR 0007: at most one link per slot)");
		});
		findDuplicatePartner(prev, update).ifPresent(partnerId -> {
			throw new InvalidUpdateException("Visit " + update.getId() + " already has a time relation to visit " + partnerId + " (at most one relation per visit)");
		});
	}

	/**
	 * Whether {@code start} is part of a precedence cycle, using its own
	 * relations and the stored relations of the other resources.
	 *
	 * @param start The resource to start from
	 * @param provider Resolves a visit id to its current resource (null if unknown)
	 */
	public static boolean hasCycle(AbstractResource start, Function<String, ? extends AbstractResource> provider) {
		return hasCycle(start.getId(), getTimeRelationFulfillments(start),
				id -> { AbstractResource r = provider.apply(id); return r == null ? Set.<TimeRelationFulfillment>of() : getTimeRelationFulfillments(r); });
	}

	/**
	 * Cycle check over an explicit start node, whose links are given by
	 * {@code startLinks} instead of {@code linkLookup}.
	 */
	public static boolean hasCycle(String startId, Set<TimeRelationFulfillment> startLinks, Function<String, Set<TimeRelationFulfillment>> linkLookup) {
		// The start id always resolves to startLinks, never to linkLookup, so a proposed version
		// whose links are not stored yet is checked against the stored links of everyone else.
		Function<String, Set<TimeRelationFulfillment>> links = id -> startId.equals(id) ? startLinks : linkLookup.apply(id);
		// Walk overlap groups, not single visits: the members of a group
		// overlap in time, so a precedence edge back into any member of the
		// start group closes a cycle.
		Set<String> startGroup = overlapGroup(startId, links);
		// Visits joined by CoStart, CoEnd or Containment links are walked as one group. A Before
		// edge from any member back into the start group closes a cycle. Example: A Before B, B
		// CoStart C, C Before A gives the start group {A}, then {B, C}, and C's successor A lies
		// in the start group, so the result is true. An A Before B edge inside one overlap group
		// also returns true.
		Set<String> settled = new HashSet<>(startGroup);
		LinkedList<Set<String>> groups = new LinkedList<>();
		groups.push(startGroup);
		while (!groups.isEmpty()) {
			for (String member : groups.pop()) {
				for (String next : precedenceSuccessors(links.apply(member))) {
					if (startGroup.contains(next)) // includes startId, which entered the start group
						return true;
					// Each group pushed settles at least one new id, so the walk always ends, even
					// on cyclic input.
					if (!settled.contains(next)) {
						Set<String> group = overlapGroup(next, links);
						settled.addAll(group);
						groups.push(group);
					}
				}
			}
		}
		return false;
	}

	private static Set<String> overlapGroup(String seedId, Function<String, Set<TimeRelationFulfillment>> links) {
		Set<String> group = new HashSet<>();
		LinkedList<String> queue = new LinkedList<>();
		group.add(seedId);
		queue.push(seedId);
		while (!queue.isEmpty())
			for (String partnerId : overlapPartners(links.apply(queue.pop())))
				if (group.add(partnerId))
					queue.push(partnerId);
		return group;
	}

	private static Set<String> precedenceSuccessors(Set<TimeRelationFulfillment> fulfillments) {
		return fulfillments.stream()
				.filter(f -> f.occupiedSlot() == TimeRelationSlot.Before)
				.map(ResourceReference::getReferenceId)
				.collect(Collectors.toSet());
	}

	private static Set<String> overlapPartners(Set<TimeRelationFulfillment> fulfillments) {
		return fulfillments.stream()
				.filter(f -> f.getSlot() == TimeRelationSlot.CoStart || f.getSlot() == TimeRelationSlot.CoEnd
						|| f.getSlot() == TimeRelationSlot.Containment)
				.map(ResourceReference::getReferenceId)
				.collect(Collectors.toSet());
	}

	private static Set<TimeRelationFulfillment> repointReferences(Set<TimeRelationFulfillment> links, Set<String> fromIds, String toId) {
		return links.stream()
				.map(f -> fromIds.contains(f.getReferenceId()) ? f.withReferenceId(toId) : f)
				.collect(Collectors.toSet());
	}

	/**
	 * Does {@code update} carry a slot relation its predecessor did not?
	 * (Matched on partner + slot + part, not id.) Only gaining links can
	 * close a cycle; removals cannot.
	 */
	public static boolean gainedSlotLink(AbstractResource prev, AbstractResource update) {
		// The keys take the form partner|slot|part, for example "v2|Before|Demander". A removal
		// alone never yields true.
		Set<String> before = slotLinkKeys(prev);
		return slotLinkKeys(update).stream().anyMatch(key -> !before.contains(key));
	}

	private static Set<String> slotLinkKeys(AbstractResource r) {
		return r == null ? Set.of() : getTimeRelationFulfillments(r).stream()
				.filter(TimeRelationFulfillment::hasSlot)
				.map(f -> f.getReferenceId() + "|" + f.getSlot() + "|" + f.getPart())
				.collect(Collectors.toSet());
	}

	/**
	 * Throw {@link dk.jalrolix.dispatch.resource.InvalidUpdateException} if
	 * {@code update} gains a slot link that would close a precedence cycle.
	 */
	public static <R extends AbstractResource> void assertNoPrecedenceCycle(R prev, R update, Function<String, R> provider) {
		// The cheap diff runs first, so the provider is only consulted when a slot link was
		// gained.
		if (gainedSlotLink(prev, update) && hasCycle(update, provider))
			throw new dk.jalrolix.dispatch.resource.InvalidUpdateException("Update to visit " + update.getId() + " would create a time-relation precedence cycle (ADR 0007: no cycles)");
	}

	/**
	 * Relation properties for a parent gaining children: the newly added
	 * children's slot relations and slot constraints are carried onto it.
	 * A resource that has just become a child instead sheds its own slot
	 * relations and slot constraints.
	 *
	 * @return property updates to apply to {@code update} (a null value removes the property)
	 */
	public static Map<String, String> applyFamilyFulfillmentTransfer(AbstractResource prev, AbstractResource update, Function<String, AbstractResource> childLookup) {
		return applyFamilyFulfillmentTransfer(prev, update, childLookup, null);
	}

	/**
	 * @param cycleProvider resolves a visit id to its current resource for a
	 *        joining-creates-a-cycle check; null to skip it
	 */
	public static Map<String, String> applyFamilyFulfillmentTransfer(AbstractResource prev, AbstractResource update, Function<String, AbstractResource> childLookup, Function<String, AbstractResource> cycleProvider) {
		// A resource that has just got its first parent drops its slot
		// relations and slot constraints instead of carrying them.
		boolean wasChild = prev != null && ResourceFamilyUtil.isChild(prev);
		// A null prev counts as not a child. Only the transition into being a child sheds slot
		// relations, and a null value in the returned map removes the property.
		if (ResourceFamilyUtil.isChild(update) && !wasChild) {
			Map<String, String> cleared = new HashMap<>();
			List<TimeRelationFulfillment> keptLinks = new LinkedList<>(getTimeRelationFulfillments(update));
			if (keptLinks.removeIf(TimeRelationFulfillment::hasSlot))
				cleared.put(PROPERTY_TIMERELATION_FULFILLMENT,
						keptLinks.isEmpty() ? null : encodeTimeRelationFulfillments(keptLinks));
			// Only slot constraints are dropped. Others stay, and an emptied list removes the
			// property.
			List<ResourceReference> own = new LinkedList<>(constraintUtil.getResourceReferences(update));
			if (own.removeIf(rr -> new TimeRelationConstraint(rr).isSlotConstraint()))
				cleared.put(PROPERTY_TIMERELATION_CONSTRAINT,
						own.isEmpty() ? null : ResourceReferenceUtil.encodeResourceReferences(own));
			return cleared;
		}
		// Only children that are new since prev are merged. Children already present were merged
		// when they joined.
		Set<String> addedChildIds = addedChildIds(prev, update);
		if (addedChildIds.isEmpty())
			return Map.of();

		Set<TimeRelationFulfillment> merged = new HashSet<>(getTimeRelationFulfillments(update));
		List<ResourceReference> mergedConstraints = new LinkedList<>(constraintUtil.getResourceReferences(update));
		boolean fulfillmentsChanged = false;
		boolean constraintsChanged = false;
		for (String childId : addedChildIds) {
			AbstractResource child = childLookup.apply(childId);
			// A child the lookup cannot resolve is skipped, and the join goes ahead without it.
			if (child == null) continue;
			// Carry only the child's slot relations and slot constraints.
			fulfillmentsChanged |= merged.addAll(getTimeRelationFulfillments(child).stream()
					.filter(TimeRelationFulfillment::hasSlot)
					.collect(Collectors.toSet()));
			for (ResourceReference rr : constraintUtil.getResourceReferences(child)) {
				TimeRelationConstraint c = new TimeRelationConstraint(rr);
				// Constraints are deduplicated here by equality of the whole reference, not by
				// constraint id as in copySlotRelations.
				if (c.isSlotConstraint() && !mergedConstraints.contains(rr)) {
					mergedConstraints.add(rr);
					constraintsChanged = true;
				}
			}
		}
		if (!fulfillmentsChanged && !constraintsChanged)
			return Map.of(); // no new relations and no new constraints gained

		// These checks run on the whole merged set with no predecessor. Unlike the update guards,
		// they also reject a slot or partner that was already over-full before the join.
		findExceededKindBound(merged).ifPresent(slot -> {
			throw new InvalidUpdateException("Joining a family would give parent " + update.getId() + " a second '" + slot
					+ "' time relation link (ADR 0007)");
		});
		findDuplicatePartner(merged).ifPresent(partnerId -> {
			throw new InvalidUpdateException("Joining a family would give parent " + update.getId() + " two time relations to visit " + partnerId + " (ADR 0007: at most one relation per partner)");
		});
		// Check for cycles with every reference to a joining child repointed to the head.
		if (cycleProvider != null && fulfillmentsChanged) {
			String headId = update.getId();
			// Joining children become part of the head, so every reference to one of them is read
			// as a reference to the head. Because the result is a set, links that then differ in
			// nothing but the old child id collapse into one.
			Set<TimeRelationFulfillment> headLinks = repointReferences(merged, addedChildIds, headId);
			Function<String, Set<TimeRelationFulfillment>> linkLookup = id -> {
				// A joining child's links are already merged into headLinks, so walking it again
				// would follow them twice.
				if (addedChildIds.contains(id))
					return Set.of();
				AbstractResource partner = cycleProvider.apply(id);
				return partner == null ? Set.of() : repointReferences(getTimeRelationFulfillments(partner), addedChildIds, headId);
			};
			if (hasCycle(headId, headLinks, linkLookup))
				throw new InvalidUpdateException("Joining a family would create a time-relation precedence cycle on head " + headId + " (ADR 0007: no cycles)");
		}

		Map<String, String> result = new HashMap<>();
		if (fulfillmentsChanged)
			result.put(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(merged));
		if (constraintsChanged)
			result.put(PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(mergedConstraints));
		return result;
	}

	/**
	 * childIds returns a fresh set, so removeAll cannot alter the other resource's data.
	 */
	private static Set<String> addedChildIds(AbstractResource prev, AbstractResource update) {
		Set<String> before = childIds(prev);
		Set<String> after = childIds(update);
		after.removeAll(before);
		return after;
	}

	private static Set<String> childIds(AbstractResource r) {
		Set<ResourceReference> refs = r == null ? null : ResourceFamilyUtil.getCandidateChildrenIds(r);
		return Optional.ofNullable(refs).orElse(Set.of()).stream()
				.map(ResourceReference::getReferenceId)
				.collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Copies the slot relations and the slot constraints of {@code from} onto
	 * {@code to}, putting the changed properties into {@code prop}.
	 */
	public static void copySlotRelations(AbstractResource from, AbstractResource to, Map<String, String> prop) {
		Set<TimeRelationFulfillment> fulfillments = new HashSet<>(getTimeRelationFulfillments(to));
		int fulfillmentsBefore = fulfillments.size();
		getTimeRelationFulfillments(from).stream().filter(TimeRelationFulfillment::hasSlot).forEach(fulfillments::add);
		// A size change shows whether any slot half was new. prop is only written when something
		// changed.
		if (fulfillmentsBefore != fulfillments.size())
			prop.put(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(fulfillments));
		boolean updateConstraints = false;
		List<ResourceReference> constraints = new LinkedList<>(constraintUtil.getResourceReferences(to));
		Set<String> ids = constraints.stream()
				.map(rr -> new TimeRelationConstraint(rr).getId())
				.collect(Collectors.toCollection(HashSet::new));
		for (ResourceReference rr : constraintUtil.getResourceReferences(from)) {
			TimeRelationConstraint c = new TimeRelationConstraint(rr);
			// Constraints are deduplicated by id, so a slot constraint already on to under the
			// same id is not copied.
			if (c.isSlotConstraint() && ids.add(c.getId())) {
				constraints.add(rr);
				updateConstraints = true;
			}
		}
		if (updateConstraints)
			prop.put(PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(constraints));
	}

	/**
	 * The surviving orphan child that takes over a deleted parent's relations:
	 * the only one, else the first sharing a slot link with the parent, else
	 * the first. Null if there is none.
	 */
	private static <R extends AbstractResource> R dissolutionInheritor(ResourceService<R> service, R prevParent) {
		Set<ResourceReference> childRefs = ResourceFamilyUtil.getCandidateChildrenIds(prevParent);
		// A parent without child references has no inheritor.
		if (childRefs == null)
			return null;
		List<R> survivors = childRefs.stream()
				.map(rr -> service.getResource(rr.getReferenceId()))
				.filter(c -> c != null && !c.getVersion().isDeleted() && ResourceFamilyUtil.isOrphan(c))
				.collect(Collectors.toList());
		if (survivors.isEmpty())
			return null;
		if (survivors.size() == 1)
			return survivors.get(0);
		// Survivors are ranked by sharing an exact slot half (same partner, slot and part) with
		// the parent. Ties go to the first in the iteration order of the child references.
		Set<TimeRelationFulfillment> headSlotLinks = getTimeRelationFulfillments(prevParent).stream()
				.filter(TimeRelationFulfillment::hasSlot)
				.collect(Collectors.toSet());
		return survivors.stream()
				.filter(s -> getTimeRelationFulfillments(s).stream().anyMatch(headSlotLinks::contains))
				.findFirst()
				.orElse(survivors.get(0));
	}

	public static List<TimeRelationFulfillment> repointFulfillments(Collection<TimeRelationFulfillment> fulfillments, String fromId, String toId) {
		// Only slot-carrying halves are repointed. Constraint-id halves keep pointing at fromId.
		return fulfillments.stream()
				.map(f -> f.hasSlot() && f.getReferenceId().equals(fromId) ? f.withReferenceId(toId) : f)
				.collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Keeps the partners' halves in step with an updated resource. On deletion
	 * they are repointed to the inheriting child of a dissolved parent, or else
	 * removed; when the resource becomes a child they are repointed to its
	 * parent; otherwise the partner halves of removed halves are removed.
	 */
	public static <R extends AbstractResource> void reconcilePartnerFulfillmentsOnRelationChange(VersionUpdateEvent<R> event, ResourceService<R> service, ResourceFamilyUtil<R> familyUtil, Predicate<R> partnerAccepts) {
		R updated = event.getUpdated();
		R prev = event.getPreviousVersion();
		String id = updated.getId();
		if (updated.getVersion().isDeleted()) {
			// Relations are read from the previous version when there is one.
			R source = prev != null ? prev : updated;
			if (hasTimeRelations(source)) {
				// On deletion of a parent, a surviving orphan child takes over its relations.
				// Every partner is repointed, without asking partnerAccepts.
				R inheritor = prev != null && ResourceFamilyUtil.isParent(prev) ? dissolutionInheritor(service, prev) : null;
				if (inheritor != null) {
					String inheritorId = inheritor.getId();
					forEachPartner(service, source, partner -> true,
							partner -> repointPartner(service, partner, id, inheritorId, updated.getVersion()));
				} else {
					forEachPartner(service, source, partnerAccepts,
							partner -> removeFulfillmentsAndPruneOrphanedKindConstraints(service, partner,
									f -> f.getReferenceId().equals(id), updated.getVersion()));
				}
			}
		} else if (prev != null && familyUtil.isUpdatedChild(prev, updated)) {
			String parentId = ResourceFamilyUtil.getParentId(updated);
			// A resource that became a child hands its slot relations to its parent. Constraint-id
			// links keep pointing at the child.
			if (parentId != null && hasTimeRelations(prev))
				forEachPartner(service, prev, partner -> true,
						partner -> repointPartner(service, partner, id, parentId, updated.getVersion()));
		} else if (prev != null) {
			for (TimeRelationFulfillment removed : removedDemands(prev, updated))
				removePartnerPairedHalf(service, partnerAccepts, removed, id, TimeRelationFulfillment::isFulfiller, updated.getVersion());
			for (TimeRelationFulfillment removed : removedFulfillers(prev, updated))
				removePartnerPairedHalf(service, partnerAccepts, removed, id, TimeRelationFulfillment::isDemander, updated.getVersion());
		}
	}

	private static <R extends AbstractResource> void removePartnerPairedHalf(ResourceService<R> service, Predicate<R> partnerAccepts, TimeRelationFulfillment removed, String ownId, Predicate<TimeRelationFulfillment> pairedPart, Version sideEffect) {
		R partner = service.getResource(removed.getReferenceId());
		if (partner != null && partnerAccepts.test(partner))
			removeFulfillmentsAndPruneOrphanedKindConstraints(service, partner,
					f -> pairedPart.test(f) && f.getReferenceId().equals(ownId)
							&& Objects.equals(f.getSlot(), removed.getSlot())
							&& Objects.equals(f.getConstraintId(), removed.getConstraintId()), sideEffect);
	}

	/**
	 * distinct() makes sure each partner is visited once, even when it holds several halves.
	 */
	private static <R extends AbstractResource> void forEachPartner(ResourceService<R> service, R source, Predicate<R> accept, Consumer<R> action) {
		getTimeRelationFulfillments(source).stream()
				.map(ResourceReference::getReferenceId)
				.distinct()
				.forEach(partnerId -> {
					R partner = service.getResource(partnerId);
					if (partner != null && accept.test(partner))
						action.accept(partner);
				});
	}

	private static <R extends AbstractResource> void repointPartner(ResourceService<R> service, R partner, String childId, String parentId, Version sideEffect) {
		Collection<TimeRelationFulfillment> current = getTimeRelationFulfillments(partner);
		// No write is made when the partner holds no slot half pointing at childId.
		if (current.stream().noneMatch(f -> f.hasSlot() && f.getReferenceId().equals(childId)))
			return;
		String encoded = encodeTimeRelationFulfillments(repointFulfillments(current, childId, parentId));
		service.setResourceProperty(partner.getId(), PROPERTY_TIMERELATION_FULFILLMENT, encoded,
				service.getVersionModifierFactory().getVersionModifier(partner, sideEffect));
	}

	/**
	 * Removes the fulfillments matching {@code condition} from a resource that is
	 * not deleted, and drops its slot constraints whose slot is no longer demanded.
	 */
	public static <R extends AbstractResource> void removeFulfillmentsAndPruneOrphanedKindConstraints(ResourceService<R> service, R resource, Predicate<TimeRelationFulfillment> condition, Version sideEffect) {
		// Deleted resources are never rewritten. When the condition matches nothing, no write is
		// made either.
		if (resource.getVersion().isDeleted())
			return;
		LinkedList<TimeRelationFulfillment> remaining = new LinkedList<>(getTimeRelationFulfillments(resource));
		if (!remaining.removeIf(condition))
			return;
		Map<String, String> changes = new HashMap<>();
		changes.put(PROPERTY_TIMERELATION_FULFILLMENT, encodeTimeRelationFulfillments(remaining));
		// Slots of demander halves only. A null slot may end up in the set, but pruning reads
		// non-null slots only, so it changes nothing.
		Set<TimeRelationSlot> demandedSlots = remaining.stream()
				.filter(TimeRelationFulfillment::isDemander)
				.map(TimeRelationFulfillment::getSlot)
				.collect(Collectors.toSet());
		List<ResourceReference> constraints = new LinkedList<>(constraintUtil.getResourceReferences(resource));
		List<ResourceReference> retained = pruneOrphanedSlotConstraints(constraints, demandedSlots);
		if (retained.size() != constraints.size())
			changes.put(PROPERTY_TIMERELATION_CONSTRAINT, ResourceReferenceUtil.encodeResourceReferences(retained));
		// Fulfillments and pruned constraints go in one property update, under a modifier derived
		// from the triggering version.
		service.addResourceProperties(resource.getId(), changes,
				service.getVersionModifierFactory().getVersionModifier(resource, sideEffect));
	}

}
