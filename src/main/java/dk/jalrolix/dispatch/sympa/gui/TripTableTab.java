/*
 * Builds a smartboard tab that shows service agreements in a table with a toolbar above it.
 * getComponent registers the route summary attributes first. It then creates a
 * ServiceAgreementTableModel, a ResourceTable on that model and a TripTabToolbar over both.
 * getResourceTab lays them out and makes the toolbar listen to the model.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.SmartboardService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Class to create a tab to the smartboard, that contains a table of service agreements with its toolbar.
 *
 */
public class TripTableTab implements SmartboardService.SmartboardComponentProvider {

	/**
	 * Class that extends SympaServiceAgreementToolbar, to create a menu.
	 *
	 */
	private class TripTabToolbar extends SympaServiceAgreementToolbar{

		/**
		 * Constructor used by TripTabToolbar
		 * @param table
		 * @param tableModel
		 * @param serviceManager
		 */
		public TripTabToolbar (ResourceTable<ServiceAgreement> table,
				ServiceAgreementTableModel tableModel,
				ServiceManager serviceManager) {
			super(table, tableModel, serviceManager);
			// Appends the include, report and export controls to the list the superclass
			// constructor already set, so they come after the create, filter and date controls.
			this.addToComponentList(List.of(include,reportLable,reportCombo,reportButton,exportButton));
		}

	}

	@Override
	public Component getComponent(ServiceManager serviceManager) {
		// Runs before the model and table are created.
		RouteSummaryTab.registerAttributes(serviceManager);
		ServiceAgreementTableModel model = new ServiceAgreementTableModel(serviceManager);
		ResourceTable<ServiceAgreement> table = new ResourceTable<>(model);
		// Each call creates a fresh model, table and toolbar, so two tabs built by this provider
		// share none of them.
		ServiceAgreementToolbar toolbar = new TripTabToolbar(table,model,serviceManager);

		return getResourceTab(model, table, toolbar);
	}

	private JComponent getResourceTab(ResourceTableModel<?> model, JTable table,
			ResourceTableToolbar<?> toolbar) {
		JPanel panel = new JPanel(new BorderLayout());
			panel.add(toolbar, BorderLayout.NORTH);
			// The toolbar sits at the top, and the table fills the rest inside a scroll pane that
			// shows either scrollbar only when needed.
			panel.add(new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		// The toolbar is registered as the model's table listener only after both are placed in
		// the panel.
		model.setResourceTableListener(toolbar);
		return panel;
	}
}
