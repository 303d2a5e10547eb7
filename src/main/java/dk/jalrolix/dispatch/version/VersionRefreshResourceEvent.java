/*
 * Event argument wrapping a VersionResource, whose getUpdated returns the carried resource as T
 * without its version.
 */
package dk.jalrolix.dispatch.version;

import dk.au.perpos.core.events.ValueEventArgs;

public class VersionRefreshResourceEvent<T> extends ValueEventArgs<VersionResource<? extends T>> {

  public VersionRefreshResourceEvent(VersionResource<? extends T> value) {
    super(value);
  }
  
  public T getUpdated() {
    return this.getValue().getResource();
  }
  
}
