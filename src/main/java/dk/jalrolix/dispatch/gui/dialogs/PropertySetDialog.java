/*
 * Generic editor for the raw key/value properties of a property set, with translation turned off
 * and no editor tabs. One field is created for each existing key in sorted order, the values are
 * then filled from the set, and a button lets the user add more keys. Ctrl+left-click on a text
 * field marks its property for deletion. Save sends only the changed fields to the property
 * service in a single call.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class PropertySetDialog extends ResourceDialog<PropertySet> {
	
	// Marker value; properties holding it are removed on save
	String deletionHack = "----------- SET FOR DELETION -----------";

	public PropertySetDialog(final JComponent owner, ServiceManager serviceManager, PropertySet ps) {
		super(owner, PropertySet.class, "Property Set editor", serviceManager, ps);
		enableTranslation(false);
		// Copying into a TreeMap puts the fields in alphabetical key order.
		TreeMap<String, String> sorted = new TreeMap<String, String>(ps.getProperties());
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			addPropertyFieldForced(e.getKey(), e.getKey(), null);
		}
		
		// Only fields that exist at this point get the Ctrl+click handler; keys added later
		// through the button do not.
		for (Map.Entry<String, AttributeInput> e : propertyFields.entrySet()) {
			if (e.getValue() instanceof AttributeTextField) {
				@SuppressWarnings("hiding")
				AttributeTextField a = (AttributeTextField) e.getValue();
				a.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						if (e.isControlDown() && e.getButton() == MouseEvent.BUTTON1) {
							// Disabling the field stops the marker from being typed over, and
							// consume stops further handling of the click.
							a.setEnabled(false);
							a.setValue(deletionHack);
							e.consume();
						}
					}
				});
			}
		}
		
		setPropertyFields(ps);
		
		JButton newProperty = new JButton(GuiConstants.addProperty());
		newProperty.addActionListener(new ActionListener() {
			{
				Objects.requireNonNull(PropertySetDialog.this);
			}

			@Override
			public void actionPerformed(ActionEvent event) {
				// The 2 is only the preselected input. Cancel returns null and adds nothing, while
				// an empty entry still adds a field.
				String id = JOptionPane.showInputDialog("Property Id", Integer.valueOf(2));
				if (id != null) {
					addPropertyFieldForced(id, id, null);
					inputPanel.validate();
					repaint();
				}
			}
			
		});
		
		// Index 0 inserts the button first in the panel.
		buttonPanel.add(newProperty, 0);

		setVisible(true);
	}

	@Override
	protected List<String> getEditorTabs() {
		return Collections.emptyList();
	}

	@Override
	protected boolean saveAction() {
		try {
			Map<String, String> updateMap = new TreeMap<String, String>();
			for (Map.Entry<String, AttributeInput> e : propertyFields.entrySet()) {
				if (e.getValue().hasInputChanged()) {
					String v = e.getValue().getValue();
					// Unchanged fields are left out, and a field holding the marker is sent as
					// null in the sorted update map.
					updateMap.put(e.getKey(), v.equals(deletionHack) ? null : v);
				}
			}
			serviceManager.getPropertyService().addResourceProperties(resource.getId(), updateMap,
					serviceManager.getVersionModifier(resource.getVersion()));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
