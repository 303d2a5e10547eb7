/*
 * Starts one Sympa client per JVM and hands it to every GUI test through get, which is
 * synchronized and keeps either the instance or the first failure. Before the start it writes data
 * to the test server: a copied mail program and its setting, a qualification, two employees with
 * certificate files, a project, and two trips placed on the employees' routes. start then sets
 * host and systemId, runs main, fills the login dialog, picks the tenant's role and waits for the
 * main frame's services to go online. setUp runs before start, so the data and settings are on the
 * server when the client starts. put is the shared way to write a resource through the data API,
 * and tests use it after the start as well.
 */
package dk.jalrolix.dispatch.sympa.gui;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.DefaultPropertySet;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.sympa.SympaTestServer;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;
import dk.au.perpos.core.userauthentication.User;

import java.awt.Window;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The Sympa client started once per test run as a user starts it (SympaSmartboardOGSi.main) against
 * the Sympa test server, logged in as the admin through its login dialog with the tenant's role.
 */
public final class SympaClient {

    /**
     * Null until a start succeeds; it is assigned only in get, so the client and its frame then
     * last for the rest of the JVM.
     */
    private static SympaClient instance;
    /** Why the one start failed: later tests fail with it instead of putting the data again. */
    private static Throwable failed;

    /**
     * Final; frame and sm are filled in by start, the data fields by setUp.
     */
    public final SympaTestServer server;
    public PlanAFrame frame;
    public ServiceManager sm;
    /** The stand-in mail program's record of its calls (stubs/mailprogram/mailprogram, copied here). */
    public Path mailLog;
    public Customer project;
    public Employee jens, mette;
    public ServiceAgreement trip1, trip2;

    /**
     * Private, so that get is the only way to make an instance.
     */
    private SympaClient(SympaTestServer server) {
        this.server = server;
    }

