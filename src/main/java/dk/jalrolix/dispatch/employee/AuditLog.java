package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Base for one audit record: which employee accessed which resource type, and how. Each subclass
 * fixes the access type and adds the details of that kind of access.
 */
public abstract class AuditLog {
  
  @SuppressWarnings("javadoc")
  public enum AccessType {
    BySource, Lookup, List
  };
  
  private final Employee employee;
  private final AccessType accessType;
  private final Class<? extends AbstractResource> resourceType;
  
  /**
   * Creates a new audit log.
   * @param employee The employee accessing resources.
   * @param accessType The access type.
   * @param resourceType The resource type.
   */
  protected AuditLog(Employee employee, AccessType accessType, Class<? extends AbstractResource> resourceType) {
    // The access type comes from the subclass constructor, so it always matches the subclass.
    this.accessType = accessType;
    this.employee = employee;
    this.resourceType = resourceType;
  }
  
  /**
   * Return the employee accessing resources.
   * @return Employee.
   */
  public Employee getEmployee() {
    return employee;
  }
  
  /**
   * Return the access type.
   * @return Access type.
   */
  public AccessType getAccessType() {
    return accessType;
  }
  
  /**
   * Return the resource type requested.
   * @return Resource type requested.
   */
  public Class<? extends AbstractResource> getResourceType() {
    return resourceType;
  }
}
