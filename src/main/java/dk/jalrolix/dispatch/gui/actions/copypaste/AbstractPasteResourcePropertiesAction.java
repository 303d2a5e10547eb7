/*
 * Opens a resource dialog prefilled with properties decoded from the clipboard's text. isEligible
 * and performAction each read the clipboard again through the same helper, so the action is
 * offered only while the clipboard decodes to at least one property. Subclasses supply the dialog
 * through createDialog.
 */
package dk.jalrolix.dispatch.gui.actions.copypaste;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

import javax.swing.JComponent;

public abstract class AbstractPasteResourcePropertiesAction<R extends AbstractResource> extends AbstractAction<R> {
    public AbstractPasteResourcePropertiesAction(String id, ServiceManager sm) {
        super(id, sm);
    }

    /**
     * Returns an empty map when the clipboard holds nothing or no text, or when the text cannot be
     * fetched. Errors are printed, not thrown.
     */
    private Map<String, String> getPropertiesFromClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        boolean hasTransferableData = (contents != null) && contents
                .isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTransferableData) {
            try {
                String result = (String) contents.getTransferData(DataFlavor.stringFlavor);
                return ResourceUtil.decodeProperties(result);
            } catch (UnsupportedFlavorException | IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
        return Map.of();
    }

    /**
     * Builds the dialog that receives the pasted values. It is called once per performAction with
     * the targeted resource.
     */
    protected abstract ResourceDialog<R> createDialog(JComponent component, R resource);

    @Override
    public void performAction(R ps, JComponent component, LocalDate day) {
        var dialog = createDialog(component, ps);
        Map<String, String> properties = getPropertiesFromClipboard();
        // The dialog is filled before it is shown, so the pasted values are already in place when
        // it first appears.
        dialog.setPropertyFields(properties);
        dialog.setVisible(true);
    }

    @Override
    public boolean isEligible(R r, LocalDate day) {
        return !getPropertiesFromClipboard().isEmpty();
    }
}
