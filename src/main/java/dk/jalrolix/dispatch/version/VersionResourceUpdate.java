/*
 * VersionResource that also keeps the resource's previous state, so consumers of an update can
 * compare old and new.
 */
package dk.jalrolix.dispatch.version;

public class VersionResourceUpdate<T> extends VersionResource<T> {
  
  private T old;

  public VersionResourceUpdate(Version version, T resource, T oldVersion) {
    super(version, resource);
    this.old = oldVersion;
  }

  public T getOldVersion() {
    return old;
  }
  
}
