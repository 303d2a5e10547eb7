/*
 * Action that shows the history panel for a day route header.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.history.DayRouteHeaderHistoryPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class ShowDayRouteHeaderHistoryAction extends AbstractAction<DayRouteHeader> {
    public static final String ID = "showDayRouteHeaderHistoryAction";

    public ShowDayRouteHeaderHistoryAction(ServiceManager sm) {
        super(ID, sm);
    }

    /**
     * Delegates entirely to DayRouteHeaderHistoryPanel.showPanel with the service manager;
     * component and day are ignored.
     */
    @Override
    public void performAction(DayRouteHeader resource, JComponent component, LocalDate day) {
        DayRouteHeaderHistoryPanel.showPanel(sm, resource);
    }

}
