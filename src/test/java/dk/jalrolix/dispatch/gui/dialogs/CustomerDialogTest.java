/*
 * Opens the client's real dialogs for customers, agreements, packages, visits, visit profiles and
 * employees, and checks what each save leaves on a test server started once for the class.
 * client() wires the real HTTP proxies into a Mockito ServiceManager built with RETURNS_MOCKS, so
 * each test starts from the same wiring and then stubs extra services or factories before it opens
 * a dialog. Dialogs are built or shown on the Swing thread. A modal dialog is opened with
 * invokeLater and then found by polling Window.getWindows() or through waitFor, so the test thread
 * is not blocked. Results are read back over raw HTTP, and because the "since=0" lists hold every
 * stored version, edits are checked on the entry with the highest version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.type;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.Gender;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementAttributeFactory;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementDescription;
import dk.jalrolix.dispatch.attribute.renderer.AttributeRenderer;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerAddress1;
import dk.jalrolix.dispatch.customer.attributes.CustomerAttributeFactory;
import dk.jalrolix.dispatch.customer.attributes.CustomerName;
import dk.jalrolix.dispatch.customer.attributes.CustomerPreferredGender;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employee.attributes.EmployeeAttributeFactory;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeDoubleField;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.editor.AttributeSelectionPanel;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServicePackageComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.servicevisit.ServiceVisitDialog;
import dk.jalrolix.dispatch.gui.servicevisit.ServiceVisitFamilyPanel;
import dk.jalrolix.dispatch.gui.tabs.VisitProfileTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProviderFactory;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageService;
import dk.jalrolix.dispatch.servicepackage.ServicePackageUtil;
import dk.jalrolix.dispatch.smartboard.webclient.CalendarServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.EmployeeServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoDistanceServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.NoteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ResourceGroupServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ServiceAgreementServiceProxy;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeliveryDays;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.track.position.WGS84Position;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;
import dk.jalrolix.track.position.WGS84Position;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The customer dialog as the customers tab opens it, saving through the client's customer proxy to
 * a server started here: a customer typed in and created comes back from the server, and the
 * dialog opened again on it saves a changed name. With the required name left empty the dialog
 * stays open, the field shows the invalid colour and nothing is sent (the dialogs' only sign of
 * a missing required value). The agreement dialog a customer's create button opens saves its
 * own way, through its frequency panel and the agreement proxy: created and edited the same way;
 * with the factories the client registers and the views t1 ships, its package is picked from the
 * tenant's packages, its responsible employee by name and its delivery days from their list.
 * An active agreement that supports another opens with its frequency locked.
 * A customer's preferred gender is picked from the enum's list.
 * A customer's address approved, then checked and approved again, is saved with the customer.
 * A package is created (not while its minutes run backwards) and renamed in its own dialog, which
 * saves through the base dialog and the package service.
 * A visit is created for a customer's agreement through the visit dialog and the route calendar
 * proxy, then opened again and its minutes changed.
 * A customer's visit profile goal is saved with its dialog's button, over none of the customer's other
 * fields, and the dialog opens again on it.
 * An inactive customer's dialog, which shows no save button, saves nothing on Ctrl+Enter either.
 * An employee's dialog saves a changed name with both of her addresses.
 */
class CustomerDialogTest {

	/**
	 * Static, so the single server started in startServer keeps its data here for every test in
	 * the class; the tests tell their data apart by distinct customer and resource ids.
	 */
	@TempDir
	static Path home;

	private static TestServer server;
	private static String key;

	@BeforeAll
	static void startServer() throws Exception {
		// login() returns the session key that every raw HTTP read in this class sends under
		// TestServer.KEY.
		server = new TestServer(home, "d1").start();
		key = server.login();
	}

	@AfterAll
	static void restore() {
		// Stops the server, then clears the JVM-wide authentication header property and the tenant
		// thread context that the login left behind.
		server.restore();
		System.clearProperty(AuthenticationTokenUtil.getHeaderName());
		TenantExecutors.clearTenantThreadContext();
	}

