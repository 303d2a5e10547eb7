/*
 * Resolves families of rota visits, in which a parent visit stands for a group of child visits.
 * Each instance is built with two lookups: one finds a visit by id, the other lists candidate
 * children for a parent, either from an in-memory collection or from the parent customer's visits.
 * The inherited family logic uses these to find children. On top of that, this class sizes a
 * parent from its children, computes next visit dates, joins visits to a family and gathers
 * agreements and locks across a family.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.VisitFamilyUtil;
import dk.jalrolix.dispatch.route.Locked;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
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
import java.util.stream.Collectors;

public class RotaVisitFamilyUtil extends VisitFamilyUtil<RotaVisit> {

    /**
     * Builds a util over a fixed set of visits. When two visits share an id, the first one wins in
     * the lookup map, and every visit is offered as a candidate child of any parent.
     */
    public static RotaVisitFamilyUtil byCachedVisits(Collection<? extends RotaVisit> visits) {
        List<RotaVisit> allVisits = new LinkedList<>(visits);

        Map<String, RotaVisit> allVisitsMap = allVisits.stream()
                .collect(Collectors.toMap(AbstractResource::getId, Function.identity(), (a, b) -> a));

        return RotaVisitFamilyUtil.byCachedVisits(allVisitsMap::get, () -> allVisits);
    }

    public static RotaVisitFamilyUtil byCachedVisits(Function<String, RotaVisit> getResourceF, Supplier<List<RotaVisit>> getResources) {
        // The branch filter passed to the lookup is ignored here.
        return new RotaVisitFamilyUtil((id, source) -> getResourceF.apply(id), parent -> getResources.get());
    }

    private RotaVisitFamilyUtil(BiFunction<String, ResourceBranchFilter, RotaVisit> resourceService, Function<RotaVisit, Collection<RotaVisit>> searchCandidates) {
        super(resourceService, searchCandidates);
    }

    public RotaVisitFamilyUtil(ResourceBySourceProvider<RotaVisit> resourceService) {
        // Candidates are the parent customer's visits, read on the branch that TentativeFilter
        // picks from the parent's tentative flag.
        this(resourceService::getResource,
                parent -> resourceService.getResourcesBySource(Customer.class, parent.getCustomerId(), TentativeFilter.getBranch(parent.getVersion().isTentative()))
        );
    }

    public static RotaVisit createParent(RotaVisit pattern) {
        return createParent(pattern, new TreeMap<>());
    }

    /**
     * Creates an unsaved parent with a random UUID id and a null version. Entries in propertyMap
     * are kept, but the family type and the pattern's visitMode, deviations and deviationDates
     * overwrite any entries with the same keys.
     */
    public static RotaVisit createParent(RotaVisit pattern, Map<String, String> propertyMap) {
        String parentId = UUID.randomUUID().toString();

        Map<String, String> parentProperties = new TreeMap<>(propertyMap);
        setType(parentProperties, ResourceFamilyMemberType.Parent);
        parentProperties.put("visitMode", pattern.getProperty("visitMode"));
        parentProperties.put("deviations", pattern.getProperty("deviations"));
        parentProperties.put("deviationDates", pattern.getProperty("deviationDates"));

        // Duration starts at 0; getUpdatedParent replaces it with the sum of the children's
        // durations.
        When when = new When(pattern.when().getFrom(), 0);

        RotaVisit v = RotaVisitFactory.createRotaVisit(parentId, pattern.getCustomer(),
                null, LocalDate.now(), pattern.getRoute(), when, parentProperties, Version.getNullVersion());

        return v;
    }
    
    public static boolean parentChanged(RotaVisit prev, RotaVisit updated) {
        return !Objects.equals(getParentId(prev), getParentId(updated));
    }

    @Override
    public int getDuration(RotaVisit v) {
        return getDuration(v, new ResourceTransaction<>());
    }

    /**
     * A parent's duration is the sum of its children's durations, so children of 30 and 45 give
     * 75. A parent with no children keeps its own duration.
     */
    private int getDuration(RotaVisit v, ResourceTransaction<RotaVisit> transaction) {
        int duration = v.when().getDuration();

        if (isParent(v)) {
            duration = getChildren(v, transaction)
                    .stream()
                    .map(child -> child.when().getDuration())
                    .reduce(Integer::sum)
                    .orElse(duration);
        }

        return duration;
    }

    @Override
    protected RotaVisit getUpdatedParent(RotaVisit parent, ResourceTransaction<RotaVisit> transaction) {
        // Keeps the parent's start and route and replaces only the duration.
        int duration = getDuration(parent, transaction);

        When when = new When(parent.when().getFrom(), duration);

        return RotaVisitFactory.createRotaVisit(parent, parent.getRoute(), when);
    }

    /**
     * Searching from tomorrow means a visit due today yields its following occurrence.
     */
    public LocalDate getNextDate(RotaVisit visit, Collection<ActiveResourceInactivePeriod> inactivations) {
        return getNextDate(visit, LocalDate.now().plusDays(1), inactivations);
    }

    /**
     * When the candidate falls in an inactive period, the search restarts at the period's end, or
     * on the day after when the candidate is that end day. The new candidate is then checked
     * against the periods again, and an open-ended period yields null.
     */
    private LocalDate getNextDate(RotaVisit visit, LocalDate from, Collection<ActiveResourceInactivePeriod> inactivations) {
        LocalDate candidate = getNextDate(visit, from);

        for (ActiveResourceInactivePeriod p : inactivations) {
            if (p.includes(candidate, visit.when().getFrom())) {
                LocalDate to = p.getTo();
                if (to != null) {
                    LocalDate start = to.plusDays(candidate.equals(to) ? 1 : 0);
                    return getNextDate(visit, start, inactivations);
                } else {
                    return null;
                }
            }
        }

        return candidate;
    }

    /**
     * Finds the first date on or after both from and the anchor date that fits the visit's
     * frequency, or null.
     */
    private LocalDate getNextDate(RotaVisit visit, LocalDate from) {
        LocalDate start;

        if (from.isBefore(visit.getAnchorDate())) {
            start = visit.getAnchorDate();
        } else {
            start = from;
        }

        LocalDate anchorDate = visit.getAnchorDate();
        VisitFrequency frequency = visit.getFrequency();

        int period = frequency.every();

        switch (frequency.getKind()) {
            case Daily:
                // Checks eight days, start through start+7, for a weekday in the visit's days;
                // with no days set, the result is null.
                LocalDate end = start.plusDays(7);

                for (; !start.isAfter(end); start = start.plusDays(1)) {
                    boolean onThisDayOfWeek = visit.getDays().contains(DayOfWeek.getDayOfWeek(start));
                    if (onThisDayOfWeek) {
                        return start;
                    }
                }
                break;
            case EveryNthWeek:
                // A week rule becomes a day rule with a period of every*7 days.
                period = frequency.every() * 7;
            // INTENTIONALLY DROP THROUGH VIA FALL-THROUGH SWITCH
            // fall-through
            case EveryNthDay:
                // diff is never negative because start is never before the anchor. With period 14
                // and diff 20: 20 % 14 = 6, so start moves 8 days, to diff 28.
                long diff = ChronoUnit.DAYS.between(anchorDate, start);

                if (diff % period != 0) {
                    int d = period - (int) ((diff + period) % period);
                    start = start.plusDays(d);
                }

                return start;
            case EveryNthMonth:
                // With anchor 15 Jan and period 2: a start of 10 Feb is one month off, so it moves
                // 1 month to 10 Mar and then 5 days to 15 Mar. A start of 20 Mar is in a matching
                // month but past the 15th, so it moves to 20 May and then back 5 days to 15 May.
                int dayDiff = anchorDate.getDayOfMonth() - start.getDayOfMonth();
                int yearDiff = start.getYear() - anchorDate.getYear();
                int mthDiff = (yearDiff * 12) + (start.getMonthValue() - anchorDate.getMonthValue());

                if (mthDiff % period != 0) {
                    int d = period - (mthDiff + period) % period;
                    start = start.plusMonths(d);
                } else if (dayDiff < 0) {
                    start = start.plusMonths(period);
                }
                start = start.plusDays(dayDiff);
                return start;
            case Undefined:
                // A parent with an undefined rule takes the earliest next date among its children,
                // each computed by the child's own frequency and anchor from the same start.
                if (isParent(visit)) {
                    LocalDate s = start;
                    return getChildren(visit).stream()
                            .map(child -> getNextDate(child, s))
                            .filter(Objects::nonNull)
                            .sorted()
                            .findFirst()
                            .orElse(null);
                }

                break;
        }

        return null;
    }

    /**
     * Builds the update that makes a visit a child of parentId; the version modifier is derived
     * from the visit as passed in.
     */
    public static ResourceUpdate<RotaVisit> joinFamily(RotaVisit visit, String parentId, Function<RotaVisit, VersionModifier> modifier) {
        Map<String, String> properties = new TreeMap<>();

        setType(properties, ResourceFamilyMemberType.Child);
        setParent(properties, parentId);

        // A visit with a null version is rebuilt in full. Its own properties are added, then the
        // type and parent are set again, so the new family wins. Any other visit gets only a property update.
        if (visit.getVersion().isNull()) {
            properties.putAll(visit.getProperties());
            setType(properties, ResourceFamilyMemberType.Child);
            setParent(properties, parentId);

            RotaVisit ny = RotaVisitFactory.createRotaVisit(visit, visit.getRoute(), visit.when(), properties);

            return ResourceUpdate.getResourceUpdate(ny, modifier.apply(visit));
        } else {
            return ResourceUpdate.getResourcePropertyUpdate(visit.getId(), properties, modifier.apply(visit));
        }
    }

    /**
     * A parent's agreements are those of its children, skipping children whose agreement id is
     * missing or does not resolve, with one entry per child. A lone visit gives zero or one
     * agreement.
     */
    public List<ServiceAgreement> getServiceAgreements(RotaVisit v, ResourceProvider<ServiceAgreement> serviceAgreementService) {
        if (isParent(v)) {
            return getChildren(v).stream()
                    .map(RotaVisit::getServiceAgreementId)
                    .filter(Objects::nonNull)
                    .map(serviceAgreementService::getResource)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return Optional.ofNullable(v.getServiceAgreementId())
                    .map(serviceAgreementService::getResource)
                    .map(List::of)
                    .orElse(List.of());
        }
    }

    /**
     * Unions the group ids of every agreement from getServiceAgreements, so a parent covers all
     * its children's agreements.
     */
    public Set<String> getResourceGroups(RotaVisit visit, ResourceProvider<ServiceAgreement> serviceAgreementService) {
        List<ServiceAgreement> serviceAgreements = getServiceAgreements(visit, serviceAgreementService);

        Set<String> resourceGroup = serviceAgreements.stream()
                .map(ResourceGroupUtil::getGroupIds)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toSet());

        return resourceGroup;
    }

    @Override
    public List<Locked> getLocks(RotaVisit v) {
        // Each member that streamChildOrAllFamilyMembers yields contributes its lock by the
        // RotaVisitUtil.getLock rules.
        return streamChildOrAllFamilyMembers(v)
                .map(RotaVisitUtil::getLock)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean isLocked(RotaVisit v) {
        return testAny(v, RotaVisitUtil::isLocked);
    }
}
