/*
 * Builds parent and child families of service visits on the shared family base, and derives a
 * parent's duration, actual time, descriptions, state flags, locks and agreements from its
 * children. Children are found either through a date provider or through a cached visit list. The
 * date provider searches the parent customer's visits on the parent's date. Most queries use the
 * visit's own value and consult children only when the visit is a parent, recursing where a method
 * calls itself on each child.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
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
     * Takes an id lookup that also receives a branch filter, and a function giving the candidate
     * children of a parent; every other constructor and factory ends here.
     */
    private ServiceVisitFamilyUtil(BiFunction<String, ResourceBranchFilter, ServiceVisit> resourceService,
            Function<ServiceVisit, Collection<ServiceVisit>> searchCandidates) {
        super(resourceService, searchCandidates);
    }

    public ServiceVisitFamilyUtil(ResourceByDateProvider<ServiceVisit> resourceService) {
        // Candidates are all visits sourced from the parent's customer on exactly the parent's
        // date, since from and to are the same day, in the branch chosen by whether the parent's
        // version is tentative.
        this(resourceService::getResource, (parent) -> {
            ResourceBranchFilter branch = TentativeFilter.getBranch(parent.getVersion().isTentative());
            LocalDate d = parent.getDate();
            return resourceService.getResourcesBySource(Customer.class, parent.getCustomerId(), d, d, branch);
        });
    }
    
    public static ServiceVisitFamilyUtil byCachedVisits(Collection<? extends ServiceVisit> visits) {
        // The visits are copied into a new list, so later changes to the caller's collection do
        // not change the cache; on duplicate ids the map keeps the first visit.
        List<ServiceVisit> allVisits = new LinkedList<>(visits);
        Map<String, ServiceVisit> allVisitsMap = allVisits.stream().collect(Collectors.toMap(ServiceVisit::getId, Function.identity(), (a, b) -> a));
        return byCachedVisits(allVisitsMap::get, () -> allVisits);
    }
    
    public static ServiceVisitFamilyUtil byCachedVisits(Function<String, ServiceVisit> getResource, Supplier<List<ServiceVisit>> getResources) {
        // The branch filter is ignored and every parent receives the same full candidate list, so
        // lookups see all cached visits whatever their branch.
        return new ServiceVisitFamilyUtil((id, branch) -> getResource.apply(id), (p) -> getResources.get());
    }

    @Override
    protected String internalGetParentId(ServiceVisit child) {
        // A rota-owned child whose stored parent id carries no rota date gets the date string from
        // its own id composed onto that parent id, so both ids carry the same rota date; other
        // children return the stored id unchanged.
        String parentId = ResourceFamilyUtil.getParentId(child);
        if (child.getCurrentOwner() == ServiceVisit.Origin.Rota) {
            if (ServiceVisit.getRotaDateString(parentId) == null) {
                String dateString = ServiceVisit.getRotaDateString(child.getId());
                parentId = ServiceVisit.getComposedId(parentId, dateString);
            }
        }
        return parentId;
    }

    public List<ServiceVisit> getChildren(ServiceVisit r, boolean includeSuspended) {
        // With includeSuspended false, children whose cancelled state is Suspended are dropped,
        // whatever their life-cycle state.
        return includeSuspended ? super.getChildren(r) : super.getChildren(r).stream().filter((v) -> !VisitCancelledState.isSuspended(v)).collect(Collectors.toList());
    }

    public static ServiceVisit createParent(ServiceVisit pattern) {
        return createParent(UUID.randomUUID().toString(), pattern, new TreeMap<>());
    }

    public static ServiceVisit createParent(String parentId, ServiceVisit pattern, Map<String, String> propertyMap) {
        // The caller's map is copied so it stays unchanged; the copy is marked with the Parent
        // family type and takes the pattern's visitMode.
        Map<String, String> parentProperties = new TreeMap<>(propertyMap);
        setType(parentProperties, ResourceFamilyMemberType.Parent);
        parentProperties.put("visitMode", pattern.getProperty("visitMode"));
        // The parent starts at the pattern's date and start time with duration zero, owned by
        // Calendar with a null version; getUpdatedParent derives a duration from its children.
        WhenDate when = new WhenDate(pattern.when().getLocalDate(), pattern.when().getFrom(), 0);
        ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, parentId, pattern.getCustomer(), null, pattern.getRouteId(), when, parentProperties, Version.getNullVersion());
        return v;
    }

    @Override
    public int getDuration(ServiceVisit v) {
        return getDuration(v, new ResourceTransaction<>());
    }

    /**
     * The duration of the visit on the given date, which is its duration on any date.
     */
    public int getDuration(ServiceVisit v, LocalDate date) {
        return getDuration(v, new ResourceTransaction<>());
    }

    public int getDuration(ServiceVisit v, ResourceTransaction<ServiceVisit> transaction) {
        // A non-parent keeps its planned duration. For a parent, the sum over counting children
        // without undelivered cancelled ones wins, then the sum that includes them, then the
        // parent's own duration. Example: children 20 and 30 plus a cancelled, undelivered 15 give
        // 50; with only that 15 left the result is 15.
        int duration = v.when().getDuration();
        if (isParent(v)) {
            List<ServiceVisit> children = getChildren(v, transaction);
            int durationWithCancellation = getDuration(children, true).orElse(duration);
            duration = getDuration(children, false).orElse(durationWithCancellation);
        }
        return duration;
    }
    
    /**
     * The actual time of the visit, or null. A child of a parent with an actual time gets the
     * parent's actual start and its planned duration scaled by the parent's actual to planned ratio
     * (parent planned 60, actual 90: a 20-minute child becomes 30). A parent without an actual time
     * of its own spans its counting children, actual durations where a child has one and planned
     * otherwise, from the earliest actual start, once one child has an actual time.
     */
    public When getActualWhen(ServiceVisit v) {
        if (isChild(v)) {
            ServiceVisit parent = getParent(v);
            When parentWhen = parent != null ? ServiceVisitUtil.getVisitWhenActual(parent) : null;
            if (parentWhen != null) {
                int planned = getDuration(parent);
                // A parent with zero planned duration uses ratio 1, so the child keeps its own
                // planned duration instead of dividing by zero.
                float ratio = planned > 0 ? ((float) parentWhen.getDuration() / planned) : 1f;
                return new When(parentWhen.getFrom(), Math.round(v.when().getDuration() * ratio));
            }
        }
        When when = ServiceVisitUtil.getVisitWhenActual(v);
        if (when == null && isParent(v)) {
            // A cancelled child stays in only if it is not suspended and carries a delivered
            // state; children that are not cancelled always stay.
            List<ServiceVisit> children = getChildren(v, new ResourceTransaction<>()).stream()
                    .filter(child -> !VisitLifeCycleState.isCancelled(child) || !VisitCancelledState.isSuspended(child))
                    .filter(child -> !VisitLifeCycleState.isCancelled(child) || DeliveredState.hasDeliveredState(child))
                    .collect(Collectors.toList());
            Optional<Integer> from = children.stream().map(ServiceVisitUtil::getVisitWhenActual)
                    .filter(Objects::nonNull).map(When::getFrom).min(Integer::compare);
            if (from.isPresent()) {
                // Durations are summed rather than measured from first start to last end, so gaps
                // between children are not counted: an actual When(600, 25) plus a child with only
                // a planned 20 gives When(600, 45).
                int duration = children.stream().mapToInt(child -> Optional.ofNullable(ServiceVisitUtil.getVisitWhenActual(child))
                        .map(When::getDuration).orElse(child.when().getDuration())).sum();
                return new When(from.get(), duration);
            }
        }
        return when;
    }

    private static Optional<Integer> getDuration(List<ServiceVisit> children, boolean includeCancelled) {
        // Children both cancelled and suspended never count; with includeCancelled false, other
        // cancelled children count only when delivered. The result is empty when nothing passes,
        // so callers can fall back.
        return children.stream()
                .filter(child -> !VisitLifeCycleState.isCancelled(child) || !VisitCancelledState.isSuspended(child))
                .filter(child -> includeCancelled || !VisitLifeCycleState.isCancelled(child) || DeliveredState.hasDeliveredState(child))
                .map((child) -> child.when().getDuration())
                .reduce(Integer::sum);
    }

    public String getDescription(ServiceVisit visit, String delimeter) {
        if (!isParent(visit)) {
            return visit.getDescription();
        }
        // A parent joins the descriptions of its non-suspended children with the delimiter; a
        // parent without such children yields an empty string.
        return getChildren(visit, false).stream().map((child) -> child.getDescription()).collect(Collectors.joining(delimeter));
    }

    public String getDescriptionShort(ServiceVisit visit) {
        return getDescriptionShort(visit, false);
    }

    public String getDescriptionShort(ServiceVisit visit, boolean mergeEqualServiceAgreements) {
        if (!isParent(visit)) {
            return visit.getDescription();
        }
        List<ServiceVisit> children = getChildren(visit, false);
        if (mergeEqualServiceAgreements) {
            Set<String> seen = new HashSet<>();
            // Keeps the first child for each service agreement id; children with a null id also
            // collapse into one, because a HashSet accepts null once.
            children = children.stream().filter((child) -> (seen.add(child.getServiceAgreementId()))).collect(Collectors.toList());
        }
        String descriptions = children.stream().map(ServiceVisit::getDescription).collect(Collectors.joining(", "));
        // A single child shows only its description; otherwise the count comes first, as in "2: A,
        // B", and no children give "0: ".
        if (children.size() == 1) {
            return descriptions;
        }
        return children.size() + ": " + descriptions;
    }

    @Override
    protected ServiceVisit getUpdatedParent(ServiceVisit parent, ResourceTransaction<ServiceVisit> transaction) {
        // Rebuilds the parent with the same owner, route, date, start and properties, replacing
        // only the duration with the one derived from its children under the given transaction.
        int duration = getDuration(parent, transaction);
        WhenDate whenDate = new WhenDate(parent.when().getLocalDate(), parent.when().getFrom(), duration);
        return ServiceVisitFactory.createServiceVisit(parent.getCurrentOwner(), parent, parent.getRouteId(), whenDate, parent.getProperties());
    }

    public boolean isMarkedForDeletion(ServiceVisit v) {
        boolean me = Boolean.parseBoolean(v.getProperty("markedForDeletion"));
        // The flag is read with Boolean.parseBoolean, so a missing value counts as false; a parent
        // is marked when any child is marked, checked recursively.
        if (me == false && isParent(v)) {
            List<ServiceVisit> children = getChildren(v);
            me = !children.isEmpty() && children.stream().anyMatch(this::isMarkedForDeletion);
        }
        return me;
    }

    public boolean isCancelled(ServiceVisit v) {
        boolean isCancelled = VisitLifeCycleState.isCancelled(v);
        if (!isCancelled) {
            // not cancelled itself: a parent is cancelled when all children are, a child when its parent is
            if (isParent(v)) {
                List<ServiceVisit> children = getChildren(v);
                return (!children.isEmpty() && children.stream().allMatch(this::isCancelled));
            } else if (isChild(v)) {
                ServiceVisit p = getParent(v);
                if (p != null) {
                    return VisitLifeCycleState.isCancelled(p);
                } else {
                    // A child whose parent cannot be found is logged with a stack trace and
                    // reported as not cancelled.
                    log.log(Level.SEVERE, String.format("parent visit not found in isCancelledWithChild, child=%s, parent=%s", v.getId(), getParentId(v)), new RuntimeException("parent visit not found"));
                }
            }
        }
        return isCancelled;
    }

    public boolean isSuspended(ServiceVisit v) {
        boolean me = VisitLifeCycleState.isCancelled(v) && VisitCancelledState.isSuspended(v);
        // Unlike the deletion mark, a parent is suspended only when every child is suspended, and
        // a parent without children is not suspended.
        if (me == false && isParent(v)) {
            List<ServiceVisit> children = getChildren(v);
            me = !children.isEmpty() && children.stream().allMatch(this::isSuspended);
        }
        return me;
    }

    /**
     * The visit hours of the visit's service agreements on its weekday: their common overlap if
     * there is one, else the span covering them, else null.
     */
    public When getServiceAgreementWhen(ServiceVisit v) {
        // Only the first hours entry of each agreement for the visit's weekday is used; agreements
        // without hours on that day are skipped.
        List<When> whens = getServiceAgreements(v)
                .stream()
                .map(sa -> sa.getVisitHours().getHours(DayOfWeek.getDayOfWeek(v.getDate())))
                .filter(Objects::nonNull)
                .filter(x -> !x.isEmpty())
                .map(x -> x.get(0))
                .collect(Collectors.toList());
        return Optional.ofNullable(When.intersection(whens))
                .or(() -> Optional.ofNullable(When.coveringWhen(whens)))
                .orElse(null);
    }

    public boolean isRetired(ServiceVisit v) {
        boolean me = VisitLifeCycleState.isCancelled(v) && VisitCancelledState.isRetired(v);
        if (me == false && isParent(v)) {
            List<ServiceVisit> children = getChildren(v);
            me = !children.isEmpty() && children.stream().allMatch(this::isRetired);
        }
        return me;
    }

    @Override
    public List<Locked> getLocks(ServiceVisit v) {
        return streamChildOrAllFamilyMembers(v).map(ServiceVisitUtil::getLock).filter(Objects::nonNull).toList();
    }

    @Override
    public boolean isLocked(ServiceVisit v) {
        // True when testAny finds a family member locked, either by its own property or by its
        // agreement's lockedByDefault.
        return testAny(v, ServiceVisitUtil::isLocked);
    }
    
    

    public String getOriginRoute(ServiceVisit visit) {
        String originRoute = visit.getProperty("originRoute");
        if (originRoute == null && isParent(visit)) {
            List<ServiceVisit> children = getChildren(visit);
            // A parent without its own originRoute takes the first non-null one among its children
            // in list order, looking through each child's children before moving to the next.
            originRoute = children.stream().map(this::getOriginRoute).filter(Objects::nonNull).findFirst().orElse(null);
        }
        return originRoute;
    }

    public List<ServiceAgreement> getServiceAgreements(ServiceVisit v) {
        if (isParent(v)) {
            // A parent's agreements come from its non-suspended children, one entry per child so
            // duplicates remain; a parent without such children returns an empty list and does not
            // fall back to its own agreement.
            return getChildren(v, false).stream().map(ServiceVisit::getServiceAgreement).filter(Objects::nonNull).collect(Collectors.toList());
        }
        if (v.getServiceAgreement() != null) {
            return Arrays.asList(v.getServiceAgreement());
        }
        return Arrays.asList();
    }
    
    public Set<String> getResourceGroups(ServiceVisit visit) {
        List<ServiceAgreement> serviceAgreements = getServiceAgreements(visit);
        Set<String> resourceGroup = serviceAgreements.stream().map(ResourceGroupUtil::getGroupIds).flatMap(Collection::stream).distinct().collect(Collectors.toSet());
        return resourceGroup;
    }

    public static ResourceUpdate<ServiceVisit> joinFamily(ServiceVisit visit, String parentId, Function<ServiceVisit, VersionModifier> modifier) {
        // A visit with a null version is recreated as a new Calendar-owned visit carrying all its
        // properties; type and parent are set again after putAll so the visit's old values cannot
        // overwrite them. Any other visit gets a property update holding only those two
        // properties.
        Map<String, String> properties = new TreeMap<>();
        setType(properties, ResourceFamilyMemberType.Child);
        setParent(properties, parentId);
        if (visit.getVersion().isNull()) {
            properties.putAll(visit.getProperties());
            setType(properties, ResourceFamilyMemberType.Child);
            setParent(properties, parentId);
            ServiceVisit ny = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit, visit.getRouteId(), visit.when(), properties);
            return ResourceUpdate.getResourceUpdate(ny, modifier.apply(visit));
        }
        return ResourceUpdate.getResourcePropertyUpdate(visit.getId(), properties, modifier.apply(visit));
    }
}
