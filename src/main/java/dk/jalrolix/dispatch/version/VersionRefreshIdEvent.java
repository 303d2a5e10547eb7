/*
 * Event argument wrapping a VersionResourceId; getUpdatedId returns the resource id held in that
 * record.
 */
package dk.jalrolix.dispatch.version;

import dk.au.perpos.core.events.ValueEventArgs;

public class VersionRefreshIdEvent<T> extends ValueEventArgs<VersionResourceId> {

  public VersionRefreshIdEvent(VersionResourceId value) {
    super(value);
  }
  
  public String getUpdatedId() {
    return getValue().resourceId();
  }
  
}
