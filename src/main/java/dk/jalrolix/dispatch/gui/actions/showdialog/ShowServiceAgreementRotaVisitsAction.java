/*
 * Action that shows the rota visits of a service agreement in a non-modal dialog. It builds a
 * table model bound to the service manager, a table and a toolbar over that model. These go into a
 * panel with the toolbar on top and a scrolling table in the centre. The model is then pointed at
 * the agreement and wired to report to the toolbar before the dialog is created.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.rota.RotaVisitByServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.RotaVisitByServiceAgreementTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.awt.BorderLayout;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ShowServiceAgreementRotaVisitsAction extends AbstractAction<ServiceAgreement> {

  public static final String ID = "showServiceAgreementRotaVisitsAction";

  public ShowServiceAgreementRotaVisitsAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceAgreement resource, JComponent component, LocalDate day) {
    // BorderLayout lets the toolbar take the NORTH strip while the scroll pane fills the rest.
    JPanel panel = new JPanel(new BorderLayout());
    RotaVisitByServiceAgreementTableModel tableModel =
        new RotaVisitByServiceAgreementTableModel(sm);
    ResourceTable<RotaVisit> table = new ResourceTable<>(tableModel);

    RotaVisitByServiceAgreementTableToolbar toolbar =
        new RotaVisitByServiceAgreementTableToolbar(table, tableModel, sm, false);
    panel.add(toolbar, BorderLayout.NORTH);
    panel.add(
        new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
        BorderLayout.CENTER);
    // The model is fed the agreement whose rota visits it lists.
    tableModel.setSource(resource);
    // The toolbar is registered as the model's table listener, so changes in the model reach it.
    tableModel.setResourceTableListener(toolbar);

    // The dialog shows itself from its constructor, so no reference is kept; the triggering
    // component is not used to position it.
    new VisitByServiceAgreementDialog(panel, resource.getDescription(),
        GuiConstants.close());
  }

}
