/*
 * Holds a row of AttributeHours inputs, each followed by a label. When multiple slots are allowed,
 * the trailing " (+) " label appends an empty slot on click. getHours collects the filled
 * intervals in sorted order, and isInputValid rejects the input when neighbouring sorted intervals
 * overlap.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.When;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GUI component to represent a multiple time intervals between two time points. A + allows the user
 * to add time slots.
 */
public class AttributeHoursMultiple extends JPanel implements AttributeInput {
	private List<AttributeHours> hours = new LinkedList<>();
	private JLabel newLabel;
	private boolean allowMultipleHours;
	/**
	 * This one listener is moved to whichever label is newest.
	 */
	private MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			addEmpty();
		}
	};

	/**
	 * Create an input panel for time slots.
	 * 
	 * @param allowMultipleHours If false multiple time slots is not allowed
	 */
	public AttributeHoursMultiple(boolean allowMultipleHours) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 1));
		this.allowMultipleHours = allowMultipleHours;
		addEmpty();
	}

	private void addEmpty() {

		AttributeHours a = new AttributeHours();
		hours.add(a);
		a.setEmptyStringAllowed(true);
		add(a);
		addNewLabel();
		repaint();
	}

	/**
	 * The previous trailing label loses the listener and becomes a " , " separator, so only the
	 * last label adds slots.
	 */
	private void addNewLabel() {
		if (newLabel != null) {
			newLabel.removeMouseListener(mouseListener);
			newLabel.setText(" , ");
		}
		newLabel = new JLabel();

		if (allowMultipleHours) {
			newLabel.setText(" (+) ");
			newLabel.addMouseListener(mouseListener);
		}

		add(newLabel);
	}

	@Override
	public void setValue(String value) {
		if (value != null) {
			setHours(HoursJSONConverter.timeDecoding(value));
		}
	}

	public void setHours(List<When> whens) {
		if (!whens.isEmpty()) {
			// A non-empty list replaces all rows; an empty list keeps the current ones.
			this.removeAll();
			hours.clear();
			for (When when : whens) {
				AttributeHours a = new AttributeHours();
				// Key listeners on this panel are copied to each rebuilt row; slots added by
				// addEmpty do not get them.
				Stream.of(this.getKeyListeners()).forEach(a::addKeyListener);
				hours.add(a);
				a.setEmptyStringAllowed(true);
				a.setHours(when);
				add(a);
				addNewLabel();
			}
		}
	}

	public List<When> getHours() {
		// Empty or unfinished slots give null and are dropped; sorting relies on When's natural
		// order.
		return hours.stream().map(AttributeHours::getHours)
				.filter(Objects::nonNull)
				.sorted()
				.toList();
	}

	@Override
	public String getValue() {
		if (!isInputValid()) {
			return null;
		}

		List<When> when = getHours();

		// getHours never returns null, so an empty list is still encoded.
		return when != null ? HoursJSONConverter.timeEncoding(when) : null;
	}

	@Override
	public void setLabel(JLabel label) {
		hours.forEach(a -> a.setLabel(label));
	}

	@Override
	public boolean hasInputChanged() {
		return hours.stream().anyMatch(AttributeHours::hasInputChanged);
	}

	@Override
	public boolean isInputValid() {
		// The reduction keeps the later element of each pair, or the sentinel once any neighbours
		// overlap, and then stays on the sentinel. For example, [8-10, 9-11] reduces to the
		// sentinel, which makes the input invalid.
		When dummy = new When(-1, -1);
		return hours.stream().allMatch(AttributeHours::isInputValid)
				&& !(getHours().stream().reduce((a, b) -> a == dummy || a.overlaps(b) ? dummy : b)
						.filter(dummy::equals).isPresent());
	}

	@Override
	public void setEditable(boolean b) {
		hours.forEach(a -> a.setEditable(b));
	}
}
