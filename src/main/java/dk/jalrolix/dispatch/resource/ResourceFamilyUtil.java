package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.Version.State;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for resource family relations.
 * 
 */
public abstract class ResourceFamilyUtil<R extends AbstractResource> {
  /**
   * Named after the concrete subclass, since getClass() is used.
   */
  protected final Logger log = Logger.getLogger(getClass().getName());

  public static ResourceFamilyMemberType getType(Map<String, String> properties) {
    String typeId = properties.get("familyMember");
    return getType(typeId);
  }

  public static ResourceFamilyMemberType getType(AbstractResource r) {
    String typeId = r.getProperty("familyMember");
    return getType(typeId);
  }

  /**
   * Never returns null: a null, empty or unrecognised id gives Orphan, and an unrecognised id is
   * also logged.
   */
  public static ResourceFamilyMemberType getType(String typeId) {
    ResourceFamilyMemberType type = ResourceFamilyMemberType.Orphan;
    if (typeId != null && typeId.length() > 0) {
      try {
        type = ResourceFamilyMemberType.valueOf(typeId);
      } catch (IllegalArgumentException ex) {
        Logger.getLogger(ResourceFamilyUtil.class.getName()).log(Level.SEVERE, "Unknown family member type", ex);
        type = ResourceFamilyMemberType.Orphan;
      }
    }
    return type;
  }

  /**
   * Reset the resource's visit family association by clearing any relevant
   * properties.
   * 
   * @param properties
   */
  public static void resetType(Map<String, String> properties) {
    // Stores null values instead of removing the keys, so the map must accept nulls.
    properties.put("familyMember", null);
    properties.put("familyParent", null);
  }

  public static void setType(Map<String, String> properties, ResourceFamilyMemberType type) {
    properties.put("familyMember", type.name());
  }

  public static void setParent(Map<String, String> properties, String parentId) {
    properties.put("familyParent", parentId);
  }

  public static void setAsParent(Map<String, String> properties) {
    setType(properties, ResourceFamilyMemberType.Parent);
  }

  public static void setAsChild(Map<String, String> properties, String parentId) {
    setType(properties, ResourceFamilyMemberType.Child);
    setParent(properties, parentId);
  }

  /**
   * Leaves the family: both family properties are cleared, as in resetType.
   */
  public static void setAsOrphan(Map<String, String> properties) {
    resetType(properties);
  }

  public static String getParentId(Map<String, String> propertie) {
    return propertie.get("familyParent");
  }

  public static String getParentId(AbstractResource r) {
    return r.getProperty("familyParent");
  }
  
  public static void setBirthOrder(Map<String, String> properties, int order) {
    properties.put("familyBirthOrder", Integer.toString(order));
  }

  /**
   * A missing or non-digit value gives 0, e.g. "3" gives 3 but "-1" or "x" give 0. A digit string
   * beyond int range makes parseInt throw.
   */
  public static int getBirthOrder(AbstractResource r) {
    return Optional.ofNullable(r.getProperty("familyBirthOrder"))
        .filter(order -> order.matches("\\d+"))
        .map(Integer::parseInt)
        .orElse(0);
  }

  public static <R extends AbstractResource> Map<String, List<R>> getResourcesByFamily(List<R> visits) {
    return visits.stream().collect(Collectors.groupingBy(v -> getHeadOfFamilyId(v)));
  }

  /**
   * Keys are the resources' own ids; a duplicate id makes toMap throw IllegalStateException.
   */
  public static <R extends AbstractResource> Map<String, R> getFamilyHeads(List<R> originalVisits) {
    return originalVisits.stream().filter(v -> !isChild(v))
        .collect(Collectors.toMap(ResourceFamilyUtil::getHeadOfFamilyId, Function.identity()));
  }

  /**
   * Children map to their parent's id, while parents and orphans map to their own.
   */
  public static String getHeadOfFamilyId(AbstractResource r) {
    if (isChild(r)) {
      return getParentId(r);
    }
    return r.getId();
  }

  private final Function<R, Collection<R>> candidateSearch;
  private final BiFunction<String, ResourceBranchFilter, R> resourceProvider;

  public ResourceFamilyUtil(BiFunction<String, ResourceBranchFilter, R> getResource, Function<R, Collection<R>> candidateSearch) {
    resourceProvider = getResource;
    this.candidateSearch = candidateSearch;
  }

