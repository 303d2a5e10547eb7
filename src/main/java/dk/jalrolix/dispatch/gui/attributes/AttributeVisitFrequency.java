/*
 * A compound input for a visit frequency made of a count, a "hver"/"ialt" choice, an interval and
 * a kind, converted to and from its string form by VisitFrequencyUtil. setVisitFrequency spreads a
 * VisitFrequency over the widgets, and getVisitFrequencyNoValidytyCheck assembles one back. The
 * repeats value has no widget, so it is kept in a field to survive that round trip. The
 * forceFrequency and frequencyLocked flags, set at construction, pin the choice to "hver"; when
 * locked, the count is also fixed at 1 and the Daily kind is offered. Validation combines the
 * child fields' own checks with a rule that both numbers are positive in "hver" mode.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;

import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeVisitFrequency extends JPanel implements AttributeInput {

    private static final long serialVersionUID = 1L;
    private static final String HVER = "hver";
    private static final String IALT = "ialt";

    private AttributeDurationField countField;
    private AttributeDurationField everyField;

    private AttributeCombobox repeatCombo = new AttributeCombobox(Arrays.asList(HVER, IALT));
    private AttributeCombobox kindCombo = new AttributeCombobox(
            Arrays.asList(
                    VisitFrequency.Kind.EveryNthDay.name(),
                    VisitFrequency.Kind.EveryNthWeek.name(),
                    VisitFrequency.Kind.EveryNthMonth.name()));
    private JLabel xLabel;

    /**
     * Forces "hver" mode with a positive whole count; setVisitFrequency then leaves the repeat
     * choice untouched.
     */
    private boolean forceFrequency;
    /**
     * Acts like forceFrequency and also fixes the hidden count at 1 and offers Daily;
     * setVisitFrequency then leaves the count untouched.
     */
    private boolean frequencyLocked;
    private boolean ignoreFrequencyValidation = false;

    /**
     * The repeats of the last frequency set; it cannot be edited here and is passed unchanged into
     * each frequency built from the widgets.
     */
    private int repeat = 0;

    public AttributeVisitFrequency(boolean forceFrequency, boolean frequencyLocked) {
        this();
        this.forceFrequency = forceFrequency;
        this.frequencyLocked = frequencyLocked;
        if (forceFrequency || frequencyLocked) {
            // Accepts whole numbers from 1 upward without a leading zero, so "12" passes while "0"
            // and "07" fail.
            countField.setPattern("^[1-9]\\d*$");
            repeatCombo.setSelectedItem(HVER);
            repeatCombo.setEnabled(false);
        }
        if (frequencyLocked) {
            kindCombo.addItem(VisitFrequency.Kind.Daily.name());
            countField.setDuration(1);
            countField.setVisible(false);
            xLabel.setVisible(false);
        }
    }

    public AttributeVisitFrequency() {
        super(new FlowLayout(FlowLayout.LEFT, 3, 1));
        countField = new AttributeDurationField();
        countField.setEmptyStringAllowed(true);
        countField.setDefaultText("-");
        everyField = new AttributeDurationField();
        everyField.setEmptyStringAllowed(true);
        everyField.setDefaultText("-");
        xLabel = new JLabel(" x ");
        add(countField);
        add(xLabel);
        add(repeatCombo);
        add(everyField);
        add(kindCombo);
        // Only "hver" needs an interval and a kind, so choosing "ialt" hides both.
        repeatCombo.addActionListener(e -> {
            boolean hver = repeatCombo.getSelectedItem().equals(HVER);
            everyField.setVisible(hver);
            kindCombo.setVisible(hver);
        });
        kindCombo.addActionListener(e -> {
            everyField.setVisible(kindCombo.getSelectedItem() != VisitFrequency.Kind.Daily.name());
            repeatCombo.setVisible(kindCombo.getSelectedItem() != VisitFrequency.Kind.Daily.name());
        });
    }

    /**
     * @param ignore when true, the frequency check is skipped during validation.
     */
    public void setIgnoreFrequencyValidation(boolean ignore) {
        ignoreFrequencyValidation = ignore;
    }

    /**
     * If count > 0, the count field has to be equal to count; otherwise no pattern is applied.
     */
    public void setCountPattern(int count) {
        if (count > 0) {
            countField.setPattern(Integer.toString(count));
        } else {
            countField.setPattern(null);
        }
    }

    @Override
    public void setValue(String value) {
        setVisitFrequency(VisitFrequencyUtil.decodeFrequency(value));
    }

    public void setVisitFrequency(VisitFrequency frequnecy) {
        // Locked mode keeps its fixed count of 1 whatever the incoming value says.
        if (!frequencyLocked) {
            setDurationOrZero(countField, frequnecy.count());
        }
        if (!forceFrequency) {
            // An Undefined kind marks a total count and is shown as "ialt"; any other kind is
            // shown as "hver".
            repeatCombo.setSelectedItem(frequnecy.getKind() == VisitFrequency.Kind.Undefined ? IALT : HVER);
        }
        // A zero empties the field instead of writing 0.
        setDurationOrZero(everyField, frequnecy.every());
        VisitFrequency.Kind f = frequnecy.getKind();
        // Outside locked mode the kind combo has no Daily item, so Daily is shown as EveryNthDay.
        if (!frequencyLocked && f == VisitFrequency.Kind.Daily) {
            f = VisitFrequency.Kind.EveryNthDay;
        }
        kindCombo.setValue(f.name());

        repeat = frequnecy.repeats();
    }

    @Override
    public String getValue() {
        VisitFrequency f = getVisitFrequency();
        // Invalid input encodes as null rather than as a partial frequency.
        return f != null ? VisitFrequencyUtil.encodeFrequency(f) : null;
    }

    public VisitFrequency.Kind getKind() {
        return VisitFrequency.Kind.valueOf(kindCombo.getSelectedItem().toString());
    }

    public int getCount() {
        return getDurationOrZero(countField.getDuration());
    }

    public int getEvery() {
        return getDurationOrZero(everyField.getDuration());
    }

    public VisitFrequency getVisitFrequency() {
        if (!isInputValid()) {
            return null;
        }
        return getVisitFrequencyNoValidytyCheck();
    }

    public VisitFrequency getVisitFrequencyNoValidytyCheck() {
        int every = 0;
        int repeat = getRepeat();
        int count;
        VisitFrequency.Kind kind;
        // In "ialt" mode an Undefined frequency is built with every set to 0 and only the count
        // kept, so 5 in total gives kind Undefined, every 0, count 5 and the stored repeats.
        if (repeatCombo.getSelectedItem().equals(HVER)) {
            count = getCount();
            every = getEvery();
            kind = getKind();
        } else {
            kind = VisitFrequency.Kind.Undefined;
            count = getDurationOrZero(countField.getDuration());
        }
        return new VisitFrequencyImpl(kind, every, count, repeat);
    }

    private int getRepeat() {
        return repeat;
    }

    private void setDurationOrZero(AttributeDurationField field, int duration) {
        if (duration != 0) {
            field.setDuration(duration);
        } else {
            field.setValue(null);
        }
    }

    private int getDurationOrZero(Integer d) {
        // An empty field reads as 0, the same value that setDurationOrZero writes as an empty
        // field.
        return d != null ? d : 0;
    }

    @Override
    public void setEditable(boolean b) {
    }

    @Override
    public void setLabel(JLabel label) {
        countField.setLabel(label);
        everyField.setLabel(label);
        kindCombo.setLabel(label);
    }

    @Override
    public boolean hasInputChanged() {
        // The repeat choice is not part of this check.
        return countField.hasInputChanged() || everyField.hasInputChanged() || kindCombo.hasInputChanged();
    }

    @Override
    public boolean isInputValid() {
        boolean inputValid = countField.isInputValid() && everyField.isInputValid() && kindCombo.isInputValid();

        // allow count and every to be zero if repeatCombo is IALT
        boolean ialtException = !ignoreFrequencyValidation && repeatCombo.getSelectedItem().equals(IALT);

        // In "hver" mode both numbers must be positive, so count 2 with every 0 fails; "ialt" and
        // ignoreFrequencyValidation skip this rule, but the child field checks still apply.
        boolean frequencyValid = ignoreFrequencyValidation || ialtException || (getCount() > 0 && (getEvery() > 0));
        return inputValid && frequencyValid;
    }

    public void addFrequencyChangedListener(ItemListener listener) {
        // Only the two combos report item changes; edits to the number fields do not reach this
        // listener.
        repeatCombo.addItemListener(listener);
        kindCombo.addItemListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        countField.setEnabled(enabled);
        xLabel.setEnabled(enabled);
        // Stays disabled whenever forceFrequency or frequencyLocked is set.
        repeatCombo.setEnabled(!(forceFrequency || frequencyLocked) && enabled);
        everyField.setEnabled(enabled);
        kindCombo.setEnabled(enabled);
    }

    public void hideCountField() {
        countField.setVisible(false);
        xLabel.setVisible(false);
    }

    public void addUpdateListener(UpdateListener updateListener) {
        // Action events from each child and both focus gain and focus loss all notify the
        // listener, so it can fire several times for a single edit.
        countField.addActionListener(e -> updateListener.updated());
        repeatCombo.addActionListener(e -> updateListener.updated());
        everyField.addActionListener(e -> updateListener.updated());
        kindCombo.addActionListener(e -> updateListener.updated());

        FocusListener focusListener = new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                updateListener.updated();
            }

            @Override
            public void focusGained(FocusEvent e) {
                updateListener.updated();
            }
        };

        countField.addFocusListener(focusListener);
        repeatCombo.addFocusListener(focusListener);
        everyField.addFocusListener(focusListener);
        kindCombo.addFocusListener(focusListener);
    }

}
