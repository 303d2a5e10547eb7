package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementDays;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Component;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;

/**
 * Extends ServiceAgreementToolbar and is used in the gui to create a new tab.
 *
 */
class SympaServiceAgreementToolbar extends ServiceAgreementToolbar {
	
	private SympaServiceAgreementPopup popup;

	/**
	 * Constructor for SympaServiceAgreementToolbar
	 * @param table
	 * @param tableModel
	 * @param serviceManager
	 */
	public SympaServiceAgreementToolbar(ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel, ServiceManager serviceManager) {
		super(table,(ResourceTableModel) tableModel,serviceManager);
		this.popup = new SympaServiceAgreementPopup(table,serviceManager);
		// The from-date selector starts disabled. It sits in the component list right after the
		// activate box built for it.
		dateSelectorFrom.setEnabled(false);
		this.setComponentList(List.of(createbutton,filterLabel,filterText,getActivateBox(GuiConstants.after(), dateSelectorFrom),
				dateSelectorFrom, getActivateBox(GuiConstants.before(),dateSelectorTo),dateSelectorTo));
	}
	
	/**
	 *Overrides method from the superclass
	 */
	@Override
	protected JMenu getPopupMenu(ServiceAgreement sa) {
		return popup.getPopupMenu(sa,getSelectedResources());
	}

	/**
	 * Overrides method from the superclass ServiceAgreementToolbar   
	 * Gets a list of all visits involved in the Service agreements and accepts the agreement if it has no visits
	 * or any visit matches the filter.
	 */
	@Override
	protected boolean dateFilterAccept(ServiceAgreement sa) {
		// Collections.emptyList() is the fallback value here. Whenever the lookup yields no
		// visits, the agreement passes the filter.
		List<RotaVisit> visits = WebClient.requestSwingAsync(
				() ->serviceManager.getRota().getResourcesBySource(ServiceAgreement.class, sa.getId()), Collections.emptyList());
		
		return visits.isEmpty() || visits.stream().anyMatch(v->{
			LocalDate from = v.getAnchorDate();
			// The span covers getDays days counting the anchor date. Anchor 1 March with 3 days
			// gives 1 to 3 March; with 0 days, to falls the day before from.
			LocalDate to = from.plusDays(ServiceAgreementDays.getDays(sa)-1);
			return dateFilterAccept(from,to);
		});
	}

	/**
     * sets enabled for all but the date fields
     */
	public void refreshStateChanged(boolean isRunning) { 
        // While running, every toolbar component except the two date selectors is disabled. The
        // date selectors keep whatever state they had.
        for (Component c : this.getComponents()) {// all but the date fields
            if (c != dateSelectorFrom && c!=dateSelectorTo) {
            	 c.setEnabled(!isRunning);
            }
        }
    }
}
