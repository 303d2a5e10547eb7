/*
 * Edits a list of inactivity periods laid out in a nine-column SpringLayout grid. Each row holds a
 * from label, time and date, a to label, time and date, a reason label and input, and a toggle
 * button. A last row of eight blank labels plus an add button always ends the grid. Parallel lists
 * indexed by row number hold each row's inputs, and addPeriod inserts new rows just before that
 * last row. Rows whose button reads remove count as active, and only active rows with a date go
 * into getValue.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.DateAnnotatedResourceUtil;

import java.awt.Component;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * GUI component to represent a sequence of inactivity periods [(from, to, reason)]. The length of
 * the list can be extended by the user.
 */
public class AttributeInactivePeriods extends JPanel implements AttributeInput {
	/**
	 * This must equal the components per row, because makeCompactGrid computes rows as count /
	 * COLUMNS.
	 */
	private static final int COLUMNS = 9;
	/**
	 * The raw string passed to setValue, which hasInputChanged compares against the current
	 * encoding.
	 */
	private String original;
	/**
	 * These lists run in parallel, so index i in each one belongs to grid row i.
	 */
	protected List<AttributeDate> froms = new LinkedList<>();
	protected List<AttributeTimeOfDay> fromTimeOfDays = new LinkedList<>();
	protected List<AttributeDate> tos = new LinkedList<>();
	protected List<AttributeTimeOfDay> toTimeOfDays = new LinkedList<>();
	protected List<AttributeInput> reasons = new LinkedList<>();
	protected List<JButton> buttons = new LinkedList<>();
	/**
	 * Per-period properties are carried through unchanged into the periods built by getValue.
	 */
	protected List<Map<String, String>> properties = new LinkedList<>();
	private JButton add;
	private String annotationDescription;

	/**
	 * Create GUI component
	 * 
	 * @param annotationDescription Label text shown in front of the annotation input.
	 */
	public AttributeInactivePeriods(String annotationDescription) {
		super(new SpringLayout());
		this.annotationDescription = annotationDescription;
	}

	@Override
	public void setValue(String value) {
		original = value;

		SortedSet<ActiveResourceInactivePeriod> list = DateAnnotatedResourceUtil.getAnnotatedPeriodsFromJSON(value);

		removeAll();
		froms.clear();
		fromTimeOfDays.clear();
		tos.clear();
		toTimeOfDays.clear();
		reasons.clear();
		buttons.clear();
		properties.clear();

		add = new JButton(GuiConstants.add());
		// Each click adds a blank period with null dates, -1 times and empty properties.
		add.addActionListener(e -> addPeriod(new ActiveResourceInactivePeriod((LocalDate) null, -1, null, -1, null,
				new TreeMap<>())));
		// Eight placeholders plus the add button fill exactly one nine-column row.
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(new JLabel());
		add(add);
		SpringUtilities.makeCompactGrid(this, getComponentCount() / COLUMNS, COLUMNS, 0, 0, 5, 0);

		for (ActiveResourceInactivePeriod p : list) {
			addPeriod(p);
		}
	}

	public AttributeInput getReasonAttributeInput() {
		return new AttributeTextField();
	}

