/*
 * Action that opens the history panel of the selected route, with no eligibility rule of its own
 * and no use of the component or day.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.RouteHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowRouteHistoryAction extends AbstractAction<Route> {

  public static final String ID = "showRouteHistoryAction";

  public ShowRouteHistoryAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(Route resource, JComponent component, LocalDate day) {
    RouteHistoryPanel.showPanel(sm, resource);
  }

}
