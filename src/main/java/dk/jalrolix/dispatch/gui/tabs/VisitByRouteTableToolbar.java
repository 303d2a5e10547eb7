/*
 * Lists visits for the single source id "unplanned", starting at the chosen date. Each date change
 * resets the model's source to that id over a window of 365 days from the date. A control-click on
 * a visit opens its history panel, and a plain click opens its visit dialog with Calendar origin.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.history.VisitHistoryPanel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

public class VisitByRouteTableToolbar extends ResourceByDateTableToolbar<ServiceVisit> {

    private VisitBySourceTableModel<Route> myModel;

    public VisitByRouteTableToolbar(ResourceTable<ServiceVisit> table,
                                      VisitBySourceTableModel<Route> visitTableModel,
                                      ServiceManager serviceManager) {
            super(table, visitTableModel, serviceManager);
            myModel = visitTableModel;
            // Unlike its sibling toolbars, this one puts filterText in the list without
            // filterLabel.
            setComponentList(List.of(
                    dateSelectorLabel,
                    dateSelector,
                    filterText,
                    reportLable,
                    reportCombo,
                    reportButton,
                    exportButton));
        }

        @Override
        protected void dateChanged(LocalDate d) {
            // A date D gives the window from D to D plus 365 days, so a date of 1 March reaches to
            // 1 March of the next year, or 29 February when that year is a leap year.
            myModel.setSourceIds(Set.of("unplanned"), d, d.plusDays(365));
        }

    @Override
    protected void resourceClicked(ServiceVisit r, MouseEvent e) {
        // The control key selects the history panel, and any other click opens the normal visit
        // dialog.
        if (e.isControlDown()) {
            VisitHistoryPanel.showPanel(serviceManager, r);
        } else {
            ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(table, serviceManager, r, ServiceVisit.Origin.Calendar);
        }
    }


}