  /**
   * Get the parent resource of a given resource.
   * 
   * @param r
   * @return the parent
   */
  public R getParent(R r) {
    // A non-child gives null without any lookup.
    if (!isChild(r)) {
      return null;
    }
    R parent = internalGetParent(r);
    if (parent == null) {
      log.log(Level.WARNING, "Could not locate parent for resource. " + r.getId());
    }
    return parent;
  }

  public static boolean isParent(AbstractResource r) {
    return getType(r) == ResourceFamilyMemberType.Parent;
  }

  /**
   * A Child with no "familyParent" is not treated as a child.
   */
  public static boolean isChild(AbstractResource r) {
    String parentId = getParentId(r);
    ResourceFamilyMemberType type = getType(r);
    return type == ResourceFamilyMemberType.Child && parentId != null;
  }

  public static boolean isOrphan(AbstractResource r) {
    ResourceFamilyMemberType type = getType(r);
    return type == null || type == ResourceFamilyMemberType.Orphan;
  }

  public static boolean isFamily(AbstractResource r) {
    return !isOrphan(r);
  }

  public static boolean isChildOf(AbstractResource child, String parentId) {
    // isChild guarantees a non-null parent id before equals is called.
    boolean childOf = isChild(child) && getParentId(child).equals(parentId);
    return childOf;
  }

  public static void setChildrenIds(Map<String, String> propertyUpdate, Set<ResourceReference> children) {
    String encoded = ResourceReferenceUtil.encodeResourceReferences(children);
    propertyUpdate.put("children", encoded);
  }

  public static boolean leavesFamily(AbstractResource prev, AbstractResource updated) {
    return isChild(prev) && !isChild(updated);
  }

  public int getChildCount(R r, ResourceTransaction<R> transaction) {
    return getChildrenIds(r, transaction).size();
  }

  /**
   * Get the ids of the children of a given family parent/head.
   * 
   * @param r
   * @param transaction
   * 
   * @return the ids of the child resources
   */
  public Set<ResourceReference> getChildrenIds(R r, ResourceTransaction<R> transaction) {
    // A present "children" property is trusted, even if it encodes no references; the transaction
    // is used only by the candidate search fallback.
    String encoded = r.getProperty("children");
    if (encoded != null) {
      return new HashSet<>(ResourceReferenceUtil.getResourceReferences(encoded));
    }
    return new HashSet<>(ResourceUtil.getIds(getChildren(r, transaction))).stream()
        .map(ResourceReference::new)
        .collect(Collectors.toSet());
  }

  public static boolean isFamilyMemberUpdate(AbstractResource newChild) {
    return isFamilyMemberUpdate(newChild.getProperties());
  }

  public static boolean isFamilyMemberUpdate(Map<String, String> propertyUpdate) {
    return propertyUpdate.containsKey("familyMember");
  }

  /**
   * The resource update.
   * 
   * @param prev
   * @param updated
   * @return whether the updated resource is a child in a family or the previous
   *         resource was a child
   */
  public boolean isUpdatedChild(R prev, R updated) {
    // The new type decides when the update sets "familyMember"; otherwise the previous type does.
    // Only the type is checked, not the parent id.
    if (isFamilyMemberUpdate(updated)) {
      return getType(updated) == ResourceFamilyMemberType.Child;
    } else if (prev != null) {
      return getType(prev) == ResourceFamilyMemberType.Child;
    }
    return false;
  }

  public void updateParents(
      R prevChild,
      R newChild,
      VersionModifier modifier,
      ResourceTransaction<R> transaction,
      AbstractResourceService<R> service) {
    updateParents(prevChild, newChild, Collections.emptyMap(), modifier, transaction, service);
  }

