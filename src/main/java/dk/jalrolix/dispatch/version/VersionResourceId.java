/*
 * Record naming one version of a resource by its Version, id and resource groups; fromResource
 * fills the groups from the resource's "rgroup" property.
 */
package dk.jalrolix.dispatch.version;

import java.util.Date;

public record VersionResourceId(Version version, String resourceId, String resourceGroups) {
  
  public static VersionResourceId fromResource(AbstractResource resource) {
    return new VersionResourceId(resource.getVersion(), resource.getId(), resource.getProperty("rgroup"));
  }

  public Date getModified() {
    return version.getModified();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("(").append(version).append("),")
      .append(resourceId);
    // Groups are appended only when present, so a resource without the property prints as
    // "(version),id".
    if (resourceGroups != null) {
      sb.append(",").append(resourceGroups);
    }
    return sb.toString();
  }
}
