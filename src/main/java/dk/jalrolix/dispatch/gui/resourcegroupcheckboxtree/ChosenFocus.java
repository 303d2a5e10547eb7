/*
 * Shows, as a label, the names of the top-level groups among the controller's current selection,
 * and refreshes whenever the controller notifies its listeners. It maps each selected id to a
 * group through the service and builds a group tree from them. Only the ids that tree reports as
 * roots are named, sorted and joined by non-breaking spaces.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JLabel;

public class ChosenFocus extends JLabel {

    private static final long serialVersionUID = 5264988373909950371L;

    private ResourceGroupController controller;
    private ResourceGroupService resourceGroupService;

    public ChosenFocus(ServiceManager sm) {
        sm.getResourceGroupController().addListener(this::updateLabel);
        resourceGroupService = sm.getResourceGroupService();
        controller = sm.getResourceGroupController();
        // Fills the label at once so it is not blank until the first change notification.
        updateLabel();
    }

    public void updateLabel() {
        List<ResourceGroup> selectedGroups = controller.getCurrentGroups().stream()
                .map(resourceGroupService::getResource).collect(Collectors.toList());
        // Building a tree from the selection lets a group chosen together with its ancestors
        // collapse into the ancestor, so one name is shown per selected branch.
        ResourceGroupTree resourceGroupTree = new ResourceGroupTree(selectedGroups);
        // Root ids the service cannot resolve give null and are dropped before naming, so they
        // never reach getNameHidden.
        String show = resourceGroupTree.getRootResourceGroupIds().stream().map(resourceGroupService::getResource)
                .filter(Objects::nonNull).map(rg -> ResourceGroupUtil.getNameHidden(rg, GuiConstants.getInstance()))
                .sorted().collect(Collectors.joining("&nbsp;&nbsp;&nbsp;"));
        // The html wrapper makes the label render the &nbsp; separators as spaces. An empty
        // selection gives an empty label.
        setText("<html>" + show + "</html>");
    }

}