  /**
   * Update the families of any changed children. May also update the parents
   * when a change in family membership is detected.
   * 
   * @param prevChild
   * @param newChild
   * @param modifier
   * @param transaction
   */
  public void updateParents(
      R prevChild,
      R newChild,
      Map<String, String> additionalPropertyUpdate,
      VersionModifier modifier,
      ResourceTransaction<R> transaction,
      AbstractResourceService<R> service) {
    // A deleted version counts as having no parent, so deleting a child detaches it from its
    // previous parent.
    String prevParentId = (prevChild != null && !prevChild.getVersion().isDeleted()) ? getParentId(prevChild) : null;
    String newParentId = (!newChild.getVersion().isDeleted()) ? getParentId(newChild) : null;
    // Parents are rewritten only when the update carries "familyMember" and the parent id changed.
    // Otherwise the current parent is only refreshed.
    if (isFamilyMemberUpdate(newChild) && !Objects.equals(prevParentId, newParentId)) {
      // A family member relation has been added or removed for this newChild.
      updatePrevParent(prevParentId, newChild, modifier, transaction, service);
      // update new parent
      R newParent = (newParentId != null) ? service.getResource(newParentId, transaction) : null;
      if (newParent != null) {
        updateParent(newParent, additionalPropertyUpdate, newChild, Version.State.Modified, modifier, transaction, service);
      }
    } else if (prevParentId != null) {
      // re-fetch the parent to get the latest in-transaction value
      ResourceUpdate<R> prevUpdate = service.getResource(prevParentId, modifier, transaction);
      R parent = prevUpdate.getResource();
      if (parent != null) {
        R updated = getUpdatedParent(parent, transaction);
        VersionModifier vm = service.getVersionModifierFactory().getVersionModifier(parent, modifier);
        transaction.add(updated, parent, vm, Version.State.Modified);
      }
    }
  }

  /**
   * Override to update the parent of a family based on changes to the child
   * resource
   * 
   * @param newParent
   * @param transaction
   * @return the updated parent
   */
  protected R getUpdatedParent(R newParent, ResourceTransaction<R> transaction) {
    // could be implemented in subclass
    return newParent;
  }

  private void updatePrevParent(String prevParentId, R newChild, VersionModifier modifier, ResourceTransaction<R> transaction,
      AbstractResourceService<R> service) {
    if (prevParentId != null) {
      R prevParent = service.getResource(prevParentId, transaction);
      if (prevParent != null) {
        updateParent(prevParent, Collections.emptyMap(), newChild, Version.State.Deleted, modifier, transaction, service);
      }
    }
  }

  public void updateParent(R parent,
      R deltaChild,
      Version.State action,
      VersionModifier modifier,
      ResourceTransaction<R> transaction,
      AbstractResourceService<R> service) {
    updateParent(parent, Collections.emptyMap(), deltaChild, action, modifier, transaction, service);
  }

  /**
   * Recalculate the relevant properties for a family parent (or delete the
   * parent if there are no children)
   * 
   * @param parent
   * @param deltaChild the updated child resource
   * @param action the action necessary for the deltaChild, or the parent if no
   *          children are found
   * @param modifier
   * @param transaction
   * @param service
   * 
   */
  public void updateParent(R parent,
      Map<String, String> additionalPropertyUpdate,
      R deltaChild,
      Version.State action,
      VersionModifier modifier,
      ResourceTransaction<R> transaction,
      AbstractResourceService<R> service) {
    // Keyed by reference id; two references with the same id make toMap throw
    // IllegalStateException.
    Map<String, ResourceReference> children = getChildrenIds(parent, transaction).stream()
        .collect(Collectors.toMap(ResourceReference::getReferenceId, Function.identity()));
    boolean updateNeeded;
    if (action == State.Deleted) {
      // Removing a child needs an update if the parent already has no children (so it gets
      // deleted) or if the child was listed; removing an unlisted child from a non-empty family
      // changes nothing.
      updateNeeded = children.isEmpty() || (children.remove(deltaChild.getId()) != null);
    } else {
      // Adding a child needs an update if the child was not yet listed. It also needs one if the
      // parent has no "children" property at all, because the fallback search may already find the
      // child, yet the property must still be written.
      updateNeeded = (children.put(deltaChild.getId(), new ResourceReference(deltaChild.getId())) == null);
      updateNeeded |= newParentWithNoChildren(parent);
    }

    if (updateNeeded) {
      VersionModifier vm = service.getVersionModifierFactory().getVersionModifier(parent, modifier);
      // With no children left, the parent is stored as Deleted with an empty "children" property.
      if (children.isEmpty()) {
        // no children. Parent is no longer a parent
        Map<String, String> propertyUpdate = new TreeMap<>();
        setChildrenIds(propertyUpdate, new HashSet<>());
        R r = service.getResourceUpdateInstance(
            parent,
            ResourceUtil.mergeProperties(parent.getProperties(), propertyUpdate),
            Version.getNullVersion(State.Deleted));
        transaction.add(r, parent, vm, State.Deleted);
      } else {
        R prev = (action == State.Deleted) ? deltaChild : null;
        R updated = (action == State.Deleted) ? null : deltaChild;
        updateParent(parent, additionalPropertyUpdate, prev, updated, children.values(), vm, transaction, service);
      }
    }
  }

