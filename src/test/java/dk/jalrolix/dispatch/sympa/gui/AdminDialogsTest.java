/*
 * Drives dialogs of the admin tab and the invoicing tab in the one client that SympaClient.get()
 * starts on first use and hands back to every later test in the JVM, so data made by one test
 * stays on the server for the others. Each test skips without a display, opens a dialog from a
 * tab's button or constructs it as the client does, fills its fields on the event thread, presses
 * create or update, and then polls the server's services or its data API until the change shows.
 * Fields are found by class and by their place in the component tree rather than by name. The two
 * invoicing tests share the tab's date fields, and the second sets them back in a finally block.
 */
package dk.jalrolix.dispatch.sympa.gui;

import static dk.jalrolix.dispatch.gui.Components.doubleClick;
import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeColor;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeDayGroup;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.LocationComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.combobox.TaskComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DebtorDialog;
import dk.jalrolix.dispatch.gui.dialogs.ItemDialog;
import dk.jalrolix.dispatch.gui.dialogs.LocationDialog;
import dk.jalrolix.dispatch.gui.dialogs.RouteDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.InvoiceTableModel.InvoiceFilterType;
import dk.jalrolix.dispatch.gui.tabs.InvoiceTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.ItemService;
import dk.jalrolix.dispatch.items.ItemUtil;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.LocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Dialogs of the admin tab in the running Sympa client, on the tenant's shipped settings
 * (t1/properties: the locations tab, the editor views and the invoice module), each stored on the server,
 * and the invoicing tab.
 */
class AdminDialogsTest {

	/**
	 * Clicks the first button whose text equals the label; doClick runs its listeners at once, so
	 * callers invoke this on the event thread.
	 */
	private static void click(Container in, String text) {
		find(in, JButton.class, b -> text.equals(b.getText())).doClick();
	}

	/** The admin tab's page of that title. */
	private static Container adminPage(SympaClient c, String title) throws Exception {
		// Waits for a tabbed pane in the frame that has a tab of this title, then returns that
		// tab's component; titles are the client's translated texts.
		JTabbedPane admin = waitFor(() -> find(c.frame, JTabbedPane.class, p -> p.indexOfTab(title) >= 0));
		return (Container) admin.getComponentAt(admin.indexOfTab(title));
	}

	/** As a click on the resource in the combo's list picks it. */
	private static void pick(ResourceComboBox<?> combo, String id) {
		// Selects every index whose resource has the id, skipping null entries; with two matches
		// the last stays selected, and with none the selection is left as it was.
		IntStream.range(0, combo.getItemCount()).filter(i -> combo.getResourceAt(i) != null && id.equals(combo.getResourceAt(i).getId()))
				.forEach(combo::setSelectedIndex);
	}

	@Test
	void aLocationIsMadeAndRenamedInTheLocationsTabsDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		Container tab = adminPage(c, GuiConstants.locations());
		// invokeLater keeps the test thread free while the dialog opened by the button is shown;
		// the test then finds it by waiting for the window.
		SwingUtilities.invokeLater(() -> click(tab, GuiConstants.create()));
		Window create = waitFor(() -> window(w -> w instanceof LocationDialog));
		SwingUtilities.invokeAndWait(() -> {
			// The address typed (which unticks its approval), then approved
			AttributeTextField written = find(find(create, AttributeGeoLocation.class, f -> true), AttributeTextField.class, f -> true);
			written.setText("Havnen 1, 8000 Aarhus C");
			// setText fires no key event, so a synthetic key release lets the field's key
			// listeners run as after typing, which unticks the approval; the checkbox click below
			// ticks it again.
			written.dispatchEvent(new KeyEvent(written, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
			find(create, JCheckBox.class, b -> true).doClick();
			// The name field is the one text field that is not inside the geolocation component.
			type(find(create, AttributeTextField.class, f -> !(f.getParent() instanceof AttributeGeoLocation)), "Kontor Nord");
			click(create, GuiConstants.create());
		});
		// Polls the server's location service, not the client's, so the location is known to be
		// stored.
		Location made = waitFor(() -> c.server.locationService.getResources().stream().filter(l -> "Kontor Nord".equals(l.getProperty("name"))).findFirst().orElse(null));

		// A double click on its row opens it
		JTable table = find(tab, JTable.class, t -> true);
		ResourceTableModel<?> model = (ResourceTableModel<?>) table.getModel();
		waitFor(() -> model.getRow(made.getId()) != -1 && table.getRowCount() == model.getRowCount()); // the view takes the row in a little later
		doubleClick(table, model.getRow(made.getId()));
		Window edit = waitFor(() -> window(w -> w instanceof LocationDialog));
		AttributeTextField name = find(edit, AttributeTextField.class, f -> !(f.getParent() instanceof AttributeGeoLocation));
		// The edit dialog loads its values after it appears, so the new name is typed only once
		// the old one is shown; typing earlier could be overwritten by the load.
		waitFor(() -> "Kontor Nord".equals(name.getText()));
		SwingUtilities.invokeAndWait(() -> {
			type(name, "Kontor Syd");
			click(edit, GuiConstants.update());
		});
		// The same id now carries the new name, so update changed the location instead of creating
		// another.
		waitFor(() -> "Kontor Syd".equals(c.server.locationService.getResource(made.getId()).getProperty("name")));
	}

	@Test
	void aDebtorIsMadeAndRenamedInTheDebtorsTabsDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		Container tab = adminPage(c, GuiConstants.standardDebitorsTab());
		SwingUtilities.invokeLater(() -> click(tab, GuiConstants.create()));
		Window create = waitFor(() -> window(w -> w instanceof DebtorDialog));
		SwingUtilities.invokeAndWait(() -> {
			List<AttributeTextField> fields = find(create, AttributeTextField.class); // name, external id, rate
			type(fields.get(0), "Aarhus Kommune");
			type(fields.get(1), "AK-1");
			type(fields.get(2), "350");
			click(create, GuiConstants.create());
		});
		// As the server's data API gives it (it has no debtors without the invoice module)
		String id = waitFor(() -> debtor(c, "Aarhus Kommune")).getString("id");

		JTable table = find(tab, JTable.class, t -> true);
		ResourceTableModel<?> model = (ResourceTableModel<?>) table.getModel();
		waitFor(() -> model.getRow(id) != -1 && table.getRowCount() == model.getRowCount()); // the view takes the row in a little later
		doubleClick(table, model.getRow(id));
		Window edit = waitFor(() -> window(w -> w instanceof DebtorDialog));
		// The first text field of the dialog is the name, as in the create dialog.
		AttributeTextField name = find(edit, AttributeTextField.class, f -> true);
		waitFor(() -> "Aarhus Kommune".equals(name.getText()));
		SwingUtilities.invokeAndWait(() -> {
			type(name, "Aarhus Kommune Syd");
			click(edit, GuiConstants.update());
		});
		// The external id typed at creation survives the rename, showing that update kept the
		// other fields.
		assertEquals("AK-1", waitFor(() -> debtor(c, "Aarhus Kommune Syd")).getString("externalDebtorId"));
	}

