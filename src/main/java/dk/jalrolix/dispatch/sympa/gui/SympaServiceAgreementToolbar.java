/*
 * Toolbar for the service agreement table with a reduced set of controls, its own popup menu, its
 * own dialog factory and a date filter based on rota visits. Creating an agreement opens the
 * Sympa-specific dialog, while delete, select and click go back to the toolbar's inherited
 * handlers. The date filter accepts an agreement when it has no rota visits, or when any visit's
 * service window passes the toolbar's from/to check.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementDays;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JRootPane;

class SympaServiceAgreementToolbar extends ServiceAgreementToolbar {

    private SympaServiceAgreementPopup popup;

    public SympaServiceAgreementToolbar(ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel, ServiceManager serviceManager) {
        super(table, tableModel, serviceManager);

        popup = new SympaServiceAgreementPopup(table, serviceManager);

        dateSelectorFrom.setEnabled(false);

        // Sets which controls the toolbar shows and their order: create button, filter label and
        // text, then each date selector preceded by its activation box.
        setComponentList(List.of(createbutton, filterLabel, filterText, getActivateBox(GuiConstants.after(), dateSelectorFrom), dateSelectorFrom, getActivateBox(GuiConstants.before(), dateSelectorTo), dateSelectorTo));

        setFactory(new DialogFactory<ServiceAgreement>() {
            @Override
            public void resourceDeleted(ServiceAgreement sa) {
                SympaServiceAgreementToolbar.this.resourceDeleted(sa);
            }

            // Opens the dialog on the toolbar's own root pane with the given customer and a null
            // last argument; the jRootPane and onConfirmAction parameters go unused.
            public void resourceCreated(JRootPane jRootPane, ServiceManager serviceManager, Customer customer, Object onConfirmAction) {
                new SympaServiceAgreementDialog(getRootPane(), serviceManager, customer, null);
            }

            @Override
            public void resourceSelected(ServiceAgreement sa, MouseEvent e) {
                SympaServiceAgreementToolbar.this.resourceSelected(sa, e);
            }

            @Override
            public void resourceClicked(ServiceAgreement sa, MouseEvent e) {
                SympaServiceAgreementToolbar.this.resourceClicked(sa, e);
            }
        });
    }

    @Override
    protected JMenu getPopupMenu(ServiceAgreement sa) {
        return popup.getPopupMenu(sa, getSelectedResources());
    }

    /**
     * Filter overridden to consider the service date range of each rota schedule
     */
    @Override
    protected boolean dateFilterAccept(ServiceAgreement sa) {
        // Loads the agreement's rota visits through WebClient.requestSwingAsync, with an empty
        // list as the fallback value; this runs once for each agreement the filter tests.
        List<RotaVisit> visits = WebClient.requestSwingAsync(() -> serviceManager.getRota().getResourcesBySource(ServiceAgreement.class, sa.getId()), Collections.emptyList());
        // Agreements without visits always pass; otherwise one visit whose window is accepted is
        // enough.
        return visits.isEmpty() || visits.stream().anyMatch(v -> {
            LocalDate from = v.getAnchorDate();
            // The window runs from the anchor date over the agreement's day count, inclusive: an
            // anchor of the 1st with 7 days gives the 1st to the 7th.
            LocalDate to = from.plusDays(ServiceAgreementDays.getDays(sa) - 1);
            return dateFilterAccept(from, to);
        });
    }

    /**
     * The isRunning state listener, disables all components while running,
     * except the date selectors.
     */
    public void refreshStateChanged(boolean isRunning) {
        // Every other component is re-enabled when isRunning turns false, which returns the
        // toolbar to a usable state after a run.
        for (Component c : getComponents()) {
            if (c == dateSelectorFrom || c == dateSelectorTo) {
                // Date selectors keep their state
            } else {
                c.setEnabled(!isRunning);
            }
        }
    }

}
