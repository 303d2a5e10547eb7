package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Set;

/**
 * Audit record for listing one resource type filtered by group. The filter set is stored as
 * passed, not copied.
 */
public class AuditLogList extends AuditLog {
  
  private final Set<String> groupFilter;
  
  /**
   * Create a new audit log for listing resource by group.
   * @param employee The employee requesting resources.
   * @param resourceType The resource type listed.
   * @param groupFilter The resource group filter.
   */
  public AuditLogList(Employee employee, Class<? extends AbstractResource> resourceType, 
      Set<String> groupFilter) {
    // The access type is always List for this record.
    super(employee, AccessType.List, resourceType);
    this.groupFilter = groupFilter;
  }
  
  /**
   * Return the group filter requested.
   * @return Group filter requested.
   */
  public Set<String> getGroupFilter() {
    return groupFilter;
  }
}
