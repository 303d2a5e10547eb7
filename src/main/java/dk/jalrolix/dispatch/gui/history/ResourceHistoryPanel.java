/*
 * Base for the history dialogs: a scrolling table listing every version of one resource, plus an
 * optional toolbar whose button edits which attribute columns the history view shows. Subclasses
 * supply the table, usually a plain ResourceHistoryTable for their type, and a title.
 * showHistoryDialog puts the panel into a new dialog, selects the resource, which starts the
 * model's history fetch, and then titles and shows the dialog.
 */
package dk.jalrolix.dispatch.gui.history;

import dk.jalrolix.dispatch.gui.attributes.editor.AttributeSelectionPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class ResourceHistoryPanel<R extends AbstractResource> extends JPanel {
	protected ResourceHistoryTable<R> table;
	private ServiceManager serviceManager;
	/**
	 * Package-visible so subclasses can add controls to it; it is only placed on screen when the
	 * constructor adds it at the top.
	 */
	JPanel toolpanel = new JPanel(new BorderLayout());

	public ResourceHistoryPanel(ServiceManager serviceManager,
			ResourceHistoryTable<R> resourceHistoryTable) {
		this.table = resourceHistoryTable;
		this.serviceManager = serviceManager;
		setLayout(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane(table);
		this.add(scrollPane, BorderLayout.CENTER);

		// Allow editing of report for admins or when the context point is enabled
		if (serviceManager.isSystemAdmin() || serviceManager.isContextPointEnabled(ResourceHistoryPanel.class.getSimpleName() + ".reportButton")) {
			toolpanel.add(getReportEdit(), BorderLayout.CENTER);
			this.add(toolpanel, BorderLayout.NORTH);
	    }
	}
	
	protected abstract String getTitle(R r);
	protected String getId(R r) {
		return r.getId();
	}

	protected JButton getReportEdit() {
		JButton reportButton = new JButton(GuiConstants.edit_views());
	    
		reportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The factory is read before the selection dialog opens and asked for the
					// history report again afterwards.
					ResourceAttributeFactory<R> factory = table.getTableModel().getAttributeFactory();

					@SuppressWarnings("rawtypes")
					AttributeSelectionPanel panel =
							new AttributeSelectionPanel(ResourceHistoryPanel.this, serviceManager, table.getTableModel().getResourceType(), ResourceAttributeType.VIEW);
					panel.setSelectedReport(ResourceHistoryTableModel.HISTORY);
					panel.setVisible(true);
					
					// Runs after setVisible returns and reloads the history report into the model,
					// so column choices made in the dialog reach the table.
					table.getTableModel().setReport(factory.getReport(ResourceHistoryTableModel.HISTORY));
				}
			});
		
		return reportButton;
	}

	public static <R extends AbstractResource> void showHistoryDialog(ResourceHistoryPanel<R> panel, R r) {
		JDialog dialog = new JDialog();
		dialog.setLayout(new BorderLayout());
		dialog.add(panel, BorderLayout.CENTER);
		dialog.pack();
		// Selecting comes after pack and before the title, since the selection is what triggers
		// loading the resource's versions.
		panel.setSelection(r);
		dialog.setTitle(panel.getTitle(r));
		dialog.setVisible(true);
	}

	private void setSelection(R r) {
		table.setSelection(r);
	}
}
