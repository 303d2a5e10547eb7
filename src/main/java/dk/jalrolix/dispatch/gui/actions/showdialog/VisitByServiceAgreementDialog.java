/*
 * Non-modal data dialog with only a close button, which wraps a given panel and shows itself as
 * soon as it is constructed.
 */
package dk.jalrolix.dispatch.gui.actions.showdialog;

import dk.jalrolix.dispatch.gui.dialogs.DataDialog;

import java.awt.Dialog;

import javax.swing.JComponent;

public class VisitByServiceAgreementDialog extends DataDialog {

  private static final long serialVersionUID = 1L;

  public VisitByServiceAgreementDialog(JComponent mainPanel, String title,
      String cancelButtonText) {
    super(mainPanel, title, "", cancelButtonText);
    setupGUI(mainPanel);
  }

  private void setupGUI(JComponent mainPanel) {
    // Only the close option is kept; the empty second button text passed to super is paired with
    // this.
    super.closeOptionOnly();
    super.setModalityType(Dialog.ModalityType.MODELESS);

    add(mainPanel);

    // Showing happens in the constructor; because the dialog is modeless, the call returns at once
    // and the caller continues.
    setVisible(true);
  }

}
