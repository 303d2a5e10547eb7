/*
 * Immutable pairing of a Version with the resource it versions, used as the payload of the version
 * events and extended by VersionResourceUpdate to also keep the prior state.
 */
package dk.jalrolix.dispatch.version;

public class VersionResource<T> {
  
  private Version version;
  
  private T resource;

  public VersionResource(Version version, T resource) {
    super();
    this.version = version;
    this.resource = resource;
  }

  public Version getVersion() {
    return version;
  }

  public T getResource() {
    return resource;
  }
  
  @Override
  public String toString() {
    // Both fields must be non-null here, since getClass and getIdAsString are called on them
    // directly; output is the class name, the version id in parentheses, a comma, then the
    // resource text.
    StringBuffer sb = new StringBuffer();
    sb.append(resource.getClass().getName()).append("(")
      .append(version.getIdAsString()).append("),")
      .append(resource.toString());
    return sb.toString();
  }
}
