/*
 * Edits an optional time window of a start time and a duration, and converts it to and from the
 * encoded When form through EncoderFactory. setValue fills or clears both fields, and getValue
 * encodes them only when the pair is valid and filled.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.encoding.EncoderFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.time.When;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeWhen extends JPanel implements AttributeInput {

    private static final long serialVersionUID = 1L;
    private AttributeTimeOfDay timeOfDay = new AttributeTimeOfDay();
    private AttributeDurationField duration;
    
    public AttributeWhen() {
        super(new FlowLayout(FlowLayout.LEFT, 3, 1));
        // Empty text is accepted in both fields so the window can be left unset, and "-" is shown
        // as placeholder text while a field is empty.
        timeOfDay.setEmptyStringAllowed(true);
        timeOfDay.setDefaultText("-");
        duration = new AttributeDurationField();
        duration.setEmptyStringAllowed(true);
        duration.setDefaultText("-");
        add(new JLabel(GuiConstants.from()));
        add(timeOfDay);
        add(new JLabel(GuiConstants.duration()));
        add(duration);
    }
    
    @Override
    public void setValue(String value) {
        // When decoding yields null, both fields are cleared.
        When when = EncoderFactory.decode(When.class, value);
        if (when != null) {
            duration.setDuration(when.getDuration());
            timeOfDay.setTimeOfDay(when.getFrom());
        } else {
            duration.setValue(null);
            timeOfDay.setValue(null);
        }
    }

    @Override
    public String getValue() {
        // Invalid input also returns null, so a caller cannot tell it apart from an empty window
        // without calling isInputValid.
        if (!isInputValid()) return null;
        // Both parts empty means no time window, stored as null.
        if (timeOfDay.getValue().isEmpty() && duration.getValue() == null) {
            return null;
        }
        // Reached only when both fields are filled, because isInputValid has passed and the
        // both-empty case has already returned.
        return EncoderFactory.encode(When.class, new When(timeOfDay.getTimeOfDay(), duration.getDuration()));
    }

    @Override
    public void setLabel(JLabel label) {
    }

    @Override
    public boolean hasInputChanged() {
        // True if either field changed, even if the pair is now invalid.
        return timeOfDay.hasInputChanged() || duration.hasInputChanged();
    }

    @Override
    public boolean isInputValid() {
        // Start time and duration must be given together. Filling only one makes the input
        // invalid.
        return timeOfDay.isInputValid() && duration.isInputValid() && 
                (timeOfDay.getValue().isEmpty()) == (duration.getValue() == null);
    }

    @Override
    public void setEditable(boolean editable) {
        timeOfDay.setEditable(editable);
        duration.setEditable(editable);
    }

}
