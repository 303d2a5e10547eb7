/*
 * Declares a single operation, startRefreshMonitor, for implementations that start refresh
 * monitoring.
 */
package dk.jalrolix.dispatch.resource;

public interface ResourceAttributeRefreshMonitor {

  public void startRefreshMonitor();

}
