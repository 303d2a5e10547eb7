/*
 * A tabbed pane holding one visit-table tab per way of choosing visits: by route group, customer,
 * employee, route, service agreement, and resource group by route or by service agreement. Each
 * tab pairs a new table model with a ResourceTable and a matching toolbar. They are laid out in a
 * panel with the toolbar above a scrolling table. The constructor adds the tabs in a fixed order,
 * so tab positions follow the call order. The two resource-group tabs appear only when their model
 * allows a positive day period.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByCustomerTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByEmployeeTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteByResourceGroupTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySAByResourceGroupTableModel;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class VisitTableToolbar extends JTabbedPane {

	public VisitTableToolbar(ServiceManager serviceManager) {
		addVisitByGroupTab(serviceManager);
		addVisitByCustomerTab(serviceManager);
		addVisitByEmployeeTab(serviceManager);
		addVisitByRouteTab(serviceManager);
		addVisitByServiceAgreementTab(serviceManager);
		addVisitByRouteByRouteGroupTab(serviceManager);
		addVisitByServiceAgreementByRouteGroupTab(serviceManager);
	}

	private void addVisitByGroupTab(ServiceManager serviceManager) {
		// Uses the route model class; the route tab below builds its own separate instance of that
		// class.
		final VisitByRouteTableModel visitTableModel = new VisitByRouteTableModel(serviceManager);
		final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
		final VisitByGroupTableToolbar toolbar = new VisitByGroupTableToolbar(table, visitTableModel, serviceManager);
		JPanel panel = createPanel(table, toolbar);
		this.addTab(GuiConstants.routeGroup(), panel);
	}

	private void addVisitByCustomerTab(ServiceManager serviceManager) {
		final VisitByCustomerTableModel visitTableModel = new VisitByCustomerTableModel(serviceManager);
		final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
		final VisitByCustomerTableToolbar toolbar = new VisitByCustomerTableToolbar(table, visitTableModel, serviceManager);
		// Registers the toolbar as the model's resource table listener, so the model can notify
		// the toolbar.
		visitTableModel.setResourceTableListener(toolbar);
		JPanel panel = createPanel(table, toolbar);
		this.addTab(GuiConstants.customer(), panel);
	}

	private void addVisitByEmployeeTab(ServiceManager serviceManager) {
		final VisitByEmployeeTableModel visitTableModel = new VisitByEmployeeTableModel(serviceManager);
		final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
		// Declared through the generic base type, but the object is the employee-specific toolbar.
		final VisitBySourceTableToolbar<?> toolbar = new VisitByEmployeeTableToolbar(table, visitTableModel, serviceManager);
		visitTableModel.setResourceTableListener(toolbar);
		JPanel panel = createPanel(table, toolbar);
		this.addTab(GuiConstants.employee(), panel);
	}

	private void addVisitByRouteTab(ServiceManager serviceManager) {
		final VisitByRouteTableModel visitTableModel = new VisitByRouteTableModel(serviceManager);
		final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
		final VisitByRouteTableToolbar toolbar = new VisitByRouteTableToolbar(table, visitTableModel, serviceManager);
		visitTableModel.setResourceTableListener(toolbar);
		JPanel panel = createPanel(table, toolbar);
		// This route-based tab is titled with the replacement-visit label.
		this.addTab(GuiConstants.replacementVisit(), panel);
	}

	private void addVisitByServiceAgreementTab(ServiceManager serviceManager) {
		final VisitByServiceAgreementTableModel visitTableModel = new VisitByServiceAgreementTableModel(serviceManager);
		final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
		final VisitByServiceAgreementTableToolbar toolbar = new VisitByServiceAgreementTableToolbar(table, visitTableModel, serviceManager);
		visitTableModel.setResourceTableListener(toolbar);
		JPanel panel = createPanel(table, toolbar);
		this.addTab(GuiConstants.serviceAgreement(), panel);
	}

	private void addVisitByRouteByRouteGroupTab(ServiceManager serviceManager) {
		final VisitByRouteByResourceGroupTableModel visitTableModel = new VisitByRouteByResourceGroupTableModel(serviceManager);
		// A non-positive maximum day period skips this tab entirely. With the next method's
		// identical check, the pane ends up with five, six or seven tabs.
		if (visitTableModel.getMaxDayPeriod() > 0) {
			final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
			final VisitBySourceTableToolbar<?> toolbar = new VisitByResourceGroupTableToolbar(table, visitTableModel, serviceManager);
			visitTableModel.setResourceTableListener(toolbar);
			JPanel panel = createPanel(table, toolbar);
			this.addTab(GuiConstants.resourceGroup() + " (" + GuiConstants.route() + ")", panel);
		}
	}

	private void addVisitByServiceAgreementByRouteGroupTab(ServiceManager serviceManager) {
		final VisitBySAByResourceGroupTableModel visitTableModel = new VisitBySAByResourceGroupTableModel(serviceManager);
		if (visitTableModel.getMaxDayPeriod() > 0) {
			final ResourceTable<ServiceVisit> table = new ResourceTable<>(visitTableModel);
			// Uses the same toolbar class as the route variant; only the model differs.
			final VisitBySourceTableToolbar<?> toolbar = new VisitByResourceGroupTableToolbar(table, visitTableModel, serviceManager);
			visitTableModel.setResourceTableListener(toolbar);
			JPanel panel = createPanel(table, toolbar);
			this.addTab(GuiConstants.resourceGroup() + " (" + GuiConstants.serviceAgreement() + ")", panel);
		}
	}

	/**
	 * The toolbar sits in NORTH and the table fills CENTER inside a scroll pane, which shows each
	 * scrollbar only when the table outgrows the panel in that direction.
	 */
	private JPanel createPanel(ResourceTable<ServiceVisit> table, ResourceTableToolbar<ServiceVisit> toolbar) {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolbar, BorderLayout.NORTH);
		panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		return panel;
	}

}