    /** The running client, with the data and settings put on the server before its start. */
    public static synchronized SympaClient get() throws Exception {
        // Every caller after a failed start gets the same cause again, wrapped, rather than a
        // second start.
        if (failed != null) {
            throw new AssertionError("the client did not start", failed);
        }
        if (instance == null) {
            try {
                // Points the preferences user root at a fresh temp directory, so file-based
                // preferences written by the client do not go to the user's own.
                System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("sympa-prefs").toString());
                SympaClient c = new SympaClient(SympaTestServer.get());
                c.setUp();
                // setUp must come first, so the data is on the server when the client starts.
                c.start();
                instance = c;
            } catch (Exception | Error e) {
                // Error is caught as well, so an assertion or timeout during the start is also
                // kept and rethrown.
                failed = e;
                throw e;
            }
        }
        return instance;
    }

    /**
     * The mail program (the role, tabs and views are the tenant's shipped settings, t1/properties);
     * a crane qualification, two employees holding it with their certificates, and a project whose
     * trip 1 needs it, on the two employees' routes.
     */
    private void setUp() throws Exception {
        PropertyService ps = server.propertyService;
        Path dir = Files.createTempDirectory("sympa-client");
        // The target is in a new temp directory, so the copy cannot meet an existing file; execute
        // permission is set explicitly after the copy.
        Path program = Files.copy(Path.of("stubs/mailprogram/mailprogram"), dir.resolve("mailprogram"));
        program.toFile().setExecutable(true);
        mailLog = dir.resolve("mailprogram.log");
        // The gui_config setting points at the copied program by its full path.
        properties("gui_config", Map.of("emailsender_default", program.toString()));
        QualificationUtil.getQualificationService(ps).setResource(QualificationUtil.createQualification("q-kran", "Kranfoerer",
                Map.of("category", "Certifikater", "type", "Hard")), ps.getVersionModifierFactory().getVersionModifier(Version.Users.service));

        // Each certificate is a small file whose URI is stored with the employee's qualification.
        jens = employee("e-jens", "Jens Hansen", "jens@example.dk", Files.writeString(dir.resolve("jens-kran.pdf"), "Jens' bevis"));
        mette = employee("e-mette", "Mette Larsen", "mette@example.dk", Files.writeString(dir.resolve("mette-kran.pdf"), "Mettes bevis"));
        project = put(new CustomerJSONUtil(), CustomerFactory.createCustomer("p-havn", "Aarhus Havn", List.of(new UnknownGeoLocation("Havnen 1, 8000 Aarhus C")),
                Map.of("Email", "projekt@havn.example", "projectname", "Havnekran", "Kundenavn", "Karen Jensen")));
        // Both trips start in the current ISO week: the first on its Monday, the second on
        // Tuesday.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        trip1 = trip("sa-1", project, monday, jens);
        trip2 = trip("sa-2", project, monday.plusDays(1), mette);
    }

    /**
     * Creates the property set when it is missing; otherwise it merges the properties into it,
     * with a version modifier built from the current set.
     */
    private void properties(String set, Map<String, String> properties) {
        PropertyService ps = server.propertyService;
        PropertySet current = ps.getResource(set);
        if (current == null) {
            ps.setResource(new DefaultPropertySet(set, Version.getNullVersion(), properties), ps.getVersionModifierFactory().getVersionModifier(Version.Users.service));
        } else {
            ps.addResourceProperties(set, properties, ps.getVersionModifierFactory().getVersionModifier(current, Version.Users.service));
        }
    }

    private Employee employee(String id, String name, String email, Path certificate) throws Exception {
        // A mutable TreeMap copy, because Map.of is immutable and setQualifications writes into
        // the map.
        Map<String, String> p = new TreeMap<>(Map.of("Email", email, "gruppe", "Kranfoerere"));
        QualificationUtil.setQualifications(p, Set.of(new QualificationReference("q-kran", Map.of("url", certificate.toUri().toString()))));
        return put(new EmployeeJSONUtil(), EmployeeFactory.createEmployee(id, name, List.of(new UnknownGeoLocation("Kajen 2, 8000 Aarhus C")), p));
    }

    /** A three-day trip 1 of the project from the day, on the employee's own route (on no route without one). */
    public ServiceAgreement trip(String id, Customer project, LocalDate day, Employee e) throws Exception {
        Map<String, String> p = new TreeMap<>(Map.of("trip", "1", "days", "3"));
        QualificationUtil.setQualifications(p, Set.of(new QualificationReference("q-kran")));
        ServiceAgreement sa = put(new ServiceAgreementJSONUtil(null, null), ServiceAgreementFactory.createServiceAgreement(id, day, null, project,
                "Tur 1", new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1),
                new Hours(List.of(dk.jalrolix.dispatch.time.DayOfWeek.values())), 480, 1, List.of(), p, List.of(), Version.getNullVersion()));
        // With no employee, the agreement is returned without a rota visit.
        if (e == null) {
            return sa;
        }
        // Polls, because the employee's route may reach the route service only some time after the
        // employee is put.
        Route route = waitFor(() -> server.routeService.getResourcesBySource(Employee.class, e.getId()).stream().findFirst().orElse(null));
        // On the rota for its days, as the trip dialog's "add to rota" puts it.
        Map<String, String> visit = new TreeMap<>();
        RotaUtil.setFrequency(visit, new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthDay, 1, 1, 3));
        // The rota visit's id is derived from the agreement's, so each trip gets its own.
        put(new RotaVisitJSONUtil(null, null), RotaVisitFactory.createRotaVisit("rv-" + id, project, sa, day, route.getId(),
                new When(480, 480), visit, Version.getNullVersion()));
        return sa;
    }

    private void start() throws Exception {
        // The client reads host and systemId at start, so both are set before main runs.
        System.setProperty("host", server.base);
        System.setProperty("systemId", "t1");
        // The client sets up its texts at the start; drop those an earlier test in this JVM set.
        GuiConstants.initializeInstance((Translator) null);
        ReportConstants.initializeInstance((TranslatorProxy) null);
        HelpConstants.initializeInstance((HelpTextTranslator) null);
        List<Window> earlier = Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList(); // a frame an earlier test left is not this client's
        SympaSmartboardOGSi.main(new String[0]);

        // Matched by simple class name, with a label showing this server's base so that a login
        // dialog of another client in the JVM is not taken, and with a showing Login button.
        Window login = waitFor(() -> window(w -> w.getClass().getSimpleName().equals("UserLoginDialog")
                && find(w, JLabel.class, l -> server.base.equals(l.getText())) != null
                && find(w, AbstractButton.class, b -> "Login".equals(b.getText()) && b.isShowing()) != null));
        SwingUtilities.invokeAndWait(() -> {
            find(login, JPasswordField.class, f -> true).setText("admin");
            // The user name field is the editable text field that is not the password field.
            find(login, JTextField.class, f -> !(f instanceof JPasswordField) && f.isEditable()).setText("admin");
            find(login, AbstractButton.class, b -> "Login".equals(b.getText()) && b.isShowing()).doClick();
        });
        // The role of the tenant is taken in the resource group dialog.
        Window groups = waitFor(() -> window(w -> "Vælg login organisation".equals(title(w))));
        SwingUtilities.invokeAndWait(() -> {
            // Takes the first combo box that has items and whose first item does not end in "%",
            // and selects that first item.
            find(groups, JComboBox.class, c -> c.getItemCount() > 0 && !String.valueOf(c.getItemAt(0)).endsWith("%")).setSelectedIndex(0);
            find(groups, AbstractButton.class, b -> "OK".equals(b.getText().trim())).doClick();
        });
        // Windows that were showing before main ran are excluded, so only this client's frame is
        // taken.
        frame = (PlanAFrame) waitFor(() -> window(w -> w instanceof PlanAFrame && !earlier.contains(w)));
        sm = frame.getServiceManager();
        // Tests use sm right away, so the start waits until its services are online.
        waitFor(sm::isOnline);
    }

    /**
     * Gives the title of a frame or dialog and null for any other window, so the search for the
     * organisation window works with either kind.
     */
    private static String title(Window w) {
        return w instanceof java.awt.Frame f ? f.getTitle() : w instanceof java.awt.Dialog d ? d.getTitle() : null;
    }

    /** Puts the resource on the server through the data API, as the admin. */
    public <R extends AbstractResource> R put(ResourceJSONUtil<R> util, R resource) throws Exception {
        // PUTs to /resources/<type id>/ids/<id> with the server key as header; the body is the
        // util's JSON update built with a system administrator's modifier on the null version.
        HttpResponse<String> r = server.http.send(HttpRequest.newBuilder(URI.create(server.base + "/resources/" + util.getTypeId() + "/ids/" + resource.getId()))
                .header(TestServer.KEY, server.key).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(util.getResourceUpdateAsJSON(resource, DefaultVersionModifierFactory
                        .getVersionModifier(Version.getNullVersion(), User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID, false)).toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails with the status code and the response body.
        if (r.statusCode() != 200) {
            throw new AssertionError(r.statusCode() + " " + r.body());
        }
        // Returns the object that was passed in, not a copy read back from the server.
        return resource;
    }
}
