/*
 * Adapts CustomerDialog for editing tasks by overriding its hooks. The agreement table is filtered
 * by the current resource id and shown under a toolbar, and the title uses the task wording.
 * Stored properties are forced to the Internal type and tagged as a child or as a parent.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFamilyUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelByCustomer;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;

public class TaskDialog extends CustomerDialog {
	/**
	 * Presets the toolbar's customer to the dialog's resource as it stands when the toolbar is
	 * built.
	 */
	class TaskDialogServiceAgreementToolbar extends ServiceAgreementToolbar {

		public TaskDialogServiceAgreementToolbar(ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel,
				ServiceManager serviceManager) {
			super(table, tableModel, serviceManager);
			setCustomer(TaskDialog.this.resource);
		}

	}

	public TaskDialog(JComponent owner, ServiceManager serviceManager) {
		super(owner, serviceManager);
	}

	public TaskDialog(JComponent owner, ServiceManager serviceManager, Customer customer) {
		super(owner, serviceManager, customer);
	}

	@Override
	protected void setupServiceAgreementTable() {
		// BorderLayout lets the nested panel fill the whole extra input area.
		extraInputPanel.setLayout(new BorderLayout());
		ServiceAgreementTableModelByCustomer tableModel =
			new ServiceAgreementTableModelByCustomer(serviceManager, resourceId, getServiceAgreementTableReportId());
		ResourceTable<ServiceAgreement> table = new ResourceTable<>(tableModel);
		TaskDialogServiceAgreementToolbar toolbar = new TaskDialogServiceAgreementToolbar(table, tableModel, serviceManager);
		toolbars.add(toolbar);
		JPanel panel = new JPanel(new BorderLayout());
		// The separator and toolbar share one panel at the top, and the scrollable table fills the
		// space below.
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(new JSeparator(), BorderLayout.NORTH);
		panel2.add(toolbar, BorderLayout.CENTER);
		panel.add(panel2, BorderLayout.NORTH);
		panel.add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
		extraInputPanel.add(panel, BorderLayout.CENTER);
	}

	@Override
	protected String getTitle(Customer c, String title) {
		// The title argument is ignored, giving for example "editTask: full name" when a customer
		// is present.
		if (c != null) return GuiConstants.editTask()+": "+c.getFullName();
		else return GuiConstants.editTask();
	}

	@Override
	protected String getServiceAgreementTableReportId() {
		return "taskdialog";
	}

	@Override
	protected List<String> getEditorTabs() {
		return Arrays.asList("taskeditor");
	}

	@Override
	protected void getPropertyFields(Map<String, String> prop) {
		super.getPropertyFields(prop);
		// If the property is unset, the default is a fresh random UUID, which will almost
		// certainly differ from resourceId, so the child branch is taken.
		String parentId = serviceManager.getGuiProperty("taskParentServiceAgreementId", UUID.randomUUID().toString());
		// Objects.equals also covers a null resourceId; only an equal id marks this task as the
		// parent.
		if (!Objects.equals(parentId, resourceId)) {
			CustomerFamilyUtil.setAsChild(prop, parentId);
		} else {
			CustomerFamilyUtil.setAsParent(prop);
		}
		// This runs last, so it overrides any "type" value written by the calls above.
		prop.put("type", Customer.Type.Internal.name());
	}
}
