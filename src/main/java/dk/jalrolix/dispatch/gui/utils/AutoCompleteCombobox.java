/*
 * Shares the wrapped ResourceComboBox's model, renderer, row count and text conversion, and adds a
 * ResourceEditor and a key listener. Each key release runs complete, which uses findMatch to open
 * the popup and highlight a match. The editor's getItem uses findMatch again to turn typed text
 * into a resource, and setSelectedItem passes the choice on to the wrapped combo.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.ComboPopup;

/**
 * An editable front for a resource combo box. It shares the combo's model, so a choice made here
 * is the combo's selection and reaches the combo's selection listeners. Typing moves the popup to
 * the first resource whose text starts with, or else contains, the typed text; Enter chooses it.
 */
public class AutoCompleteCombobox<R extends AbstractResource> extends JComboBox<R> {

	private final ResourceComboBox<R> combo;

	public AutoCompleteCombobox(ResourceComboBox<R> combo, String text) {
		super(combo.getModel());
		this.combo = combo;
		setRenderer(combo.getRenderer());
		setMaximumRowCount(combo.getMaximumRowCount());
		setEditor(new ResourceEditor());
		setEditable(true);
		// The cast holds because ResourceEditor extends BasicComboBoxEditor, whose editor
		// component is a JTextField.
		JTextField field = (JTextField) getEditor().getEditorComponent();
		field.setText(text);
		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Navigation and Enter are handled by the combo itself.
				if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyCode() != KeyEvent.VK_ENTER
						&& e.getKeyCode() != KeyEvent.VK_ESCAPE) {
					complete(field.getText());
				}
			}
		});
	}

	/**
	 * The shared model tells no listener of a new selection, so the choice is handed on to the
	 * combo, whose selection listeners it reaches.
	 */
	@Override
	public void setSelectedItem(Object item) {
		super.setSelectedItem(item);
		// Called after super, so the wrapped combo fires its own events for the selection now in
		// the shared model.
		combo.setSelectedItem(item);
	}

	/**
	 * The index of the first resource whose text starts with the given text, else of the first
	 * that contains it, ignoring case; -1 when none does.
	 */
	public int findMatch(String text) {
		// Both sides are trimmed and lower-cased with Locale.ROOT, so case and surrounding spaces
		// are ignored; blank text matches nothing.
		String t = text.trim().toLowerCase(Locale.ROOT);
		if (t.isEmpty()) {
			return -1;
		}
		// Holds the first contains-match while the loop keeps looking for a prefix match, which
		// wins whenever one is found. With items "Westside" and "Eastside", "east" gives 1 by
		// prefix, and "side" gives 0, the first that contains it.
		int contains = -1;
		for (int i = 0; i < getModel().getSize(); i++) {
			R r = getModel().getElementAt(i);
			// Null entries in the model are skipped.
			if (r != null) {
				String s = combo.getResourceAsString(r).toLowerCase(Locale.ROOT);
				if (s.startsWith(t)) {
					return i;
				}
				if (contains < 0 && s.contains(t)) {
					contains = i;
				}
			}
		}
		return contains;
	}

	private void complete(String text) {
		int i = findMatch(text);
		// Nothing happens when there is no match or the combo is not on screen, since a popup can
		// only open on a showing component.
		if (i < 0 || !isShowing()) {
			return;
		}
		setPopupVisible(true);
		// The popup is taken as the UI's first accessible child; if the look and feel returns
		// anything else, the popup stays open with no row highlighted.
		Accessible popup = getUI().getAccessibleChild(this, 0);
		if (popup instanceof ComboPopup) {
			((ComboPopup) popup).getList().setSelectedIndex(i);
			((ComboPopup) popup).getList().ensureIndexIsVisible(i);
		}
	}

	/**
	 * Shows a resource by its text. Text that names no resource keeps the current selection, so
	 * the shared model only ever holds resources.
	 */
	@SuppressWarnings("unchecked")
	private class ResourceEditor extends BasicComboBoxEditor {
		/**
		 * The last item set, kept so getItem can return it unchanged while the text still names it
		 * exactly.
		 */
		private Object item;

		@Override
		public void setItem(Object anObject) {
			item = anObject;
			// Anything that is not a resource, including null, clears the text.
			editor.setText(anObject instanceof AbstractResource ? combo.getResourceAsString((R) anObject) : "");
		}

		@Override
		public Object getItem() {
			int i = findMatch(editor.getText());
			// When the text equals the current item's text, ignoring case and spaces at the ends,
			// that item wins over the first match, which matters when several resources share a
			// prefix.
			if (i >= 0 && item instanceof AbstractResource
					&& combo.getResourceAsString((R) item).equalsIgnoreCase(editor.getText().trim())) {
				return item;
			}
			// With no match, the model's selection from before the typing is returned.
			return i >= 0 ? getModel().getElementAt(i) : getModel().getSelectedItem();
		}
	}
}
