/*
 * Supplies ResourceCommandUtil with the settings for the distributePlanning command: no default
 * delay or lookback, four concurrent commands by default, and asynchronous execution.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;

public class DistributePlanningCommandUtil extends ResourceCommandUtil<Command> {

  /**
   * The same identifier is passed to the superclass constructor.
   */
  public static final String COMMAND_ID = "distributePlanning";

  public DistributePlanningCommandUtil() {
    super(COMMAND_ID);
  }

  @Override
  protected int getDefaultCommandDelay() {
    return 0;
  }

  @Override
  protected int getDefaultCommandLookback() {
    return 0;
  }

  @Override
  protected int getDefaultConcurrentCommands() {
    return 4;
  }

  @Override
  public boolean executedAsync() {
    return true;
  }
}
