/*
 * Action that shows the service visits of a service agreement in a non-modal dialog, limited to a
 * date window around today. The window is derived from the agreement's visit frequency. The model,
 * table and toolbar are wired as for rota visits. The toolbar's source choice is then locked and
 * the agreement and window are set through the toolbar.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.VisitByServiceAgreementTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.BorderLayout;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class ShowServiceAgreementVisitsAction extends AbstractAction<ServiceAgreement> {

  public static final String ID = "showServiceAgreementVisitsAction";

  public ShowServiceAgreementVisitsAction(ServiceManager sm) {
    super(ID, sm);
  }

  @Override
  public void performAction(ServiceAgreement resource, JComponent component, LocalDate day) {
    JPanel panel = new JPanel(new BorderLayout());
    VisitByServiceAgreementTableModel tableModel = new VisitByServiceAgreementTableModel(sm);
    ResourceTable<ServiceVisit> table = new ResourceTable<>(tableModel);

    // The window unit is days per visit times seven, truncated to int; a frequency of 14 days per
    // visit gives 98.
    int span = (int) (resource.getVisitFrequency().getDaysPrVisit() * 7);
    // A frequency of 20 days per visit would give 140, which is cut to 118.
    span = Math.min(118, span); // cap the span at 118 days

    VisitByServiceAgreementTableToolbar toolbar =
        new VisitByServiceAgreementTableToolbar(table, tableModel, sm);
    panel.add(toolbar, BorderLayout.NORTH);
    panel.add(
        new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
        BorderLayout.CENTER);
    tableModel.setResourceTableListener(toolbar);
    // The source is disabled so the toolbar stays on this agreement, which setSelection supplies
    // next.
    toolbar.disableSourceSelection();
    // The range runs span days back and twice span ahead; with span 98 that is 98 days before
    // today to 196 days after.
    toolbar.setSelection(resource, LocalDate.now().minusDays(span),
        LocalDate.now().plusDays(span * 2));

    new VisitByServiceAgreementDialog(panel, resource.getDescription(),
        GuiConstants.close());
  }

}
