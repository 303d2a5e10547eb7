/*
 * Contract for statistics that render a text report and log it.
 */
package dk.jalrolix.dispatch.smartboard.webclient.generic;

import dk.jalrolix.dispatch.gui.utils.ClientLogService;

public interface StatisticsReport {

    String getReport();

    String write(ClientLogService clientLog);

}
