/*
 * Shows a combo box of visit modes next to a text field for a video link, and turns the pair into
 * one encoded VisitMode string. The link field is enabled only while Video is the selected mode,
 * and it is hidden when VisitMode.isLinkEnabled reports false for the property service. setValue
 * decodes a stored string into both controls. getValue rebuilds a VisitMode from them and encodes
 * it, or returns null. Validation, change tracking, labels and editability are passed to both
 * child controls.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeVisitMode extends JPanel implements AttributeInput {

    private static final long serialVersionUID = 1L;
    private AttributeCombobox visitMode = new AttributeCombobox(VisitMode.Mode.values());
    private AttributeTextField videoURL = new AttributeTextField();


    public AttributeVisitMode(PropertyService propertyService) {
        super(new FlowLayout(FlowLayout.LEFT, 3, 1));
        videoURL.setEmptyStringAllowed(true);
        videoURL.setPreferredSize(new Dimension(200, (int) videoURL.getPreferredSize().getHeight()));
        videoURL.setSize(new Dimension(200, (int) videoURL.getPreferredSize().getHeight()));
        videoURL.setEnabled(false);
        // The listener runs on every combo action and rebuilds the whole VisitMode only to read
        // its mode, so the link field follows the current selection.
        visitMode.addActionListener(x -> videoURL.setEnabled(getVisitMode().getMode() == VisitMode.Mode.Video));
        add(visitMode);
        add(videoURL);
        // Only the link field's visibility depends on this setting; the mode combo is always
        // shown.
        boolean enableLink = VisitMode.isLinkEnabled(propertyService);
        videoURL.setVisible(enableLink);
    }

    @Override
    public void setValue(String value) {
        if (value != null) {
            VisitMode m = VisitMode.decode(value);        
            visitMode.setValue(m.getMode().name());
            videoURL.setValue(m.getLink());
        } else {
            // A null value resets the mode to Normal and clears the link field.
            visitMode.setValue(VisitMode.Mode.Normal.name());
            videoURL.setValue("");
        }
    }

    public void setCustomerType(Customer.Type type) {
        if (Customer.Type.Internal.equals(type)) {
            videoURL.setDefaultText("benyt aktivitetens videomødelink");
        } else {
            videoURL.setDefaultText("benyt borgerens videomødelink");
        }
    }

    private VisitMode getVisitMode() {
        // Mode.valueOf needs the combo value to be the exact name of a Mode constant; any other
        // name throws IllegalArgumentException.
        VisitMode m = new VisitMode(VisitMode.Mode.valueOf(visitMode.getValue()), videoURL.getValue());
        return m;
    }

    @Override
    public String getValue() {
        if (!isInputValid()) return null;
        VisitMode m = getVisitMode();
        // A blank link counts as no link. For example, Normal with link "  " gives null, Normal
        // with link "x" is encoded, and an online mode is encoded even with no link.
        boolean linkDefined = Optional.ofNullable(m.getLink()).filter(s -> !s.isBlank()).isPresent();
        return !m.isOnline() && !linkDefined ? null : VisitMode.encode(m);
    }

    @Override
    public void setLabel(JLabel label) {
        visitMode.setLabel(label);
        videoURL.setLabel(label);
    }

    @Override
    public boolean hasInputChanged() {
        return visitMode.hasInputChanged() || videoURL.hasInputChanged();
    }

    @Override
    public boolean isInputValid() {
        return visitMode.isInputValid() && videoURL.isInputValid();
    }

    @Override
    public void setEditable(boolean b) {
        visitMode.setEditable(b);
        videoURL.setEditable(b);
    }

}