  private void updateParent(R parent, Map<String, String> additionalPropertyUpdate, R prev, R updated, Collection<ResourceReference> children, VersionModifier vm, ResourceTransaction<R> transaction, AbstractResourceService<R> service) {
    // The "children" value computed here overrides any "children" entry in
    // additionalPropertyUpdate.
    Map<String, String> propertyUpdate = new TreeMap<>(additionalPropertyUpdate);
    setChildrenIds(propertyUpdate, new HashSet<>(children));
    Version v = Version.getNullVersion(State.Modified);
    R update = service.getResourceUpdateInstance(parent, ResourceUtil.mergeProperties(parent.getProperties(), propertyUpdate), v);
    // The subclass hook sees the merged update, not the stored parent.
    update = getUpdatedParent(update, transaction);
    transaction.add(update, parent, vm, State.Modified);
  }

  public R getHeadOfFamily(R r) {
    return isChild(r) ? getParent(r) : r;
  }

  /**
   * Visit children will return an empty list unless the resource is a family
   * member and the resource's family id is equal to the resource's id.
   * 
   * @param r
   * @return the child resources
   */
  public List<R> getChildren(R r) {
    // Uses a fresh, empty transaction, so pending in-transaction updates are not seen.
    return getChildren(r, new ResourceTransaction<R>());
  }

  public List<R> getChildren(R r, ResourceTransaction<R> transaction) {
    return getChildStream(r, transaction).toList();
  }

  private R getResource(String id, ResourceBranchFilter branch) {
    return resourceProvider.apply(id, branch);
  }

  private R internalGetParent(R child) {
    return getResource(internalGetParentId(child), TentativeFilter.getBranch(child.getVersion().isTentative()));
  }

  protected String internalGetParentId(R r) {
    return getParentId(r);
  }

  /**
   * Get the children for a family parent. First do the quick parent look-up if
   * children ids are included in the properties of the parent. If not resort to
   * the candidate search for the given resource.
   * 
   * @param parent
   * 
   * @param transaction
   * @return the child resources
   */
  private Stream<R> getChildStream(R parent, ResourceTransaction<R> transaction) {
    // Children are read from the same tentative or non-tentative branch as the parent.
    ResourceBranchFilter branch = TentativeFilter.getBranch(parent.getVersion().isTentative());
    Set<ResourceReference> children = getCandidateChildrenIds(parent);

    Stream<R> stream;
    // An in-transaction update takes precedence over the stored resource, and ids that resolve to
    // nothing are dropped.
    if (children != null) {
      stream = children.stream()
          .map(ResourceReference::getReferenceId)
          // check for an update before fetching the original resources
          .map(ref -> Optional.ofNullable(transaction.getUpdate(ref)).orElseGet(() -> getResource(ref, branch)))
          .filter(Objects::nonNull);
    } else {
      stream = candidateSearch.apply(parent).stream()
          // check for an updated version of the resource
          .map(child -> Optional.ofNullable(transaction.getUpdate(child.getId())).orElse(child));
    }
    // Drops deleted versions and resources that no longer point at this parent, so stale entries
    // in a "children" property never come back as children.
    return stream
        .filter(v -> !v.getVersion().isDeleted()) // may no longer by children if a deleted version is retrieved
        .filter(v -> isChildOf(v, parent.getId()));
  }

  public static Set<ResourceReference> getCandidateChildrenIds(AbstractResource parent) {
    String encoded = parent.getProperty("children");
    // Null means the property is absent, which is distinct from an empty set.
    return encoded != null ? ResourceReferenceUtil.getResourceReferences(encoded) : null;
  }

  /**
   * Two absent properties are equal; an absent one and an empty one are not.
   */
  public static boolean sameChildren(AbstractResource a, AbstractResource b) {
    Set<ResourceReference> aIds = getCandidateChildrenIds(a);
    Set<ResourceReference> bIds = getCandidateChildrenIds(b);
    return Objects.equals(aIds, bIds);
  }