	protected void addPeriod(ActiveResourceInactivePeriod p) {
		JLabel fromLabel = new JLabel(GuiConstants.from());
		// Inserting at count - COLUMNS places each component before the add row, in order. For
		// example, with 9 components the label goes to 0, and the next component then goes to 10 -
		// 9 = 1.
		add(fromLabel, getComponentCount() - COLUMNS);

		AttributeTimeOfDay fromTimeOfDay = new AttributeTimeOfDay();
		fromTimeOfDay.setWhen(new When(p.getFromTimeOfDay(), 0));
		add(fromTimeOfDay, getComponentCount() - COLUMNS);
		fromTimeOfDays.add(fromTimeOfDay);

		AttributeDate from = new AttributeDate();
		// The time field is enabled only while a date is set, and getActiveInactivePeriods writes
		// -1 for disabled time fields.
		from.addPropertyChangeListener(e -> fromTimeOfDay.setEnabled(from.getLocalDate() != null));
		from.setDate(p.getFrom());
		add(from, getComponentCount() - COLUMNS);
		froms.add(from);

		JLabel toLabel = new JLabel(GuiConstants.toInclusive());
		add(toLabel, getComponentCount() - COLUMNS);

		AttributeTimeOfDay toTimeOfDay = new AttributeTimeOfDay();
		toTimeOfDay.setWhen(new When(p.getToTimeOfDay(), 0));
		add(toTimeOfDay, getComponentCount() - COLUMNS);
		toTimeOfDays.add(toTimeOfDay);

		AttributeDate to = new AttributeDate();
		to.addPropertyChangeListener(e -> toTimeOfDay.setEnabled(to.getLocalDate() != null));
		to.setDate(p.getTo());
		add(to, getComponentCount() - COLUMNS);
		tos.add(to);

		// Ensure from <= to
		from.setRelations(to, false, false);
		to.setRelations(from, false, true);

		JLabel reasonLabel = new JLabel(annotationDescription);
		add(reasonLabel, getComponentCount() - COLUMNS);

		AttributeInput reason = getReasonAttributeInput();
		reason.setValue(p.getReason());
		add((Component) reason, getComponentCount() - COLUMNS);
		reasons.add(reason);

		JButton b = new JButton();
		add(b, getComponentCount() - COLUMNS);
		buttons.add(b);
		// The index is captured for the button's lambda; it stays valid because rows are only
		// appended, and setValue clears all lists together.
		int index = buttons.size() - 1;
		// A new button has no text, so it counts as inactive and this first toggle makes the row
		// active with a remove label.
		setPeriodState(index);
		b.addActionListener(e -> setPeriodState(index));

		SpringUtilities.makeCompactGrid(this, getComponentCount() / COLUMNS, COLUMNS, 0, 0, 5, 0);

		properties.add(p.getProperties());
	}

	private boolean isActive(int index) {
		JButton b = buttons.get(index);
		boolean active = b.getText().equals(GuiConstants.remove());
		return active;
	}

	protected void setPeriodState(int index) {
		// Only the dates, the reason and the button label flip here; the time fields follow their
		// dates instead.
		boolean newState = !isActive(index);

		froms.get(index).setEnabled(newState);
		tos.get(index).setEnabled(newState);
		((Component) reasons.get(index)).setEnabled(newState);
		buttons.get(index).setText(newState ? GuiConstants.remove() : GuiConstants.add());
	}

	private List<ActiveResourceInactivePeriod> getActiveInactivePeriods() {
		List<ActiveResourceInactivePeriod> list = new LinkedList<>();

		for (int i = 0; i < froms.size(); i++) {
			if (isActive(i)) {
				LocalDate from = froms.get(i).getLocalDate();
				LocalDate to = tos.get(i).getLocalDate();

				// Active rows with neither date are skipped rather than saved as empty periods.
				if (from != null || to != null) {
					int fromTimeOfDay =
							fromTimeOfDays.get(i).isEnabled() ? fromTimeOfDays.get(i).getTimeOfDay().intValue() : -1;
					int toTimeOfDay = toTimeOfDays.get(i).isEnabled() ? toTimeOfDays.get(i).getTimeOfDay().intValue()
							: -1;

					String reason = reasons.get(i).getValue();
					Map<String, String> prop = properties.get(i);

					list.add(new ActiveResourceInactivePeriod(from, fromTimeOfDay, to, toTimeOfDay, reason, prop));
				}
			}
		}

		return list;
	}

	@Override
	public String getValue() {
		List<ActiveResourceInactivePeriod> list = getActiveInactivePeriods();

		// Having no active periods encodes as null.
		return list.isEmpty() ? null : DateAnnotatedResourceUtil.getAnnotatedPeriodsPropertyAsJSON(list).toString();
	}

	@Override
	public boolean isInputValid() {
		for (int i = 0; i < froms.size(); i++) {
			if (isActive(i)) {
				// The from date is required, while the to date only has to pass its own validity
				// check.
				boolean valid = froms.get(i).getDate() != null && froms.get(i).isInputValid()
						&& tos.get(i).isInputValid() && reasons.get(i).isInputValid();
				if (!valid) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void setLabel(JLabel label) {

	}

	@Override
	public boolean hasInputChanged() {
		// The comparison is against the raw original string, so a null original matches having no
		// active periods.
		String v = getValue();

		return Objects.equals(original, v) == false;
	}

	@Override
	public void setEditable(boolean editable) {
		froms.forEach(a -> a.setEditable(editable));
		fromTimeOfDays.forEach(a -> a.setEditable(editable));
		tos.forEach(a -> a.setEditable(editable));
		toTimeOfDays.forEach(a -> a.setEditable(editable));
		reasons.forEach(a -> a.setEditable(editable));
		buttons.forEach(a -> a.setEnabled(editable));
		add.setEnabled(editable);
	}
}
