package dk.jalrolix.dispatch.gui;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;

/**
 * The components of a type inside a window or panel, at any depth, in the order they are laid out;
 * the showing windows; waiting for the client to get there; typing into a field; a double click on
 * a table's row; the client's texts shown as their keys, and a property service holding no sets,
 * for a screen built without a server.
 */
public final class Components {

	private Components() {
	}

	/** The client's texts (GuiConstants, ReportConstants) show their keys untranslated. */
	public static void untranslatedTexts() {
		TranslatorProxy names = mock(TranslatorProxy.class);
		when(names.translate(any(), anyString())).thenAnswer(i -> i.getArgument(1));
		when(names.translate(anyString())).thenAnswer(i -> i.getArgument(0));
		ReportConstants.initializeInstance(names);
		GuiConstants.initializeInstance(names);
	}

	/** A client's property service with no sets stored, stamping changes as "client". */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static PropertyService noPropertySets() {
		PropertyService properties = mock(PropertyService.class);
		when(properties.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		when(properties.getResource(anyString())).thenAnswer(i -> new DefaultPropertySet(i.getArgument(0)));
		when(properties.getVersionModifierFactory()).thenReturn(new DefaultVersionModifierFactory<>("client"));
		return properties;
	}

	public static <C> List<C> find(Container in, Class<C> type) {
		List<C> found = new ArrayList<>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container inner) {
				found.addAll(find(inner, type));
			}
		}
		return found;
	}

	/** The newest showing window that fits. */
	public static Window window(Predicate<Window> p) {
		Window[] all = Window.getWindows();
		for (int i = all.length - 1; i >= 0; i--) {
			if (all[i].isShowing() && p.test(all[i])) {
				return all[i];
			}
		}
		return null;
	}

	/** Waits up to a minute for the supplier to give a value. */
	public static <T> T waitFor(Supplier<T> s) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			T t = s.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** As the user types the text: a field counts a change from a key pressed in it. */
	public static void type(JTextField field, String text) {
		field.setText(text);
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * As the user double-clicks the table's row (a row of its model): selected, then the click,
	 * posted so that a modal dialog it opens does not hold the caller.
	 */
	public static void doubleClick(JTable table, int modelRow) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int row = table.convertRowIndexToView(modelRow);
			table.setRowSelectionInterval(row, row);
		});
		Rectangle cell = table.getCellRect(table.getSelectedRow(), 0, true);
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1)));
	}

	public static <C extends Component> C find(Container root, Class<C> type, Predicate<C> p) {
		return find(root, type).stream().filter(p).findFirst().orElse(null);
	}
}
