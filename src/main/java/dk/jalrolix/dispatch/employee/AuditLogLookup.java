package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Audit record for a single lookup. It holds the resource found, and the access type is always
 * Lookup.
 */
public class AuditLogLookup extends AuditLog {
  
  private final AbstractResource resource;
  
  /**
   * Creates a new audit log for resource lookup.
   * @param employee The employee looking up the resource.
   * @param resourceType The resource type.
   * @param resource The resource looked up.
   */
  public AuditLogLookup(Employee employee, Class<? extends AbstractResource> resourceType, 
      AbstractResource resource) {
    super(employee, AccessType.Lookup, resourceType);
    this.resource = resource;
  }

  /**
   * Return the resource looked up.
   * @return Resource looked up.
   */
  public AbstractResource getResource() {
    return resource;
  }
  
}
