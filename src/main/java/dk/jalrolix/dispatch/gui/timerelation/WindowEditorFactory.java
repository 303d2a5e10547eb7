package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.relation.TimeRelationSlot;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Builds the window-bounds editors of a time-relation row: a "nearer"
 * spinner and a "further" spinner (blank = open-ended), keeps their ranges
 * in step and writes the window through to the constraint on focus loss.
 * Stateless - all row state arrives as arguments.
 */
public class WindowEditorFactory {

	/**
	 * Cap for typed further values and the default spinner range; a stored window above it widens
	 * both the spinner range and what can be typed.
	 */
	private static final int MAX_WINDOW_MINUTES = 999;

	private WindowEditorFactory() {
	}

	/**
	 * Builds the nearer and further editors for one slot of the owned constraint and returns their
	 * panel. Nothing is written until focus leaves both fields.
	 */
	public static JPanel buildWindowEditors(ServiceManager serviceManager, TimeRelationSlot slot,
			OwnedConstraint owned, Runnable onChanged, BiConsumer<Integer, Integer> onWindowPreview,
			Font compactFont) {
		JPanel editors = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

		// Earliest/latest are mirror images of (slot, nearer, further): the
		// column header carries the sign, so the spinners always show
		// magnitudes.
		Integer earliestMagnitude = owned.constraint().getEarliest() != null
				? Math.abs(owned.constraint().getEarliest()) : null;
		Integer latestMagnitude = owned.constraint().getLatest() != null
				? Math.abs(owned.constraint().getLatest()) : null;
		// With only one end stored, it becomes the nearer end and the
		// further end stays blank.
		int lo;
		Integer hiInit;
		if (earliestMagnitude != null && latestMagnitude != null) {
			// Example: Before with earliest -30 and latest -10 gives magnitudes 30 and 10, so
			// nearer is 10 and further is 30.
			lo = Math.min(earliestMagnitude, latestMagnitude);
			hiInit = Math.max(earliestMagnitude, latestMagnitude);
		} else {
			Integer defined = earliestMagnitude != null ? earliestMagnitude : latestMagnitude;
			// With neither end stored, nearer starts at 0 and further is blank.
			lo = defined != null ? defined : 0;
			hiInit = null;
		}
		// Stored windows above MAX_WINDOW_MINUTES extend the spinner range
		// to their own size.
		int ceiling = Math.max(hiInit != null ? hiInit : lo, MAX_WINDOW_MINUTES);
		// Nearer can never exceed a stored further end. With further blank, only the ceiling
		// limits it.
		var loModel = new SpinnerNumberModel(lo, 0, hiInit != null ? hiInit : ceiling, 5);
		// A blank further end starts with the nearer value as its model value and minimum.
		var hiModel = new SpinnerNumberModel(hiInit != null ? hiInit : lo, lo, ceiling, 5);
		var loSpinner = new JSpinner(loModel);
		var hiSpinner = new JSpinner(hiModel);
		shrinkSpinner(loSpinner, compactFont);
		shrinkSpinner(hiSpinner, compactFont);
		editors.add(loSpinner);
		editors.add(new JLabel("-"));
		editors.add(hiSpinner);

		// Blank in the further field means open-ended. Its blank state
		// parses to the nearer end's current value.
		JFormattedTextField loField = ((JSpinner.DefaultEditor) loSpinner.getEditor()).getTextField();
		JFormattedTextField hiField = ((JSpinner.DefaultEditor) hiSpinner.getEditor()).getTextField();
		// PERSIST keeps the typed text on focus loss, so the field can stay
		// blank.
		hiField.setFocusLostBehavior(JFormattedTextField.PERSIST);
		hiField.setFormatterFactory(new DefaultFormatterFactory(blankParsesToInnerFormatter(loModel)));
		if (hiInit == null) {
			// Cleared after installing the formatter factory, since installing it redisplays the
			// model value.
			hiField.setText("");
		}
		// null = blank or not a number.
		Supplier<Integer> readFurther = () -> {
			String text = hiField.getText().trim();
			if (text.isEmpty()) {
				return null;
			}
			try {
				// Example: with the default ceiling, "1200" reads as 999 and "-5" reads as 0.
				return Math.max(0, Math.min(ceiling, Integer.parseInt(text)));
			} catch (NumberFormatException ex) {
				return null;
			}
		};
		Supplier<Integer> effectiveFurther = () -> {
			Integer raw = readFurther.get();
			// Example: further text 10 with nearer 20 gives 20, so the window is never inverted.
			return raw == null ? null : Math.max(raw, (Integer) loModel.getValue());
		};
		Runnable previewWindow = () -> onWindowPreview.accept((Integer) loModel.getValue(), effectiveFurther.get());

		// Keep the further end's minimum at the nearer end without writing
		// back to the further text field.
		loSpinner.addChangeListener(e -> {
			if (!hiField.getText().trim().isEmpty()) {
				String typed = hiField.getText();
				hiModel.setMinimum((Integer) loModel.getValue());
				if (!hiField.getText().equals(typed)) {
					hiField.setText(typed);
				}
			}
			previewWindow.run();
		});
		hiField.getDocument().addDocumentListener(onAnyChange(() -> {
			Integer further = readFurther.get();
			int loNow = (Integer) loModel.getValue();
			// Example: nearer 20 and further 10 keeps the maximum at 20, so the current nearer
			// value stays in range. Blank or invalid text restores the ceiling.
			loModel.setMaximum(further != null ? Math.max(loNow, further) : ceiling);
			previewWindow.run();
		}));

		// Commit both ends as one version of the constraint resource.
		Runnable persistWindow = () -> {
			try {
				// Only the nearer spinner is committed. The further end is always read from its
				// text.
				loSpinner.commitEdit();
			} catch (ParseException ex) {
				// Invalid text: the spinner keeps its last value.
			}
			int nearer = (Integer) loSpinner.getValue(); // magnitude
			Integer further = effectiveFurther.get(); // null = open-ended; >= nearer
			// Map magnitudes back to the signed convention of the slot.
			boolean negate = slot == TimeRelationSlot.Before;
			int nearerSigned = negate ? -nearer : nearer;
			Integer furtherSigned = further == null ? null : (negate ? -further : further);
			Integer earliestSigned = negate ? furtherSigned : Integer.valueOf(nearerSigned);
			Integer latestSigned = negate ? Integer.valueOf(nearerSigned) : furtherSigned;
			TimeRelationSlotUtil.Writable ownerWritable = TimeRelationSlotUtil.resolveWritable(serviceManager,
					owned.owner());
			TimeRelationUtil.updateKindConstraintWindow(ownerWritable.service(), ownerWritable.resource(), slot,
					earliestSigned, latestSigned, serviceManager::getVersionModifier);
			// Runs after every blur write, even when the values did not change.
			onChanged.run();
		};
		// Commit on blur only once focus leaves both fields, so tab traversal
		// between nearer and further end doesn't double-publish.
		FocusAdapter commitOnBlur = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				Component opposite = e.getOppositeComponent();
				// The opposite component is null when focus goes to another window; that also
				// persists.
				if (opposite != loField && opposite != hiField) {
					persistWindow.run();
				}
			}
		};
		loField.addFocusListener(commitOnBlur);
		hiField.addFocusListener(commitOnBlur);

		return editors;
	}

	/**
	 * Integer formatter whose blank string parses to the inner model's
	 * current value.
	 */
	private static NumberFormatter blankParsesToInnerFormatter(SpinnerNumberModel innerModel) {
		NumberFormat integerFormat = NumberFormat.getIntegerInstance();
		integerFormat.setGroupingUsed(false);
		// Integers only, from 0 to MAX_WINDOW_MINUTES.
		NumberFormatter formatter = new NumberFormatter(integerFormat) {
			@Override
			public Object stringToValue(String text) throws ParseException {
				// Blank or null text yields the nearer value instead of a parse error.
				return (text == null || text.trim().isEmpty()) ? innerModel.getValue() : super.stringToValue(text);
			}
		};
		formatter.setValueClass(Integer.class);
		// With PERSIST on the field, out-of-range text stays visible but is not committed.
		formatter.setMinimum(0);
		formatter.setMaximum(MAX_WINDOW_MINUTES);
		return formatter;
	}

	/**
	 * Runs the action for inserts, removals and attribute changes. setText can therefore trigger
	 * it twice, once for the removal and once for the insert.
	 */
	private static javax.swing.event.DocumentListener onAnyChange(Runnable action) {
		return new javax.swing.event.DocumentListener() {
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				action.run();
			}

			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				action.run();
			}

			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				action.run();
			}
		};
	}

	private static void shrinkSpinner(JSpinner spinner, Font compactFont) {
		var field = ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
		// Three columns fit values up to 999.
		field.setColumns(3);
		if (compactFont != null) {
			spinner.setFont(compactFont);
			field.setMargin(new Insets(0, 2, 0, 2));
		}
	}
}
