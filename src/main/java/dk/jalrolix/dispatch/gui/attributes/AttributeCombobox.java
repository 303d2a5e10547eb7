/*
 * Drop-down attribute input over string items, or over enum constant names. Each item is shown
 * through a translation keyed by an optional attribute-id prefix, and a null item is shown as
 * configurable placeholder text. The first non-null setValue records the original value and
 * background. Each selection change then compares against it, colors the box and bolds the label
 * when they differ.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class AttributeCombobox extends JComboBox<String> implements AttributeInput, AttributeInput.Shrink {

	private String original = null;
	private Color originalColor;
	private JLabel label;
	private boolean allowNullSelection = false;
	private String nullText = "<ingen>";
	private String translationPrefix = "";
	
	

	public AttributeCombobox(Enum<?>[] values) {
		this(Arrays.stream(values).map(Enum::name).collect(Collectors.toList()));
	}
	
	public AttributeCombobox(Enum<?>[] values, String attributeId) {
		this(values);
		// Set after the delegated constructor installed the renderer; the renderer reads the
		// prefix at draw time, so it still applies.
		translationPrefix = attributeId + ".";
	}

	public AttributeCombobox(List<String> items, String attributeId) {
		this(items);
		translationPrefix = attributeId + ".";
	}
	
	public AttributeCombobox(List<String> items) {
		super(items.toArray(new String[0]));
		addActionListener(event -> checkValue());
		
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				String v = value != null ? GuiConstants.getInstance().translate(translationPrefix + value) : nullText;
				return super.getListCellRendererComponent(list, v, index, isSelected, cellHasFocus);
			}
		});
	}

	@Override
	public void setValue(String value) {
		// A null first value leaves original null, so a later call can still record the original.
		if (original == null) {
			original = value;
			originalColor = getBackground();
		}
		// A null value selects the inserted null item only when null selection is allowed;
		// otherwise the current selection stays.
		if (value != null)
			setSelectedItem(value);
		else if (allowNullSelection)
			setSelectedIndex(0);
	}

	@Override
	public String getValue() {
		return getSelectedItem() != null ? getSelectedItem().toString() : null;
	}

	@Override
	public void setLabel(JLabel label) {
		this.label = label;
	}

	protected void checkValue() {
		if (original == null)
			original = null;
		if (hasInputChanged()) {
			if (isInputValid()) {
				setBackground(new Color(200, 255, 200));
			} else {
				setBackground(new Color(255, 200, 200));
			}
			if (label != null)
				label.setFont(label.getFont().deriveFont(Font.BOLD));
		} else {
			setBackground(originalColor);
			if (label != null)
				label.setFont(label.getFont().deriveFont(Font.PLAIN));
		}
	}

	@Override
	public boolean hasInputChanged() {
		// The reference check treats two nulls as unchanged. Otherwise equals decides, so original
		// "A" with "A" selected is unchanged, while original null with "B" selected is changed.
		return getValue() != original && (original == null || !original.equals(getValue()));
	}

	@Override
	public boolean isInputValid() {
		return true;
	}

	/**
	 * Puts a null item at the top and selects it. The selection fires an action event, so
	 * checkValue runs at once.
	 */
	public void allowNullSelection() {
		allowNullSelection = true;
		insertItemAt(null, 0);
		setSelectedIndex(0);
	}

	public void setNullText(String nullText) {
		this.nullText = nullText;
	}

	DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value == null)
				value = nullText;
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	};
};
