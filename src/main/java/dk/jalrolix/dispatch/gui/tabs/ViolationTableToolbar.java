/*
 * Builds a two-tab pane of violation tables, each tab with its own ViolationTableModel,
 * ResourceTable and toolbar on top of a scroll pane. The first tab's toolbar loads rota and
 * service agreement violations once the service manager is online. The second tab's toolbar loads
 * visit and day route violations for a chosen date. Each table gets a double-click listener from
 * its own model, which opens the dialog for the violation's origin.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.Violation;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * toolbar containing one tab for rota violations and one for visit violations.
 */

public class ViolationTableToolbar extends JTabbedPane {

    public ViolationTableToolbar(ServiceManager serviceManager) {
        JPanel panel = new JPanel(new BorderLayout());
        ViolationTableModel violationTableModel = new ViolationTableModel(serviceManager);
        ResourceTable<Violation> table = new ResourceTable<>(
                violationTableModel);
        // The listener reads the selected row from this table and converts it to a model index
        // through it, so it must be made for the same table it is added to.
        table.addMouseListener(violationTableModel.getMouseEditListener(table));
        panel.add(new ViolationsForRotaTableToolbar(table, violationTableModel,
                serviceManager), BorderLayout.NORTH);
        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        addTab("Advarsler p\u00e5 grundplan", panel);

        panel = new JPanel(new BorderLayout());
        // A second model is needed because each model keeps its own date range and origin types,
        // and applying one tab's filter to a shared model would replace the other tab's filter.
        violationTableModel = new ViolationTableModel(serviceManager);
        table = new ResourceTable<>(violationTableModel);
        table.addMouseListener(violationTableModel.getMouseEditListener(table));
        ViolationsForVisitsTableToolbar toolbar = new ViolationsForVisitsTableToolbar(
                table, violationTableModel, serviceManager);
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        // The visits toolbar is registered as listener on its model, and the rota tab makes no
        // such call here.
        violationTableModel.setResourceTableListener(toolbar);
        addTab("Advarsler p\u00e5 bes\u00f8g", panel);

    }

}
