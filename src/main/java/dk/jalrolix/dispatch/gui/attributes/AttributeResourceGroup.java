package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupName;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;

/**
 * Edits a list of resource groups.
 * 
 * <p>This is special in the sense that the resource groups are provided from the
 * server as a tree, and from the user as a list.
 * <br>The user must be able to see all possible groups, but such a list is really
 * not possible to select from.
 */
public class AttributeResourceGroup
    extends AttributeMultipleResources<ResourceGroup> {

  private ResourceGroupService resourceGroupService;
  private ServiceManager serviceManager;
  private ResourceGroupName nameAttribute;
  private ResourceGroupController groupController;
  private boolean includePathToRoot;

  public AttributeResourceGroup(Component owner, ServiceManager serviceManager,
      ResourceGroupService resourceService,
      ResourceComboBox<ResourceGroup> combox, String attributeSetId, String attributeId) {
    super(owner, combox, attributeSetId, attributeId);
    this.serviceManager = serviceManager;
    this.resourceGroupService = resourceService;
    this.groupController = serviceManager.getResourceGroupController();
  }

  public AttributeResourceGroup(
      Component owner, ServiceManager serviceManager, String attributeSetId) {
    super(owner, new ResourceGroupComboBox(serviceManager, false), attributeSetId, "resourcegroup");
    this.serviceManager = serviceManager;
    this.resourceGroupService = serviceManager.getResourceGroupService();
    this.groupController = serviceManager.getResourceGroupController();
    nameAttribute = new ResourceGroupName();
    nameAttribute.setTranslater(GuiConstants.getInstance());
  }

  @Override
  protected AttributeMultipleResources<ResourceGroup>.AttributePanel getAttributePanel() {
    return new AttributeMultipleResources<ResourceGroup>.AttributePanel(this) {
      @Override
      protected void setup() {
        // The tree is built from the combo's groups plus the current selection.
        Set<String> groups = new HashSet<>();
        /* Selectable group in the combo box. */
        for (int i = 0; i < combox.getModel().getSize(); i++) {
          ResourceGroup r = combox.getResourceAt(i);
          if (r != null) {
            groups.add(r.getId());
          }
        }
        /* Currently selected groups. */
        groups.addAll(selectedResources.keySet());

        ResourceGroupTree tree = new ResourceGroupTree(resourceGroupService, groups);
        // Every root starts with an empty prefix. Each level adds " - " and a name, so child B of
        // root A is labelled " - A - " followed by B's combo text.
        tree.getRoots().forEach((n) -> {
          insert(tree, n, "");
        });
        SpringUtilities.makeCompactGrid(inputPanel, checkboxs.size(), 1, 0, 0, 0, 0);
      }

      private void insert(ResourceGroupTree tree, ResourceGroupTree.ResourceGroupTreeNode n,
          String prefix) {
        ResourceGroup rg = n.getResourceGroup();
        String resourceGroupId = rg.getId();
        // The path passed to children uses this group's name even when the group itself gets no
        // checkbox.
        String path = prefix + " - " + rg.getName();

        // Only groups known to the combo get a checkbox. A selected group missing from the combo
        // gets none, so saveAction leaves it out of the new value.
        if (combox.getResourceById(resourceGroupId) != null) {
          String name = prefix + " - " + combox.getResourceAsString(rg);
          JCheckBox b = new JCheckBox(name,
              selectedResources.containsKey(resourceGroupId));

          boolean enabled;
          // System admins may change every group. Other users may change a group only if a group
          // on its path to the root is one of their login groups. When includePathToRoot is set,
          // they may also change a group that lies on the root path of one of their login groups.
          if (!serviceManager.isSystemAdmin()) {
            Set<String> loginGroups = groupController.getCurrentGroups();

            // Can change if the user is in the path to the root.
            enabled = tree.streamToRoot(resourceGroupId)
                .map(AbstractAbstractResource::getId)
                .anyMatch(loginGroups::contains);

            /* Optionally, ancestors of the user's groups may be changed too. */
            if (!enabled  && includePathToRoot) {
              // Can change if the group is an ancestor of any of the user's groups.
              enabled = loginGroups.stream()
                  .anyMatch((child) -> {
                    return tree.streamToRoot(child)
                        .map(AbstractAbstractResource::getId)
                        .anyMatch(resourceGroupId::equals);
                  });
            }

          } else {
            enabled = true;
          }
          b.setEnabled(enabled);
          checkboxs.put(resourceGroupId, b);
          inputPanel.add(b);
        }

        /* Add children */
        n.getChildren().forEach((child) -> {
          insert(tree, child, path);
        });
      }
    };
  }

  /** If set, groups that are ancestors of the user's groups can also be changed.
   */
  public void includePathToRoot(boolean include) {
    // Read while the dialog is built, so it applies to dialogs opened after this call.
    includePathToRoot = include;
  }
}
