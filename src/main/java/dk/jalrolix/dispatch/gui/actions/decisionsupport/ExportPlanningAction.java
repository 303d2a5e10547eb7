/*
 * Copies a planning suggestion's export property to the system clipboard, normalized through
 * ResourceUtil and indented by two spaces when it parses as JSON.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.time.LocalDate;

import javax.swing.JComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportPlanningAction extends AbstractAction<PlanningSuggestion>
{
  public static final String ID = "exportToClipboard";

  public ExportPlanningAction(ServiceManager sm)
  {
    super(ID, sm);
  }

  @Override
  public void performAction(PlanningSuggestion ps, JComponent component, LocalDate day)
  {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    String ex = ps.getProperty("export");
    String pretty;
    try
    {
      pretty = ResourceUtil.normalizeJSON(
              new JSONObject(ex))
                              .toString(2);
    }
    catch (JSONException e)
    {
      // Text that is not a JSON object is copied unchanged.
      pretty = ex;
    }
    // A null owner means no notice is sent when another program replaces the clipboard contents.
    clipboard.setContents(new StringSelection(pretty), null);
  }

  @Override
  public boolean isEligible(PlanningSuggestion ps, LocalDate day)
  {
    // Offered only while the suggestion is still running and has something to export.
    return !ps.isComplete() && ps.getProperty("export") != null;
  }
}
