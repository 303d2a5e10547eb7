/*
 * Event argument for a versioned resource update that carries the new VersionResource, an optional
 * previous resource (null from the one-argument constructor), and a map of changed properties that
 * callers fill in after construction.
 */
package dk.jalrolix.dispatch.version;

import dk.au.perpos.core.events.ValueEventArgs;

import java.util.Map;
import java.util.TreeMap;

public class VersionUpdateEvent<T> extends ValueEventArgs<VersionResource<? extends T>> {

  private T previousVersion;
  
  /**
   * TreeMap keeps the updates sorted by key, and a repeated key keeps only the last value put.
   */
  private Map<String, String> propertyUpdates = new TreeMap<>();

  public VersionUpdateEvent(VersionResource<? extends T> value) {
    this(value, null);
  }

  public VersionUpdateEvent(VersionResource<? extends T> resource, T previousVersion) {
    super(resource);
    this.previousVersion = previousVersion;
  }
  
  public T getUpdated() {
    return this.getValue().getResource();
  }
  
  public T getPreviousVersion() {
    return previousVersion;
  }
  
  public void addPropertyUpdate(String key, String value) {
    propertyUpdates.put(key, value);
  }
  
  public void addPropertyUpdate(Map<String, String> propertyUpdate) {
    propertyUpdates.putAll(propertyUpdate);
  }
  
  /**
   * Returns the event's own map, so changes made through it are seen by every later reader of this
   * event.
   */
  public Map<String, String> getPropertyUpdates() {
    return propertyUpdates;
  }
  
}
