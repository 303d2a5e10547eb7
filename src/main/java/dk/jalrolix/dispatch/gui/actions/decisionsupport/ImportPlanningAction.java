/*
 * Loads a planning solution from the system clipboard into the command that owns a suggestion. On
 * a background thread it reads the clipboard text as JSON. If the suggestion's command exists and
 * the JSON has a visits key, it rebuilds the command's suggestion list, replacing this suggestion
 * with a copy that carries the JSON under import, state Pending and a new version. The command's
 * result and the state Requested are then written back through the command service. Eligibility
 * requires a completed command and an unfinished suggestion that has an export property.
 */
package dk.jalrolix.dispatch.gui.actions.decisionsupport;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandState;
import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.impl.PlanningSuggestionImpl;
import dk.jalrolix.dispatch.planning.web.PlanningSuggestionJSONUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportPlanningAction extends AbstractAction<PlanningSuggestion>
{

  public static final String ID = "importToClipboard";

  public ImportPlanningAction(ServiceManager sm)
  {
    super(ID, sm);
  }

  @Override
  public void performAction(PlanningSuggestion ps, JComponent component, LocalDate day)
  {
    // The clipboard read and the server update run off the caller's thread; failures are only
    // printed and nothing is reported back to the component.
    new Thread(() -> {
      try
      {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Throws UnsupportedFlavorException when the clipboard holds no text, which the catch
        // below absorbs.
        String json = (String) clipboard.getData(DataFlavor.stringFlavor);

        if (json != null)
        {
          Command command = sm.getCommandService().getResource(ps.getCommandId());

          JSONObject solution = new JSONObject(json);
          // Text that is not valid JSON throws above; valid JSON without a top-level visits key is
          // silently ignored.
          if (command != null && solution.has("visits"))
          {
            // Suggestions are keyed by id, so the put below replaces this suggestion's old entry
            // or adds it if the command did not list it.
            PlanningSuggestionJSONUtil jsonUtil = new PlanningSuggestionJSONUtil();
            // Get suggestions from command
            Map<String, PlanningSuggestion> suggestions =
                    PlanningSuggestion.getPlanningSuggestions(command, jsonUtil).stream()
                                                  .collect(Collectors.toMap(AbstractResource::getId, Function.identity()));

            // Create solution
            Map<String, String> properties = new HashMap<>(ps.getProperties());

            // Write to import field
            properties.put("import", solution.toString());

            // Reset state
            properties.put("state", CommandState.Pending.name());

            // Store new suggestion
            VersionModifier vm = sm.getVersionModifier(ps.getVersion());
            // The new version id is one past the modifier's last id, so 4 becomes 5, and the
            // version is marked Modified.
            suggestions.put(ps.getId(), new PlanningSuggestionImpl(ps.getId(), properties,
                                      new Version(vm.getLastVersionId() + 1,
                                                  vm.getNewModified(),
                                                  vm.getNewEditor(),
                                                  Version.State.Modified,
                                                  false)));

            // Update command version
            JSONObject suggestionsAsJson = jsonUtil.getResourcesAsJSON(suggestions.values());
            // Reassigning the variable leaves the map given to the new suggestion untouched.
            properties = new HashMap<>(command.getProperties());
            properties.put("result", suggestionsAsJson.toString());
            properties.put("state", CommandState.Requested.name());

            // The command keeps its current version; the version modifier for it is obtained when
            // sending.
            Command updatedCommand = new Command(command.getId(), properties, command.getVersion());

            // Pass update back to server
            sm.getCommandService().setResource(updatedCommand, sm.getVersionModifier(updatedCommand.getVersion()));
          }
        }
      }
      catch (JSONException | UnsupportedFlavorException | IOException e)
      {
        e.printStackTrace();
      }
    }).start();
  }

  @Override
  public boolean isEligible(PlanningSuggestion ps, LocalDate day)
  {
    Command command = sm.getCommandService().getResource(ps.getCommandId());
    return command != null && command.getState() == CommandState.Completed && !ps.isComplete() && ps.getProperty("export") != null;
  }

}
