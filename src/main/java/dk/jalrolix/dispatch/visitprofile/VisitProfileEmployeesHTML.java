/*
 * Renders one visit-profile table cell that lists the employees who visited a customer. It starts
 * with a header giving the employee count and the visit count. One line per employee follows,
 * joined with "<p>". Names come from the employee service and abbreviations from a property on the
 * employee's roles. The table view controls both the sort order and whether zero-count employees
 * are shown.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

public class VisitProfileEmployeesHTML extends VisitProfileHTML {


  private final EmployeeService employeeService;
  private final RoleService roleService;

  public VisitProfileEmployeesHTML(
          ResourceGroupService resourceGroupService,
          final EmployeeService employeeService,
          final RoleService roleService,
          PropertyService propertyService,
          AttributeTranslater translater) {
    super(resourceGroupService, propertyService, translater, true);
    this.employeeService = employeeService;
    this.roleService = roleService;
  }

  @Override
  protected String getCellContent(VisitProfile profile) {
    // Maps employee id to its number of visits in the profile.
    final Map<String, Integer> groupingCount = profile.getCountByGroupingId();
    final Set<String> groupingIds = profile.getCountByGroupingId().keySet();
    final Map<String, String> groupingNames = getGroupingNames(groupingIds);
    // An empty profile gives maxcount 0, so no entry can earn the star.
    final OptionalInt maxcalc = groupingCount.values().stream().mapToInt(v -> v).max();
    final int maxcount = maxcalc.isPresent() ? maxcalc.getAsInt() : 0;

    // SORT_BY_VISITS sorts by count, highest first (b before a). Every other view sorts by name,
    // treating unknown names as "".
    final String s = groupingIds.stream()
            .sorted((a, b) -> tableView != View.SORT_BY_VISITS ?
                    groupingNames.getOrDefault(a, "").compareTo(groupingNames.getOrDefault(b, ""))
                    :
                    groupingCount.getOrDefault(b, 0).compareTo(groupingCount.getOrDefault(a, 0)))
            .filter(id -> this.tableView == View.ALIGN_GROUPING || groupingCount.getOrDefault(id, 0) > 0)
            .map(id -> {
              final int n = groupingCount.getOrDefault(id, 0);
              if (n > 0) {
                // "Ukendt" is used for ids whose employee lookup failed, since getGroupingNames
                // leaves those out.
                final String name = groupingNames.getOrDefault(id, "Ukendt");
                final String abbr = getGroupingAbbreviation(id);
                // Example: counts {e1:5, e2:3} give max 5, so e1 is rendered as "Name: 5 &#9733;".
                // Several employees tied at the max each get the star, and SORT_BY_VISITS shows no
                // star.
                return name + abbr + ": " + n + ((n == maxcount && tableView != View.SORT_BY_VISITS) ? " &#9733;" : "");
              } else {
                return "-";
              }
            })
            .collect(Collectors.joining("<p>"));


    // Counts only employees with at least one visit, so in ALIGN_GROUPING the header can be
    // smaller than the number of rows.
    final long groupingCountTotal = groupingIds.stream()
            .filter(id -> groupingCount.getOrDefault(id, 0) > 0)
            .count();
    final String visitCount = "<b><u>"+groupingCountTotal+" medarb: " + profile.getCount() + " besøg</u></b><p>";
    return visitCount + s;
  }

  /**
   * May be overwritten to get the names in another way.
   * @param groupingIds
   * @return A map with the name of each groupingId
   */
  protected Map<String, String> getGroupingNames(final Set<String> groupingIds) {
    // Ids whose employee lookup returns null are dropped from the map.
    return groupingIds.stream()
            .map(employeeService::getResource)
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(
                    AbstractResource::getId,
                    EmployeeFactory::getNameWithLogin));
  }

  protected String getGroupingAbbreviation(String groupingId) {
    // Without a role service no abbreviation is shown.
    if (roleService == null) {
      return "";
    }
    Employee emp = employeeService.getResource(groupingId);
    if (emp==null) {
      return "";
    }
    // Collects the "visitprofileAbbrevation" property from each of the employee's roles, skipping
    // unknown roles and roles without it. For example, two roles with "A" and "B" give " (A,B)".
    String abbr = RoleUtil.getRoles(emp).stream()
            .map(roleRef -> roleService.getResource(roleRef.getReferenceId()))
            .filter(Objects::nonNull)
            .map(rs -> rs.getProperty("visitprofileAbbrevation"))
            .filter(Objects::nonNull)
            .collect(Collectors.joining(","));
    return abbr.isEmpty() ? "" : " ("+abbr+")";
  }
}
