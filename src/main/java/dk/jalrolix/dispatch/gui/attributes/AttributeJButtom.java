/*
 * Shows a string value as a button's text, which can be clicked, for example, to create or display
 * data. The first non-null value becomes the original, against which the text is compared.
 */
package dk.jalrolix.dispatch.gui.attributes;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Show a button as attribute that for example may be clicked to create or display data.
 */
public class AttributeJButtom extends JButton implements AttributeInput, AttributeInput.Shrink {
    private String original = null;

    @Override
    public void setValue(String value) {
        // Later calls do not replace the baseline, so fixOriginalValue does not reset what counts
        // as changed.
        if (original == null) {
            original = value;
        }

        setText(value);
    }

    @Override
    public String getValue() {
        return getText();
    }

    @Override
    public void setLabel(JLabel label) {
    }

    @Override
    public boolean hasInputChanged() {
        // This stays false until a non-null value has been set.
        return original != null && !original.equals(getText());
    }

    @Override
    public boolean isInputValid() {
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        // Editability is mapped onto enabling the button.
        super.setEnabled(editable);
    }
}
