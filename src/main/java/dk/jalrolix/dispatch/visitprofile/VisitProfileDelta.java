/*
 * Represents one signed change to a visit count for a date, part of day, employee and set of
 * resource groups. Static helpers build a delta id from a resource's type and version id, read the
 * type prefix back, tell which prefixes call for recalculating the whole profile, and drop pairs
 * of deltas that cancel each other out.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class VisitProfileDelta {

  private final Set<String> resourceGroup;

  private final LocalDate date;

  private final PartOfDay partOfDay;

  private final String employeeId;

  private final int delta;

  /**
   * The id is a type prefix, "#", and the version id; checks run in order, so a resource matching
   * several types takes the first prefix, and an unlisted type gets no prefix.
   */
  public static String getDeltaId(AbstractResource r) {
    String pre;
    if (r instanceof ServiceVisit) {
      pre = "v";
    } else if (r instanceof RotaVisit) {
      pre = "rv";
    } else if (r instanceof ServiceAgreement) {
      pre = "sa";
    } else if (r instanceof DayRouteHeader) {
      pre = "dr";
    } else if (r instanceof Route) {
      pre = "r";
    } else {
      pre = "";
    }
    return pre + "#" + r.getVersion().getId();
  }

  public static String getDeltaType(String deltaId) {
    // Returns the text before the first "#", or the whole id when it has no "#".
    return deltaId.split("#")[0];
  }

  public static boolean recalculateProfile(String deltaId) {
    // Only ids built from a DayRouteHeader or a Route qualify.
    return Set.of("dr", "r").contains(getDeltaType(deltaId));
  }

  public static Collection<VisitProfileDelta> removeCancelled(Collection<VisitProfileDelta> all) {
    List<VisitProfileDelta> l = new LinkedList<>(all);
    List<VisitProfileDelta> filtered = new LinkedList<>();
    // Each delta is dropped with at most one later delta that cancels it, and unmatched deltas
    // keep their order; +1, +1, -1 with the same keys leaves a single +1.
    while (!l.isEmpty()) {
      VisitProfileDelta d = l.remove(0);
      l.stream().filter(d::cancels).findFirst().ifPresentOrElse(
          l::remove,
          () -> filtered.add(d));
    }
    return filtered;
  }

  public VisitProfileDelta(Set<String> resourceGroup, LocalDate date, PartOfDay partOfDay, String employeeId, int delta) {
    this.resourceGroup = resourceGroup;
    this.date = date;
    this.partOfDay = partOfDay;
    this.employeeId = employeeId;
    this.delta = delta;
  }

  public Set<String> getResourceGroup() {
    return resourceGroup;
  }

  public LocalDate getDate() {
    return date;
  }

  public PartOfDay getPartOfDay() {
    return partOfDay;
  }

  public String getEmployeeId() {
    return employeeId;
  }

  public int getDelta() {
    return delta;
  }

  /**
   * Same keys and opposite sign, so a delta of 0 cancels another 0 with equal keys.
   */
  public boolean cancels(VisitProfileDelta other) {
    return other != null
        && Objects.equals(date, other.date)
        && Objects.equals(employeeId, other.employeeId)
        && Objects.equals(partOfDay, other.partOfDay)
        && Objects.equals(resourceGroup, other.resourceGroup)
        && Objects.equals(delta, -other.delta);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal deltas hash alike in sets and
    // maps.
    return Objects.hash(date, employeeId, partOfDay, resourceGroup, delta);
  }

  @Override
  public boolean equals(Object obj) {
    VisitProfileDelta other = (VisitProfileDelta) obj;
    return other != null
        && Objects.equals(date, other.date)
        && Objects.equals(employeeId, other.employeeId)
        && Objects.equals(partOfDay, other.partOfDay)
        && Objects.equals(resourceGroup, other.resourceGroup)
        && Objects.equals(delta, other.delta);
  }
}
