package dk.jalrolix.dispatch.gui.attributes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * A multiple-resources field opens its selection dialog on a click; a ResourceDialog disables its
 * inputs while their values load, and a disabled field opens nothing.
 */
class AttributeMultipleResourcesTest {

	@Test
	void aClickOnADisabledFieldOpensNoSelection() {
		TranslatorProxy names = mock(TranslatorProxy.class); // the dialog title shows the names untranslated
		when(names.translate(any(), anyString())).thenAnswer(i -> i.getArgument(1));
		when(names.translate(anyString())).thenAnswer(i -> i.getArgument(0));
		ReportConstants.initializeInstance(names);
		GuiConstants.initializeInstance(names);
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
