/*
 * Copies a resource's properties to the system clipboard as JSON indented by two spaces.
 * Subclasses only fix the resource type and the action id.
 */
package dk.jalrolix.dispatch.gui.actions.copypaste;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.time.LocalDate;

import javax.swing.JComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractCopyResourcePropertiesAction<R extends AbstractResource> extends AbstractAction<R> {
    public AbstractCopyResourcePropertiesAction(String id, ServiceManager sm) {
        super(id, sm);
    }

    @Override
    public void performAction(R ps, JComponent component, LocalDate day) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The export property is read first so that it can become the clipboard text if the
        // property map cannot be turned into JSON.
        var ex = ps.getProperty("export");
        String pretty;
        try {
            pretty = ResourceUtil.normalizeJSON(new JSONObject(ps.getProperties())).toString(2);
        } catch (JSONException e) {
            pretty = ex;
        }
        clipboard.setContents(new StringSelection(pretty), null);
    }
}
