/*
 * A checkbox that keeps the group it stands for and shows that group's display name. If the name
 * cannot be computed, the error is printed and the box has no text.
 */
package dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;

import javax.swing.JCheckBox;

public class ResourceGroupCheckBox extends JCheckBox {

    private ResourceGroup resourceGroup;

    public ResourceGroupCheckBox(ResourceGroup rg) {
        resourceGroup = rg;
        try {
            setText(ResourceGroupUtil.getNameHidden(rg, GuiConstants.getInstance()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets the editor tell which group a toggled box belongs to.
     */
    public ResourceGroup getResourceGroup() {
        return resourceGroup;
    }

}
