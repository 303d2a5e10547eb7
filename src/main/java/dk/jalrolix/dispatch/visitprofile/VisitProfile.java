/*
 * Holds visit counts nested by date, resource group, part of day and grouping id, and answers
 * counting questions through filtered views. The by* methods return new instances that share the
 * same backing map and differ only in date range, resource groups, part of day or grouping id; a
 * by* call that leaves a filter unchanged returns this. Most queries walk the map through
 * getVisitCountStream and the static getVisitsBy* helpers, applying the date range first and then
 * the other filters. The aggregation methods map past dates onto Monday-to-Sunday weeks that end
 * before today.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VisitProfile extends AbstractAbstractResource {

  public static final int LOOK_BACK_WEEKS = 4;

  // Dates can be in the past or future
  protected final Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> visitCount;

  /**
   * Inclusive date bounds; both must be non-null before any query runs, as they are compared with
   * isAfter and isBefore directly.
   */
  private final LocalDate from;
  private final LocalDate to;

  // Current filter
  private final PartOfDay partOfDay;
  /**
   * An empty set means every resource group; a non-empty set keeps only the listed groups.
   */
  private final Set<String> resourceGroups;
  // The innermost key counted (employee, or service agreement for packages); null means all
  private final String groupingId;

  /**
   * Starts with an empty mutable map and no filters, so every query returns empty results or zero
   * until visitCount is filled.
   */
  public VisitProfile(String id,
      LocalDate from, LocalDate to,
      Map<String, String> properties,
      Version version) {
    super(id, properties, version);
    this.visitCount = new HashMap<>();
    this.from = from;
    this.to = to;
    this.partOfDay = null;
    this.resourceGroups = Set.of();
    this.groupingId = null;
  }

  public VisitProfile(String id,
      Map<String, String> properties,
      Version version,
      Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> visitCount,
      LocalDate from, LocalDate to,
      Set<String> resourceGroups, 
      PartOfDay partOfDay) {
    this(id, properties, version, visitCount, from, to, resourceGroups, partOfDay, null);
  }

  /**
   * Keeps the map reference as given, so all views made by the by* methods read one backing map
   * and see later changes to it.
   */
  private VisitProfile(String id,
      Map<String, String> properties,
      Version version,
      Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> visitCount,
      LocalDate from, LocalDate to,
      Set<String> resourceGroups,
      PartOfDay partOfDay,
      String groupingId) {
    super(id, properties, version);
    this.visitCount = visitCount;
    this.from = from;
    this.to = to;
    this.resourceGroups = resourceGroups;
    this.partOfDay = partOfDay;
    this.groupingId = groupingId;
  }

  public VisitProfile(VisitProfile profile) {
    // Backs the copy with the source's filtered snapshot (range, groups, part of day and grouping
    // already applied), under the null version with no filters; groupingId becomes null through
    // the public constructor.
    this(profile.getId(), profile.getProperties(), Version.getNullVersion(), profile.getVisitCount(), profile.getFrom(),
        profile.getTo(), Set.of(), null);
  }

  public VisitProfile(VisitProfile profile, LocalDate from, LocalDate to) {
    // The new range applies on top of the source's snapshot, so dates outside the source's own
    // range stay absent even when from and to reach wider.
    this(profile.getId(), profile.getProperties(), Version.getNullVersion(), profile.getVisitCount(), from, to, Set.of(), null);
  }
  
  /**
   * Builds a new nested map limited to the range and filters; the innermost employee maps are
   * shared with the backing map unless a grouping filter is set. A date whose groups are all filtered out still appears with an
   * empty map.
   */
  public Map<LocalDate, Map<String, Map<PartOfDay, Map<String, Integer>>>> getVisitCount() {
    return visitCount
      .entrySet()
      .stream()
      .filter(e -> !from.isAfter(e.getKey()) && !to.isBefore(e.getKey()))
      .collect(Collectors.toMap(
        e -> e.getKey(),
        e -> e.getValue().entrySet().stream()
          .filter(e1 -> resourceGroups.isEmpty() || resourceGroups.contains(e1.getKey()))
          .collect(Collectors.toMap(
            e1 -> e1.getKey(),
            e1 -> e1.getValue().entrySet().stream()
              .filter(e2 -> partOfDay == null || partOfDay.equals(e2.getKey()))
              .collect(Collectors.toMap(
                e2 -> e2.getKey(),
                e2 -> filterByGroupingId(e2.getValue()))
              )
          ))
      ));
  }

  private Map<String, Integer> filterByGroupingId(Map<String, Integer> counts) {
    // Without a grouping id, the innermost map is returned itself rather than copied; with one, a
    // new map holds at most that single entry.
    if (groupingId == null) {
      return counts;
    }
    return counts.entrySet().stream()
        .filter(e -> groupingId.equals(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public LocalDate getFrom() {
    return from;
  }

  public LocalDate getTo() {
    return to;
  }

  public boolean includes(LocalDate d) {
    return !d.isBefore(getFrom()) && !d.isAfter(getTo());
  }

  protected LocalDate getAggregationDate(LocalDate date) {
    // Example: with today a Wednesday, last week's Thursday maps to last week's Monday, while
    // today and later dates are returned unchanged.
    return date.isBefore(getAggregatedUntil()) ? date.with(DayOfWeek.MONDAY) : date;
  }

  protected LocalDate getAggregationIntervalEnd(LocalDate date) {
    // Past dates close at the Sunday of their week, but never later than yesterday: with today a
    // Wednesday, this week's Monday ends on Tuesday, and last week's Thursday ends on last Sunday.
    if (date.isBefore(getAggregatedUntil())) {
      LocalDate sunday = date.with(DayOfWeek.SUNDAY);
      return sunday.isBefore(getAggregatedUntil()) ? sunday : getAggregatedUntil().minusDays(1);
    }
    return date;
  }

  protected LocalDate getAggregatedUntil() {
    // Read on every call, so the boundary moves with the clock and is not fixed when the profile
    // is built.
    return LocalDate.now();
  }

  public VisitProfile getPastProfile() {
    // Ends yesterday; the start stays at this profile's own from, since a null bound is ignored by
    // max.
    return byDate(null, LocalDate.now().minusDays(1));
  }

  public VisitProfile getFutureProfile() {
    // Starts today; the end stays at this profile's own to.
    return byDate(LocalDate.now(), null);
  }

  public VisitProfile byDate(LocalDate from, LocalDate to) {
    // Narrows and never widens: the result is the overlap of the requested range with the current
    // one, and a null argument keeps the current bound.
    return new VisitProfile(
        this.id, this.properties, this.version, this.visitCount,
        max(from, this.from), min(to, this.to),
        this.resourceGroups,
        this.partOfDay, this.groupingId);
  }

  public static LocalDate max(LocalDate d1, LocalDate d2) {
    // A null argument counts as an absent bound: max(null, d) is d, and when both are null the
    // result is null.
    return d1 != null && (d2 == null || d1.isAfter(d2)) ? d1 : d2;
  }

  public static LocalDate min(LocalDate d1, LocalDate d2) {
    // Mirror of max; with equal dates the second argument is returned, which is the same value.
    return d1 != null && (d2 == null || d1.isBefore(d2)) ? d1 : d2;
  }

  public VisitProfile byWeek(LocalDate week) {
    // Covers Monday to Sunday of the ISO week that contains the given date, still intersected with
    // the current range.
    return byDate(week.with(DayOfWeek.MONDAY), week.with(DayOfWeek.SUNDAY));
  }

  public VisitProfile byResourceGroup(String resourceGroups) {
    // Null clears the group filter; any other value restricts to that single group.
    if (resourceGroups == null) {
      return byResourceGroup(Set.of());
    }
    return byResourceGroup(Set.of(resourceGroups));
  }

  public VisitProfile byResourceGroup(Set<String> resourceGroups) {
    // Set equality ignores the implementation, so any empty set equals Set.of() and gives back
    // this.
    if (resourceGroups.equals(this.resourceGroups)) {
      return this;
    }
    return new VisitProfile(
        this.id, this.properties, this.version, this.visitCount,
        this.from, this.to,
        resourceGroups,
        this.partOfDay, this.groupingId);
  }

  public VisitProfile byPartOfDay(PartOfDay partOfDay) {
    if (Objects.equals(partOfDay, this.partOfDay)) {
      return this;
    }
    return new VisitProfile(
        this.id, this.properties, this.version, this.visitCount,
        this.from, this.to,
        this.resourceGroups,
        partOfDay, this.groupingId);
  }

  /**
   * Null clears the grouping filter; otherwise only counts under this grouping id are seen.
   */
  public VisitProfile byGroupingId(String groupingId) {
    if (Objects.equals(groupingId, this.groupingId)) {
      return this;
    }
    return new VisitProfile(
        this.id, this.properties, this.version, this.visitCount,
        this.from, this.to,
        this.resourceGroups,
        this.partOfDay, groupingId);
  }

  public Set<String> getGroupingIds() {
    return getEmployees();
  }

  public Map<String, Integer> getCountByGroupingId() {
    return getVisitCountByEmployee();
  }

  public Set<LocalDate> getWeeks() {
    // Uses only the date range, so a week counts whenever a date key exists in it, even if the
    // other filters leave it with no counts.
    return visitCount.keySet().stream()
        .filter(e -> !from.isAfter(e) && !to.isBefore(e))
        .map(d -> d.with(DayOfWeek.MONDAY))
        .distinct()
        .collect(Collectors.toSet());
  }

  public Set<String> getEmployees() {
    // Collects innermost keys under all four filters; an employee whose key is present with a
    // count of zero is still included.
    return getVisitCountStream()
        .map(m -> getVisitsByResourceGroup(m, resourceGroups)).flatMap(Function.identity())
        .map(m -> getVisitsByPartOfDay(m, partOfDay)).flatMap(Function.identity())
        .map(m -> m.keySet()).flatMap(Collection::stream)
        .filter(g -> groupingId == null || groupingId.equals(g))
        .collect(Collectors.toSet());
  }

  public Set<PartOfDay> getPartsOfDay() {
    // Does not apply the part-of-day filter itself, so it lists every part present under the
    // selected groups; with a grouping id, only parts whose map holds that id.
    return getVisitCountStream()
        .map(m -> getVisitsByResourceGroup(m, resourceGroups)).flatMap(Function.identity())
        .map(m -> m.entrySet()).flatMap(Collection::stream)
        .filter(e -> groupingId == null || e.getValue().containsKey(groupingId))
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
  }

  public Set<String> getResourceGroups() {
    return getResourceGroups(null);
  }

  public Set<String> getResourceGroups(String employee) {
    // The employee check looks across all parts of day of a group, not only the filtered one, and
    // the grouping id filter is not applied here.
    return getVisitCountStream()
        .map(m -> m.entrySet()).flatMap(Collection::stream)
        .filter(s -> partOfDay == null || s.getValue().containsKey(partOfDay))
        .filter(s -> employee == null || s.getValue().values().stream().anyMatch(m -> m.containsKey(employee)))
        .map(Map.Entry::getKey)
        .filter(rg -> resourceGroups.isEmpty() || resourceGroups.contains(rg))
        .collect(Collectors.toSet());
  }

  // Counting routines

  private static Stream<Integer> getVisitsByEmployee(Map<String, Integer> visitCount, String employee) {
    // A given employee yields zero or one count; null yields every count in the map.
    return employee != null ? Optional.ofNullable(visitCount.get(employee)).stream() : visitCount.values().stream();
  }

  private static Stream<Map<String, Integer>> getVisitsByPartOfDay(Map<PartOfDay, Map<String, Integer>> visitCount,
      PartOfDay partOfDay) {
    // Same pattern one level up: a part of day picks at most one map, null picks them all.
    return partOfDay != null ? Optional.ofNullable(visitCount.get(partOfDay)).stream() : visitCount.values().stream();
  }

  private static Stream<Map<PartOfDay, Map<String, Integer>>> getVisitsByResourceGroup(
      Map<String, Map<PartOfDay, Map<String, Integer>>> visitCount,
      Set<String> resourceGroup) {
    // Listed groups missing from a date are skipped rather than failing.
    return resourceGroup.isEmpty() ? visitCount.values().stream()
        : resourceGroup.stream().map(visitCount::get).filter(Objects::nonNull);
  }

  private Stream<Map<String, Map<PartOfDay, Map<String, Integer>>>> getVisitCountStream() {
    // Both bounds inclusive: a date equal to from or to is kept.
    return visitCount.entrySet().stream()
        .filter(e -> !from.isAfter(e.getKey()) && !to.isBefore(e.getKey()))
        .map(Map.Entry::getValue);
  }

  public Map<String, Integer> getVisitCountByEmployee() {
    // Sums per grouping id over dates, groups and parts; two morning visits on one day and three
    // evening visits on another give that id a total of 5.
    return getVisitCountStream()
        .map(m -> getVisitsByResourceGroup(m, resourceGroups)).flatMap(s -> s)
        .map(m -> getVisitsByPartOfDay(m, partOfDay)).flatMap(s -> s)
        .map(m -> m.entrySet()).flatMap(Collection::stream)
        .filter(e -> groupingId == null || groupingId.equals(e.getKey()))
        .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.summingInt(Map.Entry::getValue)));
  }

  public Integer getVisitCount(String employee) {
    // A null employee falls back to groupingId, and a null groupingId then counts everyone; the
    // sum is 0 on empty input.
    return getVisitCountStream()
        .map(m -> getVisitsByResourceGroup(m, resourceGroups)).flatMap(s -> s)
        .map(m -> getVisitsByPartOfDay(m, partOfDay)).flatMap(s -> s)
        .map(m -> getVisitsByEmployee(m, employee != null ? employee : groupingId)).flatMap(s -> s)
        .filter(c -> employee == null || groupingId == null || groupingId.equals(employee))
        .collect(Collectors.summingInt(Integer::intValue));
  }

  /**
   * Total count within the filters, over all employees.
   */
  public Integer getCount() {
    return getVisitCount(null);
  }

  public int getDays() { 
    // Inclusive day count: Monday to Sunday is 6 + 1 = 7, and a range whose from is after to gives
    // 1.
    return (int)Math.max(ChronoUnit.DAYS.between(from, to), 0) + 1;
  }

  public boolean samePeriod(VisitProfile p) {
    return getFrom().equals(p.getFrom()) && getTo().equals(p.getTo());
  }

  public boolean sameProfile(VisitProfile p) {
    // Compares the filtered maps, so a date kept with an empty inner map makes the two profiles
    // differ.
    return getVisitCount().equals(p.getVisitCount());
  }
}