  /**
   * Two non-children are never the same family, even if they are the same resource. A child and a
   * parent match only if the child points at that parent's id.
   */
  public static boolean sameFamily(AbstractResource a, AbstractResource b) {
    if (isChild(a)) {
      if (isChild(b)) {
        return sameParent(a, b);
      }
      // handle only one of them being a child
      return isParent(b) && Objects.equals(getParentId(a), b.getId());
    } else if (isChild(b)) {
      return isParent(a) && Objects.equals(a.getId(), getParentId(b));
    }
    return false;
  }

  public static boolean sameParent(AbstractResource a, AbstractResource b) {
    return Objects.equals(getParentId(a), getParentId(b));
  }

  private static boolean newParentWithNoChildren(AbstractResource parent) {
    // it is important to distinct between a new parant and a parent with no
    // child updates. An updated family parent with a deleted child should be
    // altered if no children are returned from the query, while a new parent
    // with no children is still valid. The children property is not included
    // if it is null.
    return parent.getProperty("children") == null;
  }

  /**
   * A parent without a "children" property adopts the child's visit mode. Otherwise a differing
   * visit mode throws, but only when RotaVisitFamilyUtil.isOrphan(child) holds. Every path that
   * does not throw clears the child's "visitMode".
   */
  public static void checkAndSetVisitModeWhenJoiningFamily(AbstractResource child, AbstractResource parent,
      Map<String, String> childPropertyUpdate, Map<String, String> parentPropertyUpdate) {
    if (newParentWithNoChildren(parent)) {
      parentPropertyUpdate.put("visitMode", child.getProperty("visitMode"));
    } else if (!VisitMode.sameVisitMode(parent, child) && RotaVisitFamilyUtil.isOrphan(child)) {
      throw new InvalidUpdateException("Can not join family with different visit mode. "
          + "child=" + child.getId() + ", parent=" + parent.getId());
    }
    // default visit mode (empty) is not represented
    childPropertyUpdate.put("visitMode", null);
  }

  /**
   * A parent must match together with all its children. A child must match, and so must its parent
   * or some ancestor via test; siblings are not checked. Null gives false.
   */
  public boolean testAll(R r, Function<R, Boolean> predicate) {
    if (r == null) {
      return false;
    } else if (isParent(r)) {
      return (predicate.apply(r) && getChildren(r).stream().allMatch(predicate::apply));
    } else if (isChild(r)) {
      return (predicate.apply(r) && test(getParent(r), predicate));
    } else {
      return (predicate.apply(r));
    }
  }

  /**
   * Siblings of a child are not consulted; null gives false.
   */
  public boolean testAny(R r, Function<R, Boolean> predicate) {
    if (r == null) {
      return false;
    } else if (isParent(r)) {
      return (predicate.apply(r) || getChildren(r).stream().anyMatch(predicate::apply));
    } else if (isChild(r)) {
      return (predicate.apply(r) || test(getParent(r), predicate));
    } else {
      return (predicate.apply(r));
    }
  }

  /**
   * If a child's parent cannot be found, the head is null and the stream is empty.
   */
  public Stream<R> streamAllFamilyMembers(R anyFamilyMember) {
    return streamChildOrAllFamilyMembers(getHeadOfFamily(anyFamilyMember));
  }

  /**
   * A child passed directly yields only itself.
   */
  public Stream<R> streamChildOrAllFamilyMembers(R anyFamilyMember) {
    if (anyFamilyMember == null) {
      return Stream.empty();
    } else if (isParent(anyFamilyMember)) {
      return Stream.concat(
          Stream.of(anyFamilyMember),
          getChildStream(anyFamilyMember, new ResourceTransaction<>()));
    } else {
      return Stream.of(anyFamilyMember);
    }
  }

  /**
   * A parent is passed first, then its children. Any other resource is passed first, then its
   * parent if one is found; siblings are never visited.
   */
  public void collect(R r, Consumer<R> function) {
    if (r != null) {
      if (isParent(r)) {
        function.accept(r);
        getChildren(r).forEach(function::accept);
      } else {
        function.accept(r);
        R p = getParent(r);
        if (p != null) {
          function.accept(p);
        }
      }
    }
  }

  /**
   * Walks up the parent chain and stops at the first resource that matches or at a missing parent;
   * null gives false.
   */
  public boolean test(R r, Function<R, Boolean> predicate) {
    return r != null && (predicate.apply(r) || test(getParent(r), predicate));
  }
}