	@Test
	void theInvoicingTabListsTodaysVisitFromTheMonthsFirstDayToToday() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		// Takes the first route the server holds for the employee set up by SympaClient; get(0)
		// needs at least one.
		String route = c.server.routeService.getResourcesBySource(Employee.class, c.jens.getId()).get(0).getId();
		c.put(new ServiceVisitJSONUtil(null, null), ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v-invoice", c.project,
				c.trip1, route, new WhenDate(LocalDate.now(), 480, 30), Map.of(), Version.getNullVersion()));
		// The tab's own dates (the month's first day to today), its view switched to all lines
		InvoiceTabToolbar toolbar = waitFor(() -> find(c.frame, InvoiceTabToolbar.class, t -> true));
		// Switching the filter to ALL lists every line, so the new visit shows whatever its
		// invoicing state.
		SwingUtilities.invokeAndWait(() -> find(toolbar, JComboBox.class, b -> true).setSelectedItem(InvoiceFilterType.ALL));
		ResourceTableModel<?> model = (ResourceTableModel<?>) find(toolbar.getParent(), JTable.class, t -> true).getModel();
		// The cast relies on every resource of this model being an InvoiceCandidate; the match is
		// by the visit's id as source id.
		waitFor(() -> model.getResources().stream().anyMatch(r -> "v-invoice".equals(((InvoiceCandidate) r).getSourceId())));
	}

	@Test
	void theInvoicingTabTakesAFromDateAfterItClearedTheToDate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		InvoiceTabToolbar toolbar = waitFor(() -> find(c.frame, InvoiceTabToolbar.class, t -> true));
		// Both date fields are read once; later steps set them through these references.
		List<AttributeDate> dates = find(toolbar, AttributeDate.class); // from, to
		try {
			SwingUtilities.invokeAndWait(() -> {
				dates.get(0).setDate(LocalDate.now().minusMonths(2)); // today is over 40 days on, so the to date is cleared
				// A failed assertion inside invokeAndWait reaches the test wrapped in an
				// InvocationTargetException.
				assertEquals(null, dates.get(1).getLocalDate());
				// With the to date empty, a later from date is still taken.
				dates.get(0).setDate(LocalDate.now().minusMonths(2).plusDays(1));
			});
		} finally { // back to the tab's own dates
			// The finally block sets the tab's default range back even when the checks above fail,
			// so later tests on this shared client see it.
			SwingUtilities.invokeAndWait(() -> {
				dates.get(1).setDate(LocalDate.now());
				dates.get(0).setDate(LocalDate.now().withDayOfMonth(1));
			});
		}
	}

	/**
	 * Reads every debtor since 0 and returns the data object of the first one with this name; each
	 * list entry is a map around a data object, and any failure gives null so that waitFor polls
	 * again.
	 */
	private static JSONObject debtor(SympaClient c, String name) {
		try {
			return c.server.get("/resources/debtor/ids?since=0").getJSONObject("data").getJSONArray("debtors").toList().stream()
					.map(d -> new JSONObject((Map<?, ?>) d).getJSONObject("data")).filter(d -> name.equals(d.getString("name"))).findFirst().orElse(null);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void aRouteMadeInItsDialogHasItsDayGroupsLocationAndCustomer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		// Location and customer are put on the server through the data API as the admin.
		c.put(new LocationJSONUtil(), new Location("l-lager", new UnknownGeoLocation("Kajen 2, 8000 Aarhus C"), Map.of("name", "Lageret"), Version.getNullVersion()));
		c.put(new CustomerJSONUtil(), CustomerFactory.createCustomer("t-lager", "Lagerarbejde", List.of(), Map.of("type", "Internal")));
		// The dialog's combo boxes read the client's services, so the test waits until both
		// resources have reached the client.
		waitFor(() -> c.sm.getLocationService().getResource("l-lager") != null && c.sm.getCustomerService().getResource("t-lager") != null);
		// As the routes tab's create button opens it (modal)
		SwingUtilities.invokeLater(() -> new RouteDialog(c.sm, c.frame.getRootPane(), "Rute"));
		Window dialog = waitFor(() -> window(w -> w instanceof RouteDialog));
		SwingUtilities.invokeAndWait(() -> {
			// The exact-class match skips subclasses of AttributeTextField, leaving the route's
			// name field.
			type(find(dialog, AttributeTextField.class, f -> f.getClass() == AttributeTextField.class), "Rute Havn");
			// Ticks every day group; after each click the text colour must differ from its
			// parent's background so the tick stays visible.
			find(find(dialog, AttributeDayGroup.class, f -> true), JCheckBox.class).forEach(b -> {
				b.doClick();
				assertNotEquals(b.getParent().getBackground(), b.getForeground(), "a ticked day group is drawn in the background colour");
			});
			pick(find(dialog, LocationComboBox.class, f -> true), "l-lager");
			pick(find(dialog, TaskComboBox.class, f -> true), "t-lager");
			click(dialog, GuiConstants.create());
		});
		Route route = waitFor(() -> c.server.routeService.getResources().stream().filter(r -> "Rute Havn".equals(r.getName())).findFirst().orElse(null));
		// With both groups ticked, the route stores their names comma-joined in this order.
		assertEquals("Week days,Week end", route.getProperty("ActiveOnDayGroups"));
		assertEquals("l-lager", route.getProperty("location"));
		assertEquals("t-lager", route.getProperty("routeCustomer"));
	}

	@Test
	void anItemRenamedKeepsItsColourAndAChangedColourIsStored() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		ItemService items = ItemUtil.getItemService(c.server.propertyService); // the server's, kept current
		// The item is stored straight through the server's item service, with the service user's
		// version modifier.
		items.setItem("i-red", "Nøgle", Map.of("color", "-65536"), c.server.propertyService.getVersionModifierFactory().getVersionModifier(Version.Users.service));
		// The name field is the text field that is not the colour field.
		edit(c, "Nøgle", dialog -> type(find(dialog, AttributeTextField.class, f -> !(f instanceof AttributeColor)), "Nøgle til kontor"));
		waitFor(() -> "Nøgle til kontor".equals(items.getResource("i-red").getName()));
		// The rename alone leaves the stored colour as it was set.
		assertEquals("-65536", items.getResource("i-red").getProperty("color"));
		// as the colour chooser sets it
		edit(c, "Nøgle til kontor", dialog -> find(dialog, AttributeColor.class, f -> true).setText("-16776961"));
		waitFor(() -> "-16776961".equals(items.getResource("i-red").getProperty("color")));
	}

	/** The item opened as a double click on its row in the items tab opens it (modal), changed and saved. */
	private static void edit(SympaClient c, String name, Consumer<Window> change) throws Exception {
		// Waits until the client's item service holds the item under the expected name, so the
		// second edit starts from the renamed item.
		Item held = waitFor(() -> Optional.ofNullable(c.sm.getItemService().getResource("i-red")).filter(i -> name.equals(i.getName())).orElse(null));
		// invokeLater keeps the test thread free while the modal dialog is shown.
		SwingUtilities.invokeLater(() -> new ItemDialog(c.frame.getRootPane(), c.sm, held).setVisible(true));
		Window dialog = waitFor(() -> window(w -> w instanceof ItemDialog));
		// The dialog fills its fields after showing; the change is made only once the name has
		// loaded.
		waitFor(() -> name.equals(find(dialog, AttributeTextField.class, f -> !(f instanceof AttributeColor)).getText()));
		SwingUtilities.invokeAndWait(() -> {
			// The change and the update click run in one event-thread task, so nothing can reload
			// the fields between them.
			change.accept(dialog);
			click(dialog, GuiConstants.update());
		});
	}
}
