package dk.jalrolix.dispatch.employee;

import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Audit record for resources reached through a source. The source's resource type and ID are kept
 * alongside the requested resource type.
 */
public class AuditLogBySource extends AuditLog {
  private final Class<? extends AbstractResource> sourceType;
  private final String sourceId;
  
  
  public AuditLogBySource(Employee employee, Class<? extends AbstractResource> resourceType, 
      Class<? extends AbstractResource> sourceType, String sourceId) {
    // The access type is always BySource for this record.
    super(employee, AccessType.BySource, resourceType);
    this.sourceType = sourceType;
    this.sourceId = sourceId;
  }
  
  /**
   * Return the resource type of the source.
   * @return Source type.
   */
  public Class<? extends AbstractResource> getSourceType() {
    return sourceType;
  }
  
  /**
   * Return the requested source ID.
   * @return Source ID.
   */
  public String getSourceId() {
    return sourceId;
  }
  
}