	/** The client's services for the logged-in admin; the dialog's editor shows name and phone. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ServiceManager client() {
		// Without a display the Swing dialogs cannot be shown, so every test that calls client()
		// is skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		untranslatedTexts();
		// All proxies share this one property service, so views and property sets written through
		// it are seen by the factories built from it.
		PropertyServiceProxy properties = server.clientProperties(key);
		GeoLocationServiceProxy geo = new GeoLocationServiceProxy(server.url, new GeoLocationJSONUtil(), properties);
		geo.setOnline(server.url, true);
		CustomerServiceProxy customers = new CustomerServiceProxy(server.url, new CustomerJSONUtil(), geo);
		customers.setOnline(server.url, true);
		// The agreement proxy is fed the customer proxy's update stream and its JSON utility
		// resolves customers through that proxy, so the customers must be wired before the
		// agreements.
		ServiceAgreementServiceProxy agreements = new ServiceAgreementServiceProxy(server.url,
				new ServiceAgreementJSONUtil(customers, properties), customers.resourceUpdated(), geo);
		agreements.setOnline(server.url, true);
		DayTimeIntervalUtil dayTimes = new DayTimeIntervalUtil(properties);
		ResourceService none = mock(ResourceService.class);
		// The only report on the agreement factory is "editor", holding just the description
		// attribute.
		ServiceAgreementAttributeFactory agreementFactory = new ServiceAgreementAttributeFactory(null, none, properties, none, none, none, none, null, null, dayTimes);
		agreementFactory.addReport(new ResourceReport<>("editor", "editor", List.<ResourceAttribute<ServiceAgreement>>of(new ServiceAgreementDescription()), List.of("description"), false));
		CustomerAttributeFactory factory = new CustomerAttributeFactory(null, mock(ResourceService.class), properties, null, null, null);
		// The customer editor report holds only CustomerName, which is why name(dialog) can take
		// inputs.get(0).
		factory.addReport(new ResourceReport<>("editor", "editor", List.<ResourceAttribute<Customer>>of(new CustomerName()), List.of("name"), false));

		// RETURNS_MOCKS makes every getter that is not stubbed below return a mock instead of
		// null, so the dialogs can reach services the tests do not care about.
		ServiceManager sm = mock(ServiceManager.class, RETURNS_MOCKS);
		when(sm.getFactory(Customer.class)).thenReturn(factory);
		when(sm.getResourceService(Customer.class)).thenReturn((ResourceService) customers);
		when(sm.getCustomerService()).thenReturn(customers);
		when(sm.getFactory(ServiceAgreement.class)).thenReturn(agreementFactory);
		when(sm.getResourceService(ServiceAgreement.class)).thenReturn((ResourceService) agreements);
		when(sm.getServiceAgreementService()).thenReturn(agreements);
		when(sm.getDayTimeIntervalUtil()).thenReturn(dayTimes);
		RouteServiceProxy routes = new RouteServiceProxy(server.url, properties);
		routes.setOnline(server.url, true);
		// The visit calendar needs real agreement, customer and route proxies; the employee, day
		// route, distance, rota and note collaborators are mocks.
		CalendarServiceProxy calendars = new CalendarServiceProxy(server.url, agreements, customers, mock(EmployeeService.class, RETURNS_MOCKS),
				routes, mock(DayRouteService.class, RETURNS_MOCKS), mock(GeoDistanceServiceProxy.class), mock(Rota.class, RETURNS_MOCKS), mock(NoteServiceProxy.class));
		RotaCalendar visits = calendars.getDefaultRouteCalendar();
		((WebClient) visits).setOnline(server.url, true);
		when(sm.getRouteService()).thenReturn(routes);
		when(sm.getResourceService(Route.class)).thenReturn((ResourceService) routes);
		when(sm.getRouteCalendar()).thenReturn(visits);
		when(sm.getResourceService(ServiceVisit.class)).thenReturn((ResourceService) visits);
		// Every customer is treated as External, whatever is passed in.
		when(sm.getCustomerType(any())).thenReturn(Customer.Type.External);
		when(sm.getResourceGroupController()).thenReturn(new ResourceGroupController(Set.of(), mock(User.class), true));
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getGeoLocationService()).thenReturn(geo);
		when(sm.getModuleService()).thenReturn(ModuleUtil.getModuleService(properties));
		when(sm.getLoggedInEmployee()).thenReturn(null);
		// Context points are enabled for any key, so no dialog feature is hidden behind one.
		when(sm.isContextPointEnabled(anyString())).thenReturn(true);
		// Stamped with the admin's external system id, as the client's ServiceManager does.
		when(sm.getVersionModifier()).thenAnswer(i -> DefaultVersionModifierFactory.getVersionModifier(Version.getNullVersion(), "System administrator", false));
		// Both modifiers stamp writes with the same user name; the overload that takes a version
		// builds on that version, the other starts from the null version for new resources.
		when(sm.getVersionModifier(any(Version.class))).thenAnswer(i -> DefaultVersionModifierFactory.getVersionModifier(i.getArgument(0), "System administrator", false));
		return sm;
	}

	/**
	 * Reads /resources/{type}/ids?since=0, takes the array named by list under "data", and returns
	 * each element's inner "data" object; for example ("customer", "customers") yields one JSON
	 * object per stored customer version.
	 */
	private static List<JSONObject> onServer(String type, String list) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url
				+ "/resources/" + type + "/ids?since=0")).header(TestServer.KEY, key).build(), HttpResponse.BodyHandlers.ofString());
		JSONArray items = new JSONObject(r.body()).getJSONObject("data").getJSONArray(list);
		return IntStream.range(0, items.length()).mapToObj(i -> items.getJSONObject(i).getJSONObject("data")).toList();
	}

	private static List<JSONObject> customersOnServer() throws Exception {
		return onServer("customer", "customers");
	}

	private static CustomerDialog open(ServiceManager sm, Customer customer) throws Exception {
		CustomerDialog[] dialog = new CustomerDialog[1];
		// Built on the Swing thread; the one-element array carries the dialog out of the lambda.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new CustomerDialog(null, sm, customer));
		return dialog[0];
	}

	/** The agreement dialog is modal and shows itself, as the customer dialog's create button opens it. */
	private static ServiceAgreementDialog openAgreement(ServiceManager sm, Customer customer, ServiceAgreement sa) throws Exception {
		// invokeLater is needed because the dialog is modal and shows itself, so invokeAndWait
		// would block until it closed.
		SwingUtilities.invokeLater(() -> ResourceDialogFactory.getServiceAgreementDialog(null, sm, customer, sa));
		// Polls every 20 ms, 250 times (about 5 seconds), for a showing agreement dialog, and
		// fails if none appears.
		for (int i = 0; i < 250; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof ServiceAgreementDialog d && d.isShowing()) {
					return d;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the agreement dialog did not open");
	}

	/** The editor's name field, the only input the editor report lays out. */
	private static AttributeTextField name(CustomerDialog dialog) {
		// Holds only while the customer factory's editor report lays out just the name; a test
		// that adds fields keeps CustomerName first so that index 0 is still the name.
		return (AttributeTextField) dialog.inputs.get(0);
	}

	@Test
	void customerIsCreatedAndEditedThroughTheDialog() throws Exception {
		ServiceManager sm = client();
		CustomerDialog create = open(sm, null);
		SwingUtilities.invokeAndWait(() -> {
			name(create).setText("Anna Hansen");
			create.actionButton.doClick();
		});
		// After a create the action switches to Update and resourceId holds the new id, which the
		// lookup on the server uses.
		assertEquals(ResourceDialog.Action.Update, create.action); // created, the dialog stays open to edit
		JSONObject created = customersOnServer().stream().filter(c -> c.getString("id").equals(create.resourceId)).findFirst().orElseThrow();
		assertEquals("Anna Hansen", created.getString("fullname"));
		SwingUtilities.invokeAndWait(create::closeDialog);

		// Opened again from the table on the customer the client holds, as a double click does.
		CustomerDialog edit = open(sm, sm.getCustomerService().getResource(create.resourceId));
		// Waits up to 100 × 20 ms for the name field to fill, since the dialog fills it later
		// through the event queue.
		for (int i = 0; i < 100 && name(edit).getText().isEmpty(); i++) {
			Thread.sleep(20); // the customer's values are filled in from the event queue
		}
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Anna Hansen", name(edit).getText());
			name(edit).setText("Anna B. Hansen");
			edit.actionButton.doClick();
		});
		// A successful update closes the dialog, unlike the create above, which leaves it open.
		assertFalse(edit.isVisible());
		JSONObject edited = customersOnServer().stream().filter(c -> c.getString("id").equals(create.resourceId)).findFirst().orElseThrow();
		assertEquals("Anna B. Hansen", edited.getString("fullname"));
		// The server marks a resource that has been saved again as Modified.
		assertEquals("Modified", edited.getString("state"));
	}

	@Test
	void emptyRequiredNameKeepsTheDialogOpenAndSendsNothing() throws Exception {
		// The dialog opens empty, so the required name field is blank when save is clicked.
		CustomerDialog dialog = open(client(), null);
		// The customer count is taken before the click, so any customer the click sent would
		// change it.
		int before = customersOnServer().size();
		SwingUtilities.invokeAndWait(() -> dialog.actionButton.doClick());
		assertTrue(dialog.isVisible());
		// The invalid colour on the field is the only sign of the missing value, so it is checked
		// directly.
		assertEquals(AttributeInput.INVALID_COLOR, name(dialog).getBackground());
		assertEquals(before, customersOnServer().size());
		SwingUtilities.invokeAndWait(dialog::closeDialog);
	}

	@Test
	void inactiveCustomersDialogSavesNothingOnCtrlEnter() throws Exception {
		ServiceManager sm = client();
		// The "inactive" state is given in the customer's property map when it is created.
		sm.getCustomerService().setResource(CustomerFactory.createCustomer("inactive-customer", "Anna", List.of(), Map.of("state", "inactive")), sm.getVersionModifier());
		CustomerDialog edit = open(sm, sm.getCustomerService().getResource("inactive-customer"));
		waitFor(() -> name(edit).getText().equals("Anna")); // filled in from the event queue
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(edit.actionButton.isVisible()); // an inactive customer's dialog offers no save
			name(edit).setText("Anna B.");
			// Ctrl+Enter, as typed in the name field
			name(edit).dispatchEvent(new KeyEvent(name(edit), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, '\n'));
		});
		assertTrue(edit.isVisible());
		// Takes the highest stored version, so a save sent by Ctrl+Enter would show up here as a
		// new fullname.
		JSONObject stored = customersOnServer().stream().filter(c -> c.getString("id").equals("inactive-customer"))
				.max(Comparator.comparingLong(c -> c.getLong("version"))).orElseThrow();
		assertEquals("Anna", stored.getString("fullname"));
		SwingUtilities.invokeAndWait(edit::closeDialog);
	}

	@Test
	void preferredGenderIsPickedFromItsList() throws Exception {
		ServiceManager sm = client();
		// A second "editor" report adding the gender field; CustomerName stays first, so
		// name(create) still finds the name.
		sm.getFactory(Customer.class).addReport(new ResourceReport<>("editor", "editor",
				List.<ResourceAttribute<Customer>>of(new CustomerName(), new CustomerPreferredGender()), List.of("name", "preferredGender"), false));
		CustomerDialog create = open(sm, null);
		SwingUtilities.invokeAndWait(() -> {
			name(create).setText("Bodil Holm");
			// The first AttributeCombobox is the gender list, and the enum constant's name is the
			// item that is selected.
			find(create.getContentPane(), AttributeCombobox.class).get(0).setSelectedItem(Gender.Female.name()); // picked in its list
			create.actionButton.doClick();
		});
		JSONObject created = customersOnServer().stream().filter(c -> c.getString("id").equals(create.resourceId)).findFirst().orElseThrow();
		// Extra attributes are stored as a JSON string under "properties", so that string is
		// parsed again before the gender key is read.
		assertEquals("Female", new JSONObject(created.getString("properties")).getString("preferredGender"));
		SwingUtilities.invokeAndWait(create::closeDialog);
	}

	@Test
	void anAddressCheckedAfterItsApprovalIsSavedWithTheCustomer() throws Exception {
		ServiceManager sm = client();
		sm.getFactory(Customer.class).addReport(new ResourceReport<>("editor", "editor",
				List.<ResourceAttribute<Customer>>of(new CustomerName(), new CustomerAddress1()), List.of("name", "address1"), false));
		// A spy keeps the real proxy but replaces geocoding below; it is stubbed back into sm so
		// the dialog uses the spy.
		GeoLocationServiceProxy geo = spy((GeoLocationServiceProxy) sm.getGeoLocationService()); // the geocoder finds the address
		// Geocoding completes at once with a location built from the call's two string arguments,
		// a fixed address and a fixed position, so no outside geocoder is contacted.
		doAnswer(i -> CompletableFuture.completedFuture(GeoLocationFactory.createGeoLocation((String) i.getArgument(0), (String) i.getArgument(1),
				"Havnen 1, 8000 Aarhus C", new WGS84Position(56.15, 10.2, 0), Map.of(), Version.getNullVersion())))
				.when(geo).requestGeoEncoding(anyString(), anyString());
		when(sm.getGeoLocationService()).thenReturn(geo);
		CustomerDialog create = open(sm, null);
		SwingUtilities.invokeAndWait(() -> {
			name(create).setText("Carl Berg");
			AttributeGeoLocation address = find(create.getContentPane(), AttributeGeoLocation.class).get(0);
			AttributeTextField written = find(address, AttributeTextField.class).get(0);
			written.setText("Havnen 1, 8000 Aarhus C"); // typed, which unticks its approval
			// A KEY_RELEASED event follows setText so that the field reacts as it would to typing.
			written.dispatchEvent(new KeyEvent(written, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
			JCheckBox approve = find(address, JCheckBox.class).get(0);
			// The first JCheckBox is the approval and the first JButton is the check; the clicks
			// go approve, check, approve, in that order.
			approve.doClick(); // approved, then checked, then approved again
			find(address, JButton.class).get(0).doClick();
			approve.doClick();
			create.actionButton.doClick();
		});
		JSONObject created = customersOnServer().stream().filter(c -> c.getString("id").equals(create.resourceId)).findFirst().orElseThrow();
		JSONArray addresses = created.getJSONObject("geoLocations").getJSONObject("data").getJSONArray("geolocations");
		// Exactly one stored address is expected; the whole customer JSON is the failure message,
		// so a mismatch shows what was saved.
		assertEquals(1, addresses.length(), created.toString());
		SwingUtilities.invokeAndWait(create::closeDialog);
	}

	@Test
	void serviceAgreementIsCreatedAndEditedThroughItsDialog() throws Exception {
		ServiceManager sm = client();
		Customer anna = CustomerFactory.createCustomer("sa-customer", "Anna", List.of(), Map.of());
		sm.getCustomerService().setResource(anna, sm.getVersionModifier());
		// Opened with a null agreement, the dialog creates a new one for Anna.
		ServiceAgreementDialog create = openAgreement(sm, anna, null);
		SwingUtilities.invokeAndWait(() -> {
			create.descriptionField.setText("Morgenbesøg");
			create.saPanel.durationField.setText("30");
			create.actionButton.doClick();
		});
		// A saved agreement closes its dialog, both on create and on edit.
		assertFalse(create.isVisible());
		// The agreement is found by its customer id, since its new id is known only from the
		// server.
		JSONObject created = onServer("serviceagreement", "serviceagreements").stream().filter(a -> a.getString("customer").equals("sa-customer")).findFirst().orElseThrow();
		assertEquals("Morgenbesøg", created.getString("description"));
		assertEquals(30, created.getInt("duration"));

		// The edit starts from the proxy's copy of the stored agreement so its version matches the
		// server's.
		ServiceAgreement held = sm.getServiceAgreementService().getResource(created.getString("id"));
		ServiceAgreementDialog edit = openAgreement(sm, anna, held);
		SwingUtilities.invokeAndWait(() -> {
			edit.descriptionField.setText("Morgenbesøg og bad");
			edit.saPanel.durationField.setText("45");
			edit.actionButton.doClick();
		});
		assertFalse(edit.isVisible());
		JSONObject edited = onServer("serviceagreement", "serviceagreements").stream().filter(a -> a.getString("id").equals(created.getString("id"))).findFirst().orElseThrow();
		assertEquals("Morgenbesøg og bad", edited.getString("description"));
		assertEquals(45, edited.getInt("duration"));
	}

	@Test
	void supportingAgreementsScheduleIsLockedInItsDialog() throws Exception {
		ServiceManager sm = client();
		Customer anna = CustomerFactory.createCustomer("support-customer", "Anna", List.of(), Map.of());
		sm.getCustomerService().setResource(anna, sm.getVersionModifier());
		Hours hours = new Hours();
		// Every weekday gets the same When(8 * 60, 120), so the agreement is active on every day
		// of the week.
		for (DayOfWeek day : DayOfWeek.values()) {
			hours.setHour(day, new When(8 * 60, 120));
		}
		// An active agreement that supports another, as the agreements tab opens it
		ServiceAgreement support = ServiceAgreementFactory.createServiceAgreement("support-sa", LocalDate.now().minusDays(7), null, anna, "Second helper",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(),
				ServiceRelationType.createRelations(ServiceRelationType.Supporting, "main-sa"), Version.getNullVersion());
		ServiceAgreementDialog dialog = openAgreement(sm, anna, support);
		SwingUtilities.invokeAndWait(() -> {
			// This check shows the dialog is editable as a whole, so a locked frequency is a rule
			// about that field alone.
			assertTrue(dialog.saPanel.durationField.isEnabled()); // the agreement is editable
			List<JComboBox> frequency = find(dialog.saPanel.visitFrequencyField, JComboBox.class);
			// Without this, the following forEach would pass on an empty list.
			assertFalse(frequency.isEmpty());
			frequency.forEach(combo -> assertFalse(combo.isEnabled(), "the frequency stays locked"));
		});
		SwingUtilities.invokeAndWait(dialog::closeDialog);
	}

	/** Sets a view of the tenant's, as the view editor saves it. */
	private static void view(ServiceManager sm, String set, String view) {
		// Writes under the key "r:editor", the view the dialogs read.
		view(sm, set, "r:editor", view);
	}

	private static void view(ServiceManager sm, String set, String key, String view) {
		PropertyServiceProxy properties = (PropertyServiceProxy) sm.getPropertyService();
		// The modifier builds on the set's current version, which the proxy holds for that
		// property set.
		properties.setResourceProperty(set, key, view, sm.getVersionModifier(properties.getResource(set).getVersion()));
	}

	/** Sets the set's views as t1 ships them (t1/properties). */
	private static void shippedViews(ServiceManager sm, String set) throws Exception {
		Properties shipped = new Properties();
		// Loaded as XML properties from t1/properties/<set>.prop, relative to the working
		// directory, and each key is written into the tenant's set of that name.
		try (InputStream in = Files.newInputStream(Path.of("t1/properties", set + ".prop"))) {
			shipped.loadFromXML(in);
		}
		shipped.stringPropertyNames().forEach(key -> view(sm, set, key, shipped.getProperty(key)));
	}

	/** The tenant's packages, and the agreement's and package's factories as the client registers them (PlanAFrame). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ServicePackageService registerFactories(ServiceManager sm) {
		PropertyServiceProxy properties = (PropertyServiceProxy) sm.getPropertyService();
		// The package service is derived from the shared property service; packages are kept as a
		// property set, as packageOnServer reads them.
		ServicePackageService packages = ServicePackageUtil.getServicePackageService(properties);
		when(sm.getServicePackageService()).thenReturn(packages);
		when(sm.getResourceService(ServicePackage.class)).thenReturn((ResourceService) packages);
		// The RotaVisit service is a mock with RETURNS_MOCKS, since a factory fetches it by
		// source.
		when(sm.getResourceService(RotaVisit.class)).thenReturn(mock(RotaService.class, RETURNS_MOCKS)); // a factory takes it by source
		ResourceAttributeFactoryController controller = new ResourceAttributeFactoryController();
		// The provider factory's default answer forwards every call to sm.getResourceService with
		// its first argument, so any service the factories ask for comes from the stubs above.
		ResourceProviderFactory f = mock(ResourceProviderFactory.class, i -> sm.getResourceService(i.getArgument(0)));
		AttributeRenderer.setupAttributeFactories(controller, f, properties, mock(ActivityLogService.class, RETURNS_MOCKS),
				null, mock(VisitProfileProvider.class), mock(VisitProfileProvider.class), GuiConstants.getInstance());
		// Replaces the simple agreement factory from client() with the fully set-up one, so the
		// shipped views' package, employee and delivery-day inputs are laid out.
		when(sm.getFactory(ServiceAgreement.class)).thenReturn(controller.getFactory(ServiceAgreement.class));
		when(sm.getFactory(ServicePackage.class)).thenReturn(controller.getFactory(ServicePackage.class));
		return packages;
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void serviceAgreementsPackageAndResponsibleArePickedInItsDialog() throws Exception {
		ServiceManager sm = client();
		EmployeeServiceProxy employees = new EmployeeServiceProxy(server.url, new EmployeeJSONUtil(), (GeoLocationServiceProxy) sm.getGeoLocationService());
		employees.setOnline(server.url, true);
		// Bente Jensen, id e1, is saved on the server before the dialog opens, so the employee
		// list can offer her.
		employees.setResource(EmployeeFactory.createEmployee("e1", "Bente Jensen", List.of(), Map.of()), sm.getVersionModifier());
		when(sm.getEmployeeService()).thenReturn(employees);
		when(sm.getResourceService(Employee.class)).thenReturn((ResourceService) employees);
		shippedViews(sm, "attributesServiceAgreement");
		// The package pk1 is saved through the package service that registerFactories returns.
		registerFactories(sm).setResource(ServicePackageUtil.createServicePackage("pk1", "Morgenpakke", Map.of()), sm.getVersionModifier());
		Customer anna = CustomerFactory.createCustomer("package-customer", "Anna", List.of(), Map.of());
		sm.getCustomerService().setResource(anna, sm.getVersionModifier());

		ServiceAgreementDialog create = openAgreement(sm, anna, null);
		ServicePackageComboBox combo = find(create.getContentPane(), ServicePackageComboBox.class).get(0);
		EmployeeComboBox responsible = find(create.getContentPane(), EmployeeComboBox.class).get(0);
		// The delivery-day list is the AttributeCombobox whose items include the name of
		// DeliveryDays.Weekdays.
		AttributeCombobox deliveryDays = find(create.getContentPane(), AttributeCombobox.class,
				b -> IntStream.range(0, b.getItemCount()).anyMatch(i -> DeliveryDays.Weekdays.name().equals(b.getItemAt(i))));
		SwingUtilities.invokeAndWait(() -> {
			create.descriptionField.setText("Morgenbesøg");
			create.saPanel.durationField.setText("30");
			// Index 1, because index 0 is the empty choice and pk1 is the only package.
			combo.setSelectedIndex(1); // as a click on the package in its list (under the empty choice) does
			// as a click on the employee's name in the list
			IntStream.range(0, responsible.getItemCount()).filter(i -> responsible.getResourceAt(i) != null
					&& responsible.getResourceAsString(responsible.getResourceAt(i)).equals("Bente Jensen")).forEach(responsible::setSelectedIndex);
			deliveryDays.setSelectedItem(DeliveryDays.Weekdays.name()); // picked in its list
			create.actionButton.doClick();
		});
		assertFalse(create.isVisible());
		JSONObject created = onServer("serviceagreement", "serviceagreements").stream().filter(a -> a.getString("customer").equals("package-customer")).findFirst().orElseThrow();
		// Package, responsible and delivery days are all stored in the properties JSON: by package
		// id, by employee id and by enum name.
		assertEquals("pk1", new JSONObject(created.getString("properties")).getString("servicePackage"));
		assertEquals("e1", new JSONObject(created.getString("properties")).getString("responsibleEmployee"));
		assertEquals("Weekdays", new JSONObject(created.getString("properties")).getString("deliveryDays"));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void employeesSecondAddressIsKeptWhenItsDialogSaves() throws Exception {
		ServiceManager sm = client();
		EmployeeServiceProxy employees = new EmployeeServiceProxy(server.url, new EmployeeJSONUtil(), (GeoLocationServiceProxy) sm.getGeoLocationService());
		employees.setOnline(server.url, true);
		List<GeoLocation> addresses = List.of(
				GeoLocationFactory.createGeoLocation("g-home", "Kajen 2, 8000 Aarhus C", "", new WGS84Position(56.15, 10.21, 0), Version.getNullVersion()),
				GeoLocationFactory.createGeoLocation("g-summer", "Strandvejen 5, 8400 Ebeltoft", "", new WGS84Position(56.19, 10.68, 0), Version.getNullVersion()));
		// Both addresses are stored through the geo service before the employee that lists them.
		addresses.forEach(a -> sm.getGeoLocationService().setResource(a, sm.getVersionModifier()));
		employees.setResource(EmployeeFactory.createEmployee("two-addresses", "Bente Jensen", addresses, Map.of()), sm.getVersionModifier());
		shippedViews(sm, "attributesEmployee");
		EmployeeAttributeFactory factory = new EmployeeAttributeFactory(null, mock(ResourceService.class), sm.getPropertyService(), null, null, null, null);
		when(sm.getFactory(Employee.class)).thenReturn(factory);
		when(sm.getResourceService(Employee.class)).thenReturn((ResourceService) employees);
		when(sm.getEmployeeService()).thenReturn(employees);
		// A 30-second timeout for the dialog's asynchronous Swing work.
		when(sm.getSwingAsyncTimeout()).thenReturn(30000L);
		// Every GUI property returns its default, which is the second argument.
		when(sm.getGuiProperty(anyString(), anyString())).thenAnswer(i -> i.getArgument(1)); // the client's defaults

		// As a double click on her row opens it (modal)
		SwingUtilities.invokeLater(() -> new EmployeeDialog(null, sm, employees.getResource("two-addresses")));
		EmployeeDialog dialog = (EmployeeDialog) waitFor(() -> window(w -> w instanceof EmployeeDialog));
		// The name field is found by its loaded text, which proves the values have arrived from
		// the event queue.
		AttributeTextField name = waitFor(() -> find(dialog, AttributeTextField.class, f -> "Bente Jensen".equals(f.getText()))); // filled in from the event queue
		SwingUtilities.invokeAndWait(() -> {
			name.setText("Bente Holm");
			dialog.actionButton.doClick();
		});
		// Polls the server until a version of the employee has the new name; an exception while
		// reading is wrapped because the supplier cannot throw checked exceptions.
		JSONObject saved = waitFor(() -> {
			try {
				return onServer("employee", "employees").stream().filter(e -> e.getString("id").equals("two-addresses") && e.getString("fullname").equals("Bente Holm"))
						.findFirst().orElse(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Both address ids must come back, and in the order the employee was created with.
		assertEquals(List.of("g-home", "g-summer"), new GeoLocationJSONUtil().getResourcesFromJSON(saved.getJSONObject("geoLocations")).stream().map(GeoLocation::getId).toList());
	}

	/** A package as the server stores it in the tenant's set of packages. */
	private static JSONObject packageOnServer(String id) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url
				+ "/resources/propertySet/ids/servicepackages")).header(TestServer.KEY, key).build(), HttpResponse.BodyHandlers.ofString());
		// The set's "properties" is a JSON string keyed by package id, and each value is in turn a
		// JSON string, so the body is parsed three times to reach one package.
		return new JSONObject(new JSONObject(new JSONObject(r.body()).getJSONObject("data").getString("properties")).getString(id));
	}

	@Test
	void viewSavedInTheViewEditorKeepsItsColumnNames() throws Exception {
		ServiceManager sm = client();
		// A mocked translator is enough, because the editor shows no help text here.
		HelpConstants.initializeInstance(mock(HelpTextTranslator.class)); // the editor shows no help texts
		ResourceAttributeFactory<Customer> factory = sm.getFactory(Customer.class);
		// Without a version modifier provider the factory could not write the report back to the
		// property service.
		factory.setVersionModifierProvider(sm::getVersionModifier); // as the client sets it (PlanAFrame)
		// Report "1" names the CustomerName attribute's column "fullName"; saving it must keep
		// that column name.
		factory.updateReport(new ResourceReport<>("1", "Names", List.of(factory.getAttribute(CustomerName.DEFAULT_ID)), List.of("fullName"), true));
		SwingUtilities.invokeAndWait(() -> {
			AttributeSelectionPanel<Customer> editor = new AttributeSelectionPanel<>(new JPanel(), sm, Customer.class, ResourceAttributeType.VIEW);
			editor.setSelectedReport("1");
			((ResourceDialog<Customer>) editor).saveAction();
			editor.dispose();
		});
		// A fresh factory reads the report from the server's properties, so it sees only what was
		// saved, not the first factory's memory.
		CustomerAttributeFactory reloaded = new CustomerAttributeFactory(null, mock(ResourceService.class), sm.getPropertyService(), null, null, null);
		assertEquals("fullName", reloaded.getReport("1").getAttributeNameKey(CustomerName.DEFAULT_ID));
	}

	@Test
	void servicePackageIsCreatedAndRenamedInItsDialog() throws Exception {
		ServiceManager sm = client();
		// The package view lists its name, its minute interval and the interval description.
		view(sm, "attributesServicePackage", "Pakke;servicePackageName,p@minuteInterval,p@intervalDescription"); // as t1 ships it
		ServicePackageService packages = registerFactories(sm);
		// As the packages tab's create button opens it (modal)
		SwingUtilities.invokeLater(() -> new ServicePackageDialog(null, sm));
		ServicePackageDialog create = (ServicePackageDialog) waitFor(() -> window(w -> w instanceof ServicePackageDialog));
		// The interval's two duration fields are its from and to minutes, in that order.
		List<AttributeDurationField> minutes = find(create.getContentPane(), AttributeDurationField.class);
		SwingUtilities.invokeAndWait(() -> {
			find(create.getContentPane(), AttributeTextField.class).get(0).setText("Aftenpakke"); // the name, first
			type(minutes.get(0), "30");
			type(minutes.get(1), "10");
			create.actionButton.doClick();
		});
		// A from of 30 against a to of 10 runs backwards, so the save is refused and the dialog
		// stays open.
		assertTrue(create.isVisible()); // from above to: refused
		SwingUtilities.invokeAndWait(() -> {
			// With from 5 and to 10 the interval is valid, and the save closes the dialog.
			type(minutes.get(0), "5");
			create.actionButton.doClick();
		});
		assertFalse(create.isVisible());
		assertEquals("Aftenpakke", packageOnServer(create.resourceId).getString("name"));

		// As a double click on its row opens it
		SwingUtilities.invokeLater(() -> new ServicePackageDialog(null, sm, packages.getResource(create.resourceId)));
		ServicePackageDialog edit = (ServicePackageDialog) waitFor(() -> window(w -> w instanceof ServicePackageDialog));
		AttributeTextField name = find(edit.getContentPane(), AttributeTextField.class).get(0);
		// The rename waits until the stored name has been filled in from the event queue.
		waitFor(() -> !name.getText().isEmpty()); // filled in from the event queue
		SwingUtilities.invokeAndWait(() -> {
			name.setText("Aftenpakke lang");
			edit.actionButton.doClick();
		});
		assertFalse(edit.isVisible());
		JSONObject renamed = packageOnServer(create.resourceId);
		assertEquals("Aftenpakke lang", renamed.getString("name"));
		// The rename keeps the interval "5-10" that the create stored.
		assertEquals("5-10", new JSONObject(renamed.getString("properties")).getString("minuteInterval"));
	}

	/** The visit's planned minutes, in its row of the dialog's service list. */
	private static AttributeDurationField minutes(ServiceVisitDialog dialog) {
		// The planned minutes are the first duration field in the first service row of the dialog.
		return find(find(dialog.getContentPane(), ServiceVisitFamilyPanel.class).get(0), AttributeDurationField.class).get(0);
	}

	@Test
	void visitIsCreatedAndEditedThroughItsDialog() throws Exception {
		ServiceManager sm = client();
		Customer bo = CustomerFactory.createCustomer("visit-customer", "Bo", List.of(), Map.of());
		sm.getCustomerService().setResource(bo, sm.getVersionModifier());
		Hours hours = new Hours();
		for (DayOfWeek day : DayOfWeek.values()) {
			hours.setHour(day, new When(8 * 60, 120));
		}
		ServiceAgreement help = ServiceAgreementFactory.createServiceAgreement("visit-sa", LocalDate.now().minusDays(7), null, bo, "Morning help",
				new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1), hours, 30, 1, List.of(), Map.of(), List.of(), Version.getNullVersion());
		sm.getServiceAgreementService().setResource(help, sm.getVersionModifier());
		// The route's name property "Rute 1" is what the planning board would show.
		sm.getRouteService().setResource(RouteFactory.createRoute("visit-route", null, Map.of("name", "Rute 1")), sm.getVersionModifier());

		// As a double click on free time in the planning board opens it (modal).
		WhenDate nine = new WhenDate(LocalDate.now(), 9 * 60, 0);
		SwingUtilities.invokeLater(() -> new ServiceVisitDialog(null, sm, nine, "visit-route", "visit-customer"));
		ServiceVisitDialog create = null;
		// Polls every 20 ms, 250 times, for the modal visit dialog opened above.
		for (int i = 0; i < 250 && create == null; i++) {
			Thread.sleep(20);
			create = Arrays.stream(Window.getWindows()).filter(w -> w instanceof ServiceVisitDialog && w.isShowing())
					.map(ServiceVisitDialog.class::cast).findFirst().orElse(null);
		}
		ServiceVisitDialog dialog = create;
		SwingUtilities.invokeAndWait(() -> {
			ServiceAgreementComboBox add = find(find(dialog.getContentPane(), ServiceVisitFamilyPanel.class).get(0), ServiceAgreementComboBox.class).get(0);
			// One item, because Bo has exactly one agreement, visit-sa.
			assertEquals(1, add.getItemCount());
			add.setSelectedIndex(0); // picked from its list
			minutes(dialog).setText("45");
			dialog.actionButton.doClick();
		});
		assertFalse(dialog.isVisible());
		JSONObject created = onServer("servicevisit", "servicevisits").stream().filter(v -> v.getString("serviceagreement").equals("visit-sa")).findFirst().orElseThrow();
		assertEquals(45, created.getInt("duration"));
		// 9 * 60 = 540, the start taken from the WhenDate the dialog was opened on.
		assertEquals(9 * 60, created.getInt("from"));

		// As a double click on the visit's row in the visits tab opens it (modeless).
		ServiceVisit held = ((ResourceService<ServiceVisit>) sm.getRouteCalendar()).getResource(created.getString("id"));
		ServiceVisitDialog[] edit = new ServiceVisitDialog[1];
		// The edit dialog is modeless, so invokeAndWait can build it without blocking.
		SwingUtilities.invokeAndWait(() -> edit[0] = new ServiceVisitDialog(null, sm, held));
		SwingUtilities.invokeAndWait(() -> {
			minutes(edit[0]).setText("60");
			edit[0].actionButton.doClick();
		});
		assertFalse(edit[0].isVisible());
		// The list since 0 holds each stored version of the visit, the newest last.
		JSONObject edited = onServer("servicevisit", "servicevisits").stream().filter(v -> v.getString("id").equals(created.getString("id")))
				.max(Comparator.comparingLong(v -> v.getLong("version"))).orElseThrow();
		assertEquals(60, edited.getInt("duration"));
	}

	@Test
	void visitProfileGoalIsSavedWithTheButtonAndTheDialogReopensOnIt() throws Exception {
		ServiceManager sm = client();
		ResourceGroupServiceProxy groups = new ResourceGroupServiceProxy(server.url, new ResourceGroupJSONUtil());
		groups.setOnline(server.url, true);
		when(sm.getResourceGroupService()).thenReturn(groups);
		// a group with a default goal is offered, as the resource groups tab's goal action sets it
		groups.setResource(new ResourceGroup("syd", Map.of("name", "Syd", "visitProfileGoal", "{\"syd\":{\"day\":3}}"), Version.getNullVersion()), sm.getVersionModifier());
		// RETURNS_MOCKS for any profile call that is not stubbed; the customer's profile covers
		// the last four weeks and has no visits.
		VisitProfileProvider profiles = mock(VisitProfileProvider.class, RETURNS_MOCKS); // a calculated profile, no visits yet
		when(profiles.getVisitProfile("vp-customer")).thenReturn(new VisitProfile("vp-customer", LocalDate.now().minusWeeks(4), LocalDate.now(), Map.of(), Version.getNullVersion()));
		when(sm.getVisitProfileProvider()).thenReturn(profiles);
		// The phone property is set so the assertions below can show the goal save kept the
		// customer's other fields.
		sm.getCustomerService().setResource(CustomerFactory.createCustomer("vp-customer", "Anna", List.of(), Map.of("phone", "12345678")), sm.getVersionModifier());

		// The dialog reads its period from these static fields, which the toolbar sets.
		VisitProfileTableToolbar.from = LocalDate.now().minusWeeks(4); // the period the tab's toolbar sets
		VisitProfileTableToolbar.to = LocalDate.now();
		// As a double click on the customer's row in the visit profile tab opens it (modeless)
		SwingUtilities.invokeAndWait(() -> new VisitProfileDialog(null, sm, sm.getCustomerService().getResource("vp-customer")));
		VisitProfileDialog dialog = (VisitProfileDialog) window(w -> w instanceof VisitProfileDialog);
		// An empty inputs list shows that none of the editor view's fields were laid out.
		assertTrue(dialog.inputs.isEmpty()); // only the profile, none of the editor view's fields
		waitFor(() -> find(dialog.getContentPane(), AttributeDoubleField.class).size() == 3); // the group's goals: Dag, Aften, Nat
		SwingUtilities.invokeAndWait(() -> {
			// Index 1 is the evening goal, between day and night.
			AttributeDoubleField evening = find(dialog.getContentPane(), AttributeDoubleField.class).get(1);
			// Enabled by hand, as a double click would, because the field is not editable until
			// then.
			evening.setEnabled(true); // as a double click does
			evening.setText("2");
			dialog.actionButton.doClick();
		});
		JSONObject saved = customersOnServer().stream().filter(c -> c.getString("id").equals("vp-customer"))
				.max(Comparator.comparingLong(c -> c.getLong("version"))).orElseThrow();
		JSONObject properties = new JSONObject(saved.getString("properties"));
		// The evening goal is stored as 2.0 under the key "evning" in the "syd" entry of
		// visitProfileGoal.
		assertEquals(2.0, new JSONObject(properties.getString("visitProfileGoal")).getJSONObject("syd").getDouble("evning"));
		// Phone and name are unchanged, so the goal save wrote over none of the customer's other
		// fields.
		assertEquals("12345678", properties.getString("phone"));
		assertEquals("Anna", saved.getString("fullname"));

		// After the save a second VisitProfileDialog appears; it is told apart from the first by
		// identity.
		VisitProfileDialog reopened = (VisitProfileDialog) waitFor(() -> window(w -> w instanceof VisitProfileDialog && w != dialog));
		// The reopened dialog shows the saved goal as "2.0".
		waitFor(() -> find(reopened.getContentPane(), AttributeDoubleField.class, f -> f.getText().equals("2.0")));
		SwingUtilities.invokeAndWait(reopened::closeDialog);
	}
}
