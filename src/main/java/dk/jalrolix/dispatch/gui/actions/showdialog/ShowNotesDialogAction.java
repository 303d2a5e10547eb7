/*
 * Action for a service visit that opens the notes dialog of the visit's customer, anchored on the
 * component that triggered it, and declares the "notes" feature to its base class.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.notes.NotesPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class ShowNotesDialogAction extends AbstractAction<ServiceVisit> {

  public static final String ID = "showNotesDialogAction";

  public ShowNotesDialogAction(ServiceManager sm) {
    super(ID, sm);
  }

  /**
   * Gives the base class one feature name; Arrays.asList returns a fixed-size list, so callers
   * cannot add to it.
   */
  @Override
  public List<String> getFeatures() {
    return Arrays.asList("notes");
  }

  @Override
  public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
    // Notes belong to the customer, so the visit is only used to reach getCustomer().
    NotesPanel.showNotesDialog(component, sm, v.getCustomer());
  }

}
