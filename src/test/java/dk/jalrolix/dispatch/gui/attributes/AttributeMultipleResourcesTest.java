package dk.jalrolix.dispatch.gui.attributes;

import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dk.jalrolix.dispatch.employee.Employee;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * A multiple-resources field opens its selection dialog on a click; a ResourceDialog disables its
 * inputs while their values load, and a disabled field opens nothing.
 */
class AttributeMultipleResourcesTest {

	@Test
	void aClickOnADisabledFieldOpensNoSelection() {
		untranslatedTexts();
		boolean[] opened = { false };
		AttributeMultipleResources<Employee> field = new AttributeMultipleResources<Employee>(null, null, "Customer", "avoidEmployees") {
			@Override
			public void onClick() {
				opened[0] = true;
			}
		};
		field.setEnabled(false);
		field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertFalse(opened[0]);
	}
}
