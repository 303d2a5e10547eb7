/*
 * Swing panel that edits an interval as two duration fields laid out left to right with a dash
 * between them. setValue decodes a DurationInterval string into both fields, and getValue encodes
 * the pair back, returning null when input is invalid or incomplete. Validity, change tracking,
 * labels, editability and key listeners are passed on to both fields.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.time.DurationInterval;

import java.awt.FlowLayout;
import java.awt.event.KeyListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeDurationInterval extends JPanel implements AttributeInput {

    private static final long serialVersionUID = 1L;

    private AttributeDurationField durationFrom;
    private AttributeDurationField durationTo;
    private boolean emptyStringAllowed;

    public AttributeDurationInterval() {
        this(1);
    }

    public AttributeDurationInterval(int scale) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 1));
        durationFrom = new AttributeDurationField(scale);
        durationTo = new AttributeDurationField(scale);
        // Each field is given the other, durationTo as higher and durationFrom as lower, with the
        // flag true in both calls.
        durationFrom.setHigher(durationTo,true);
        durationTo.setLower(durationFrom,true);
        add(durationFrom);
        add(new JLabel("-"));
        add(durationTo);
    }

    /**
     * Whether empty interval is a valid value.
     *
     * @param allow
     */
    public void setEmptyStringAllowed(boolean allow) {
        this.emptyStringAllowed = allow;
    }

    @Override
    public void setValue(String value) {
        // Null, empty or undecodable text leaves both fields unchanged; otherwise a decoded 5 to
        // 10 writes "5" and "10".
        if (value != null && !value.isEmpty()) {
            DurationInterval di = DurationInterval.decode(value);
            if (di != null) {
                durationFrom.setValue(Integer.toString(di.from()));
                durationTo.setValue(Integer.toString(di.to()));
            }
        }
    }

    public void setDurationInterval(Integer from, Integer to) {
        // A null argument skips that field, so one end can be set alone.
        if (from != null) {
            durationFrom.setDuration(from);
        }
        if (to != null) {
            durationTo.setDuration(to);
        }
    }

    public Integer getDurationFrom() {
        return durationFrom.getDuration();
    }

    public Integer getDurationTo() {
        return durationTo.getDuration();
    }

    @Override
    public String getValue() {
        if (!isInputValid()) {
            return null;
        }
        // An interval is encoded only when both durations parse; one filled end alone yields null,
        // just like invalid input.
        if (durationFrom.getValue() == null && durationTo.getValue() == null) {
            return null;
        } else {
            Integer from = durationFrom.getDuration();
            Integer to = durationTo.getDuration();
            if (from != null && to != null) {
                return new DurationInterval(from, to).encode();
            } else {
                return null;
            }
        }
    }

    @Override
    public void setLabel(JLabel label) {
        durationFrom.setLabel(label);
        durationTo.setLabel(label);
    }

    @Override
    public boolean hasInputChanged() {
        return durationFrom.hasInputChanged() || durationTo.hasInputChanged();
    }

    @Override
    public boolean isInputValid() {
        // With the flag set, two null or empty fields count as valid before the per-field checks
        // run.
        if (emptyStringAllowed &&
                (durationFrom.getValue() == null || durationFrom.getValue().isEmpty()) &&
                (durationTo.getValue() == null || durationTo.getValue().isEmpty())) {
            // No value set = valid input
            return true;
        }
        return durationFrom.isInputValid() && durationTo.isInputValid();
    }

    @Override
    public void setEditable(boolean b) {
        durationFrom.setEditable(b);
        durationTo.setEditable(b);
    }

    /**
     * Registering on the panel and on both fields lets a listener see keys typed into either
     * field.
     */
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        durationFrom.addKeyListener(l);
        durationTo.addKeyListener(l);
    }
}
