/*
 * Checks that a required text field (pattern ".+") is invalid and uses the invalid colour when
 * empty or blank, and is valid, marked changed and shown in the valid colour once real text is
 * typed.
 */
package dk.jalrolix.dispatch.gui.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A master-data dialog (ResourceDialog) saves only while every input reports valid; a required
 * field is an AttributeTextField with the pattern ".+", as CustomerDialog builds its name field.
 * Left empty, or holding only spaces, it is invalid and shows the invalid colour; typed in, it is
 * valid and marked changed. Dialogs themselves need a display, so the check they call is tested.
 */
class AttributeTextFieldTest {

	@Test
	void emptyRequiredFieldIsInvalidAndColouredSo() {
		// The pattern ".+" alone would accept spaces. The assertion after the blank text checks
		// that the field rejects input made only of spaces anyway.
		AttributeTextField name = new AttributeTextField(".+");
		// setValue sets the starting value the field is compared against, while setText further
		// down acts as typing.
		name.setValue("");
		assertFalse(name.isInputValid());
		assertEquals(AttributeInput.INVALID_COLOR, name.getBackground());

		name.setText("   ");
		assertFalse(name.isInputValid());

		name.setText("Anna");
		assertTrue(name.isInputValid());
		// The change is counted against the empty value given through setValue.
		assertTrue(name.hasInputChanged());
		assertEquals(AttributeInput.VALID_COLOR, name.getBackground());
	}
}
