/*
 * Dialog for creating or editing an activity type, with a name field, a resource group combo and
 * three checkbox properties. createAction builds a new type from the name and form properties.
 * saveAction updates the existing type, using a version modifier for that type's version. The
 * constructor builds the form and shows the dialog at once, so callers only construct it.
 */
package dk.jalrolix.dispatch.gui.resource.activitytype;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

public class ActivityTypeDialog extends ResourceDialog<ActivityType> {
        
    private AttributeTextField nameField = new AttributeTextField();

    public ActivityTypeDialog(JComponent owner, ServiceManager serviceManager) {
        this(owner, serviceManager,null);
    }
    
    public ActivityTypeDialog(JComponent owner, ServiceManager serviceManager, ActivityType q) {
        super(owner, ActivityType.class,GuiConstants.activityTypeTab(), serviceManager,q);
        setupGui();
        
        setVisible(true);
    }

    protected void setupGui() {
        
        addAttributeInputField("resourcegroup", resourceGroupCombo);
        addAttributeInputField("name", nameField);
   
        setPropertyHandler("offDuty", new AttributeCheckbox());
        setPropertyHandler("extra", new AttributeCheckbox());
        setPropertyHandler("timedependent", new AttributeCheckbox());

        

        addPropertyFields();
    }

    @Override
    protected boolean saveAction() {
        String name = nameField.getText();
        // This copies the stored properties and lays the form's values over them. Properties not
        // shown in the form survive, and on a key clash the form's value wins.
        Map<String,String> prop = new TreeMap<String,String>(resource.getProperties());
        prop.putAll(getProperties());
        
        // The modifier is taken for the version of the type being edited, tying the update to that
        // version.
        VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
        serviceManager.getActivityTypeService().setActivityType(resource.getId(), name, prop, versionModifier);
        
        return true;
    }

    @Override
    protected boolean createAction() {
        String name= nameField.getText();
        // A new type gets only the form's properties, and its modifier is taken without a version,
        // unlike saving.
        Map<String,String> prop = getProperties();
        VersionModifier versionModifier = serviceManager.getVersionModifier();
        serviceManager.getActivityTypeService().setResource(ActivityTypeUtil.createActitityType(name, prop),versionModifier);
        
        return true;
    }
    
}
