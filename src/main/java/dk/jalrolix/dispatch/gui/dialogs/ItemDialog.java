/*
 * Edits or creates an item with a name and a color. The form builds its fields in setupGui, and
 * getProperties adds the color to the base property map. Save keeps the item's id and bases the
 * version modifier on its loaded version. Create uses a random UUID and a fresh modifier.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeColor;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.UUID;

import javax.swing.JComponent;

public class ItemDialog extends ResourceDialog<Item> {
	private AttributeTextField nameField = new AttributeTextField();
	private AttributeColor colorButton;
	
	public ItemDialog(JComponent owner, ServiceManager serviceManager){
		this(owner, serviceManager, null);
	}
	
	public ItemDialog(JComponent owner, ServiceManager serviceManager, Item item){
		super(owner, Item.class, GuiConstants.debitor(), serviceManager,item);
		setupGui();
	}

	protected void setupGui(){
		addAttributeInputField("itemname",nameField);
		
		colorButton = new AttributeColor(this);
		setPropertyHandler("color",colorButton);
		addPropertyFields();
	}
	
	/**
	 * The color is stored as the signed decimal of its ARGB int. Opaque red, 0xFFFF0000, is
	 * written as "-65536".
	 */
	protected Map<String,String> getProperties(){
		Map<String,String> prop = super.getProperties();
		prop.put("color",Integer.toString(colorButton.getBackground().getRGB()));
		return prop;
	}
	
	protected boolean saveAction(){
		String name = nameField.getText();
		Map<String,String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier(this.resource.getVersion());
        serviceManager.getItemService().setItem(this.resource.getId(), name, prop,versionModifier);
		return true;
	}

	protected boolean createAction(){
		String name = nameField.getText();
		Map<String,String> prop = getProperties();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		// Each create call generates a new random id, so creating twice stores two items.
		String id = UUID.randomUUID().toString();
        serviceManager.getItemService().setItem(id,name, prop,versionModifier);
        return true;
	}




	
	

	
}
