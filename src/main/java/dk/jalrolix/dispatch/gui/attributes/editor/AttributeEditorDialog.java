/*
 * Edits, adds or removes an attribute of a resource attribute set. The first constructor edits an
 * existing attribute: it fills the id, roles, property id and display name, saves the name as a
 * translation and the roles as an attribute property, and offers a remove button for editable
 * property attributes. The second constructor adds a new property attribute through createAction,
 * stored under "p@" plus the typed property id. Each action sets updated, which callers read
 * through wasUpdated to know whether the attribute set changed.
 */
package dk.jalrolix.dispatch.gui.attributes.editor;

import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.RoleComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.PropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * 
 * Dialog to edit a resource attributes.
 * 
 *
 * @param <R> the resource type
 */
public class AttributeEditorDialog<R extends AbstractResource> extends DataDialog
{

    JTextField idField;
    AttributeTextField propertyField;
    AttributeTextField nameField;
    protected JButton removeButton;
    private ResourceAttributeFactory<R> factory;
    private ResourceAttribute<?> attribute;
    private boolean updated = false;
    private JLabel idLabel;
    private JLabel propertyLabel;
    private JLabel roleLabel;
    private AttributeMultipleResources<Role> roleSelection;
    private ServiceManager serviceManager;
    
    public AttributeEditorDialog(ResourceAttributeFactory<R> factory, ResourceAttribute<?> attributeToEdit, ServiceManager serviceManager)
    {
        // Controls come from setup before the remove button is put first in the button row and
        // before any field is filled.
        super(null, GuiConstants.editProperty(), GuiConstants.accepted(), GuiConstants.cancel());
        this.factory = factory;
        this.attribute = attributeToEdit;
        this.serviceManager = serviceManager;
        setup();
        removeButton = new JButton(GuiConstants.remove());
        buttonPanel.add(removeButton, 0);

        actionButton.addActionListener((ActionEvent event) -> {
            boolean success = saveAction();
            if (success)
            {
                setVisible(false);
            }
        });
        removeButton.addActionListener((ActionEvent event) -> {
            deleteAction();
            setVisible(false);
        });
        // Without an attribute there is no id or roles to show, so those rows are hidden.
        if (attributeToEdit != null)
        {
            idField.setText(attributeToEdit.getId());
            roleSelection.setValue(attributeToEdit.getProperty("roles"));
        } else
        {
            idLabel.setVisible(false);
            idField.setVisible(false);
            roleLabel.setVisible(false);
            roleSelection.setVisible(false);
        }
        if (attributeToEdit instanceof PropertyAttributeInterface)
        {
            propertyField.setText(((PropertyAttributeInterface) attributeToEdit).getPropertyId());  
            // Removal is enabled only for a property attribute that reports itself editable; other
            // attributes cannot be removed.
            removeButton.setEnabled(((PropertyAttributeInterface) attributeToEdit).isEditable());
        }
        else {
            propertyLabel.setVisible(false);
            propertyField.setVisible(false);
            removeButton.setEnabled(false);
        }
        // The property id cannot be changed while editing, which also makes isInputValid skip its
        // pattern check.
        propertyField.setEnabled(false);
        if (attributeToEdit != null)
        {
            // The name field shows the current translation of the attribute id within this
            // attribute set.
            nameField.setText(ReportConstants.translate(factory.getAttributeSetId(), attributeToEdit.getId()));
        }

    }

    public AttributeEditorDialog(ResourceAttributeFactory<R> factory, ServiceManager serviceManager)
    {
        super(null, GuiConstants.addProperty(), GuiConstants.accepted(), GuiConstants.cancel());
        this.factory = factory;
        this.serviceManager = serviceManager;
        // In this mode the accept button creates instead of saving, and no remove button is added.
        actionButton.addActionListener((ActionEvent event) -> {
            boolean success = createAction();
            if (success)
            {
                setVisible(false);
            }
        });
        setup();
    }

    private void setup()
    {
        idLabel = new JLabel(GuiConstants.attributeId());
        idField = new JTextField();
        idField.setEnabled(false);
        roleLabel = new JLabel(GuiConstants.roles());
        // The role picker needs the attribute set id, so factory must be set before setup runs.
        roleSelection = new AttributeMultipleResources<>(this, new RoleComboBox(serviceManager, false), factory.getAttributeSetId(),"roles");
        propertyLabel = new JLabel(GuiConstants.addPropertyId());
        // Property ids may hold only word characters, dots and pipes; the name must hold at least
        // one character.
        propertyField = new AttributeTextField("[\\w\\.\\|]+");
        JLabel nameLabel = new JLabel(GuiConstants.addPropertyName());
        nameField = new AttributeTextField(".+");

        inputPanel.add(idLabel);
        inputPanel.add(idField);
        inputPanel.add(roleLabel);
        inputPanel.add(roleSelection);
        inputPanel.add(propertyLabel);
        inputPanel.add(propertyField);
        inputPanel.add(nameLabel);
        inputPanel.add(nameField);
        // Four label/field rows in two columns.
        SpringUtilities.makeCompactGrid(inputPanel, 4, 2, 6, 6, 6, 6);
        extraInputPanel.setVisible(false);
    }

    protected boolean isInputValid()
    {
        // The property id is checked only when its field is enabled, as it is when adding; the
        // name must always match.
        return (!propertyField.isEnabled() || propertyField.isInputValid()) && nameField.isInputValid();
    }
    
    protected boolean hasInputChanged()
    {
        return roleSelection.hasInputChanged() || propertyField.hasInputChanged() || nameField.hasInputChanged();
    }

    public boolean wasUpdated()
    {
        return updated;
    }
    
    @Override
    public void packSizeAndPosition()
    {
       pack();
    }

    @Override
    protected boolean saveAction()
    {
        String name = nameField.getText();
        ReportConstants.setTranslation(factory.getAttributeSetId(), attribute.getId(), name,serviceManager::getVersionModifier);
        // Roles are stored as the "roles" property of the attribute, the same property the
        // constructor reads to fill the picker.
        factory.setAttributeProperty(attribute.getId(), "roles", roleSelection.getValue());
        updated = true;
        return true;
    }

    @Override
    protected boolean createAction()
    {
        String id = propertyField.getText();
        String name = nameField.getText();
        // Example: property id "weight" gives attribute id "p@weight"; the translation goes under
        // that id while the attribute is built from the bare id.
        String attributeId = "p@"+id;
        ReportConstants.setTranslation(factory.getAttributeSetId(), attributeId,name,serviceManager::getVersionModifier);
        factory.updateAttribute(new PropertyAttribute(id, true));
        updated = true;
        return true;
    }
    
    @Override
    protected boolean deleteAction()
    {
        // Without an attribute the id is rebuilt from the property field the same way createAction
        // builds it.
        String attributeId = attribute != null ? attribute.getId(): "p@"+propertyField.getText();
        // Passes null as the name for this attribute id before the attribute itself is removed.
        ReportConstants.setTranslation(factory.getAttributeSetId(), attributeId,null,serviceManager::getVersionModifier);
        factory.removeAttribute(attributeId);
        updated = true;
        return true;
    }
}
