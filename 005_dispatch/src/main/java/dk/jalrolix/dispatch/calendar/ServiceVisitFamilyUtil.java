/*
 * Derives family-level facts for service visits, where a parent visit groups child visits of one
 * customer on one date. When the visit is a parent, its duration, actual time, descriptions,
 * lifecycle flags, agreements and locks are computed from its children. The base VisitFamilyUtil
 * is given two functions, one to look up a visit by id and branch and one to list the candidate
 * visits for a parent. The public constructor queries a date-based provider, while byCachedVisits
 * works over an in-memory collection. New parents start with zero duration, and getUpdatedParent
 * recomputes it from the children inside a transaction.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class ServiceVisitFamilyUtil extends VisitFamilyUtil<ServiceVisit> {

    /**
     * Takes the lookup by id and branch, and the function that lists the candidate visits that the
     * base class searches when it resolves a parent's children.
     */
    private ServiceVisitFamilyUtil(BiFunction<String, ResourceBranchFilter, ServiceVisit> resourceService,
                                   Function<ServiceVisit, Collection<ServiceVisit>> searchCandidates) {
        super(resourceService, searchCandidates);
    }

    public ServiceVisitFamilyUtil(ResourceByDateProvider<ServiceVisit> resourceService) {
        this(resourceService::getResource,
                // candidates are the customer's visits on the parent's date
                parent -> {
                    // A tentative parent searches the tentative branch, so children that exist
                    // only in a tentative version are still found.
                    ResourceBranchFilter branch = TentativeFilter.getBranch(parent.getVersion().isTentative());
                    LocalDate d = parent.getDate();
                    // The range runs from d to d, a single day, so every visit of the customer on
                    // the parent's date is a candidate, not just the children.
                    return resourceService.getResourcesBySource(
                            Customer.class, parent.getCustomerId(),
                            d, d, branch);
                }
        );
    }

    /**
     * The collection is copied into a list, so later changes to the caller's collection are not
     * seen; on a duplicate id the merge function keeps the first visit met.
     */
    public static ServiceVisitFamilyUtil byCachedVisits(Collection<? extends ServiceVisit> visits) {
        List<ServiceVisit> allVisits = new LinkedList<>(visits);
        Map<String, ServiceVisit> allVisitsMap = allVisits.stream()
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));
        // Every parent gets the whole cached list as candidates.
        return byCachedVisits(allVisitsMap::get, () -> allVisits);
    }

    public static ServiceVisitFamilyUtil byCachedVisits(
            Function<String, ServiceVisit> getResource,
            Supplier<List<ServiceVisit>> getResources) {
        // The branch argument is dropped, so tentative and non-tentative lookups see the same
        // cached visits.
        return new ServiceVisitFamilyUtil(
                (id, branch) -> getResource.apply(id),
                p -> getResources.get());
    }

    @Override
    protected String internalGetParentId(ServiceVisit child) {
        String parentId = ResourceFamilyUtil.getParentId(child);
        // Only a Rota-owned child whose parent id carries no rota date string is adjusted; any
        // other owner, or a parent id that already has a date, is returned unchanged.
        if (child.getCurrentOwner() == ServiceVisit.Origin.Rota && ServiceVisit.getRotaDateString(parentId) == null) {
            // rota parent:  when rota is the owner, we use the child id to guess the date
            String dateString = ServiceVisit.getRotaDateString(child.getId());
            parentId = ServiceVisit.getComposedId(parentId, dateString);
        }
        return parentId;
    }

    public List<ServiceVisit> getChildren(ServiceVisit r, boolean includeSuspended) {
        // With includeSuspended false, every child that VisitCancelledState reports as suspended
        // is dropped, whether or not it is also cancelled.
        return includeSuspended ? super.getChildren(r) : super.getChildren(r).stream().filter(v -> !VisitCancelledState.isSuspended(v)).collect(Collectors.toList());
    }

    public static ServiceVisit createParent(ServiceVisit pattern) {
        return createParent(pattern, new TreeMap<>());
    }

    public static ServiceVisit createParent(ServiceVisit pattern, Map<String, String> propertyMap) {
        // Each call gets a fresh random UUID as the parent id.
        return createParent(UUID.randomUUID().toString(), pattern, propertyMap);
    }

    public static ServiceVisit createParent(String parentId, ServiceVisit pattern, Map<String, String> propertyMap) {
        // The caller's map is copied before the family markers and visitMode are added, so it is
        // left unchanged.
        Map<String, String> parentProperties = new TreeMap<>(propertyMap);
        setAsParent(parentProperties);
        parentProperties.put("visitMode", pattern.getProperty("visitMode"));
        // The parent keeps the pattern's date and start but gets duration 0; getUpdatedParent
        // later replaces it with the sum of the children.
        WhenDate when = new WhenDate(pattern.when().getLocalDate(), pattern.when().getFrom(), 0);
        ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, parentId, pattern.getCustomer(), null, pattern.getRouteId(), when, parentProperties);
        return v;
    }

    @Override
    protected ServiceVisit myCreateParent(ServiceVisit pattern, Map<String, String> propertyMap) {
        return createParent(pattern, propertyMap);
    }

    public int getDuration(ServiceVisit v) {
        return getDuration(v, v.getDate());
    }

    @Override
    public int getDuration(ServiceVisit v, LocalDate date) {
        // The date is ignored; the duration comes from the family in a fresh transaction.
        return getDuration(v, new ResourceTransaction<>());
    }

    @Override
    public boolean isActive(ServiceVisit visit, LocalDate date) {
        // The date is ignored: a visit counts as active unless it is cancelled and suspended, or
        // cancelled without a delivered state.
        return includeChild(visit, false);
    }

    private int getDuration(ServiceVisit v, ResourceTransaction<ServiceVisit> transaction) {
        // A parent with non-cancelled children of 30 and 45 minutes yields 75; if no child yields
        // a value, the visit's own planned duration is used.
        return calculateDuration(v, transaction, x -> x.when().getDuration()).orElse(v.when().getDuration());
    }

    private boolean hasActualDuration(ServiceVisit v) {
        // True when the visit itself, or for a parent any included child, has an actual time;
        // children without one add nothing here.
        return calculateDuration(v, new ResourceTransaction<>(),
                x -> Optional.of(x)
                        .map(ServiceVisitUtil::getVisitWhenActual)
                        .map(When::getDuration)
                        .orElse(null)
        ).isPresent();
    }

    public Integer getActualDuration(ServiceVisit v) {
        // A child of a parent with an actual time gets its duration by scaling the parent's actual
        // time.
        When when = getActualWhenByParent(v);
        if (when != null) return when.getDuration();
        if (hasActualDuration(v)) {
            // Once at least one actual value exists, children without one count their planned
            // duration: an actual of 40 plus a planned 20 gives 60.
            return calculateDuration(v, new ResourceTransaction<>(),
                    x -> Optional.of(x)
                            .map(ServiceVisitUtil::getVisitWhenActual)
                            .map(When::getDuration)
                            .orElse(x.when().getDuration()))
                    .orElse(null);
        } else {
            return null;
        }
    }

    private Optional<Integer> getActualFrom(ServiceVisit v) {
        // Gives the earliest actual start among the children that are neither suspended nor
        // excluded by includeChild; empty when none has an actual time.
        return getChildren(v, false)
                .stream()
                .filter(child -> includeChild(child, false))
                .map(ServiceVisitUtil::getVisitWhenActual)
                .filter(Objects::nonNull)
                .map(When::getFrom)
                .sorted()
                .findFirst();
    }

    /** Scale parent's actual duration to fill in for the child's lack of actual duration */
    private When getActualWhenByParent(ServiceVisit child) {
        if (isChild(child)) {
            ServiceVisit parent = getParent(child);
            When parentWhen = ServiceVisitUtil.getVisitWhenActual(parent);
            if (parentWhen != null) {
                int actualDuration = parentWhen.getDuration();
                int originalDuration = getDuration(parent, new ResourceTransaction<>());
                // Parent planned 60 and actual 90 give ratio 1.5, so a child planned at 20 becomes
                // 30; a planned total of 0 keeps ratio 1 and avoids dividing by zero. Every child
                // gets the parent's actual start.
                float ratio = originalDuration > 0 ? ((float) actualDuration / originalDuration) : 1f;
                return new When(parentWhen.getFrom(), Math.round(child.when().getDuration() * ratio));
            }
        }
        return null;
    }

    public When getActualWhen(ServiceVisit v) {
        // The scaled parent time takes precedence over the child's own actual time.
        When when = getActualWhenByParent(v);
        if (when != null) return when;
        when = ServiceVisitUtil.getVisitWhenActual(v);
        // A parent with no actual time of its own is given one built from its children: their
        // combined duration, starting at the earliest child start or else at the parent's planned
        // start.
        if (when == null && isParent(v)) {
            Integer duration = getActualDuration(v);
            if (duration != null) {
                int from = getActualFrom(v).orElse(v.when().getFrom());
                return new When(from, duration);
            }
        }
        return when;
    }

    private Optional<Integer> calculateDuration(ServiceVisit v,
                                            ResourceTransaction<ServiceVisit> transaction,
                                            Function<ServiceVisit, Integer> durationExtractor) {
        Optional<Integer> duration;
        if (isParent(v)) {
            List<ServiceVisit> children = getChildren(v, transaction);
            // Cancelled children count only when no non-cancelled child yields a value, so a
            // parent whose children are all cancelled still has a duration.
            duration = sumDuration(children, false, durationExtractor)
                    .or(() -> sumDuration(children, true, durationExtractor));
        } else {
            duration = Optional.ofNullable(durationExtractor.apply(v));
        }
        return duration;
    }

    private boolean includeChild(ServiceVisit child, boolean includeCancelled) {
        // A child that is both cancelled and suspended is always left out; any other cancelled
        // child counts only when includeCancelled is set or it has a delivered state.
        return
                // skip suspended cancellations
                !(VisitLifeCycleState.isCancelled(child) && VisitCancelledState.isSuspended(child))
                        &&
                        (includeCancelled
                                || !VisitLifeCycleState.isCancelled(child)
                                || DeliveredState.hasDeliveredState(child));
    }

    private Optional<Integer> sumDuration(List<ServiceVisit> children,
                                            boolean includeCancelled,
                                            Function<ServiceVisit, Integer> durationExtractor) {
        // Null durations are skipped, and the result is empty when no child contributes a value,
        // which lets the caller fall back.
        return children
                .stream()
                .filter(child -> includeChild(child, includeCancelled))
                .map(durationExtractor::apply)
                .filter(Objects::nonNull)
                .reduce(Integer::sum);
    }

    public String getDescription(ServiceVisit visit, String delimeter) {
        // The children are joined without suspended ones; a parent with no such children gives an
        // empty string.
        if (isParent(visit)) {
            return getChildren(visit, false).stream().map(child -> child.getDescription())
                    .collect(Collectors.joining(delimeter));
        }
        else {
            return visit.getDescription();
        }
    }

    public String getDescriptionShort(ServiceVisit visit) {
        return getDescriptionShort(visit, false);
    }

    public String getDescriptionShort(ServiceVisit visit, boolean mergeEqualServiceAgreements) {
        if (isParent(visit)) {
            List<ServiceVisit> children = getChildren(visit, false);
            if (mergeEqualServiceAgreements) {
                Set<String> seen = new HashSet<>();
                // When merging, only the first child for each agreement id is kept, including a
                // single child for a null id.
                children = children.stream()
                        .filter(child -> seen.add(child.getServiceAgreementId()))
                        .collect(Collectors.toList());
            }
            String descriptions = children.stream().map(ServiceVisit::getDescription).collect(Collectors.joining(", "));
            // Three children give "3: a, b, c", one child gives just its description, and no
            // children give "0: ".
            if (children.size() == 1) {
                return descriptions;
            } else {
                return children.size() + ": " + descriptions;
            }
        }
        else {
            return visit.getDescription();
        }
    }

    @Override
    protected ServiceVisit getUpdatedParent(ServiceVisit parent, ResourceTransaction<ServiceVisit> transaction) {
        // The duration is recomputed from the children seen through the transaction, while date,
        // start, owner, route and properties are kept.
        int duration = getDuration(parent, transaction);
        WhenDate whenDate = new WhenDate(parent.when().getLocalDate(), parent.when().getFrom(), duration);
        return ServiceVisitFactory.createServiceVisit(
                parent.getCurrentOwner(), parent, parent.getRouteId(), whenDate, parent.getProperties());
    }

    public boolean isMarkedForDeletion(ServiceVisit v) {
        // parseBoolean accepts "true" in any case; a parent is also marked when any child is,
        // checked recursively.
        boolean me = Boolean.parseBoolean(v.getProperty("markedForDeletion"));
        if (!me && isParent(v)) {
            List<ServiceVisit> children = getChildren(v);
            me = !children.isEmpty() && children.stream().anyMatch(this::isMarkedForDeletion);
        }
        return me;
    }

    public boolean isCancelled(ServiceVisit v) {
        boolean isCancelled = VisitLifeCycleState.isCancelled(v);
        if (!isCancelled) {
            if (isParent(v)) {
                List<ServiceVisit> children = getChildren(v);
                // A parent counts as cancelled only if it has at least one child and every child
                // is cancelled.
                return !children.isEmpty() && children.stream().allMatch(this::isCancelled);
            } else if (isChild(v)) {
                ServiceVisit p = getParent(v);
                if (p != null) {
                    // A child takes on its parent's own lifecycle state, without looking at the
                    // parent's other children.
                    return VisitLifeCycleState.isCancelled(p);
                } else {
                    log.log(Level.SEVERE,
                            String.format("parent visit not found in isCancelledWithChild, child=%s, parent=%s", v.getId(), getParentId(v)),
                            new RuntimeException("parent visit not found"));
                    // A missing parent is logged with a stack trace and treated as not cancelled.
                    return false;
                }
            }
        }
        return isCancelled;
    }

    public boolean isSuspended(ServiceVisit v) {
        // A visit is suspended only if it is cancelled as well; a parent also counts when it has
        // children and all of them are suspended.
        boolean me = VisitLifeCycleState.isCancelled(v) && VisitCancelledState.isSuspended(v);
        if (!me && isParent(v)) {
            List<ServiceVisit> children = getChildren(v);
            me = !children.isEmpty() && children.stream().allMatch(this::isSuspended);
        }
        return me;
    }

    public boolean isRetired(ServiceVisit v) {
        return isRetired(v, new ResourceTransaction<>());
    }

    public boolean isRetired(ServiceVisit v, ResourceTransaction<ServiceVisit> transaction) {
        // The same transaction is passed down, so children are resolved against the same pending
        // changes at every level.
        boolean me = VisitLifeCycleState.isCancelled(v) && VisitCancelledState.isRetired(v);
        if (!me && isParent(v)) {
            List<ServiceVisit> children = getChildren(v, transaction);
            me = !children.isEmpty() && children.stream().allMatch(child -> isRetired(child, transaction));
        }
        return me;
    }

    public String getOriginRoute(ServiceVisit visit) {
        String originRoute = visit.getProperty("originRoute");
        if (originRoute == null && isParent(visit)) {
            List<ServiceVisit> children = getChildren(visit);
            // A parent with no own originRoute takes the first non-null value found among its
            // children, searched depth-first.
            originRoute = children.stream().map(this::getOriginRoute).filter(Objects::nonNull).findFirst().orElse(null);
        }
        return originRoute;
    }

    public List<ServiceAgreement> getServiceAgreements(ServiceVisit v) {
        if (isParent(v)) {
            // Agreements of non-suspended children are listed in child order, and repeats are
            // kept.
            return getChildren(v, false)
                    .stream()
                    .map(ServiceVisit::getServiceAgreement)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if (v.getServiceAgreement() != null) {
            return Arrays.asList(v.getServiceAgreement());
        } else {
            return Arrays.asList();
        }
    }

    public When getServiceAgreementWhen(ServiceVisit v) {
        List<When> whens = getServiceAgreements(v)
                .stream()
                .map(sa -> sa.getVisitHours().getHours(DayOfWeek.getDayOfWeek(v.getDate())))
                .filter(Objects::nonNull)
                .filter(x -> !x.isEmpty())
                .map(x -> x.get(0))
                .collect(Collectors.toList());
        // The intersection of the windows is used when there is one; otherwise the covering
        // window, else null.
        When saWhen = Optional.ofNullable(When.intersection(whens))
                .or(() -> Optional.ofNullable(When.coveringWhen(whens)))
                .orElse(null);
        return saWhen;
    }

    public Set<String> getResourceGroups(ServiceVisit visit) {
        List<ServiceAgreement> serviceAgreements = getServiceAgreements(visit);
        // Returns the union of the group ids of every agreement of the visit or its children.
        Set<String> resourceGroup = serviceAgreements
                .stream()
                .map(ResourceGroupUtil::getGroupIds)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toSet());
        return resourceGroup;
    }


    @Override
    protected ResourceUpdate<ServiceVisit> myJoinFamily(ServiceVisit visit, String parentId, Function<ServiceVisit, VersionModifier> modifier) {
        return joinFamily(visit, parentId, modifier);
    }

    public static ResourceUpdate<ServiceVisit> joinFamily(ServiceVisit visit, String parentId, Function<ServiceVisit, VersionModifier> modifier) {
        Map<String, String> properties = new TreeMap<>();
        setAsChild(properties, parentId);
        // An unversioned visit is sent as a whole new Calendar-origin resource carrying the family
        // properties; a versioned one gets only a property update.
        if (visit.getVersion().isNull()) {
            // an unversioned visit is sent as a whole new resource carrying the family properties
            Map<String, String> withFamilyType = new TreeMap<>(visit.getProperties());
            withFamilyType.putAll(properties);
            ServiceVisit ny = ServiceVisitFactory.createServiceVisit(
                    ServiceVisit.Origin.Calendar, visit, visit.getRouteId(), visit.when(), withFamilyType);
            return ResourceUpdate.getResourceUpdate(ny, modifier.apply(visit));
        } else {
            return ResourceUpdate.getResourcePropertyUpdate(visit.getId(), properties, modifier.apply(visit));
        }
    }

    @Override
    public List<Locked> getLocks(ServiceVisit v) {
        // Collects the non-null locks of the visits returned by streamChildOrAllFamilyMembers.
        return streamChildOrAllFamilyMembers(v).map(ServiceVisitUtil::getLock).filter(Objects::nonNull).toList();
    }

    @Override
    public boolean isLocked(ServiceVisit v) {
        return testAny(v, ServiceVisitUtil::isLocked);
    }

}
