/*
 * Starts the desktop dispatch client and acts as the SmartboardService that other code uses to add
 * tabs and web clients. activate loads the system id and host settings, then runs loadSmartboard
 * on a tenant executor thread. loadSmartboard loops on the system id until a login succeeds, then
 * hands the user to launchSmartboard. launchSmartboard builds every service proxy and
 * synchronizer, registers them in onlineClients, builds the PlanAFrame on the Swing thread and
 * starts the timers and handlers for auto-logout, statistics and session reset. setOnline later
 * pushes online changes from the service-visit proxy to every registered client and to the frame.
 */
package dk.jalrolix.dispatch.smartboard;

import dk.jalrolix.dispatch.LogConfigurator;
import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.command.web.CommandJSONUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.SystemId;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.login.LoginResult;
import dk.jalrolix.dispatch.gui.login.ResourceGroupFilterDialog;
import dk.jalrolix.dispatch.gui.login.UserLogin;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.reporting.ReportServiceFactory;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.smartboard.webclient.ActivityLogServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CalendarServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CommandServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.CustomerServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.DayRouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.DebtorServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.DeliveryGroupServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.EmployeeServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoDistanceServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.GeoLocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.InvoiceServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.LocationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.MeasurementServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.NoteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ReportServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ResourceGroupServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RotaProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteGroupServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.RouteServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ServiceAgreementServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ServiceVisitServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.TrackingServiceSynchronizer;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ValidationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.generic.DynamicGenericSynchronizer;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericSynchronizer;
import dk.jalrolix.dispatch.smartboard.webclient.generic.StatisticsReport;
import dk.jalrolix.dispatch.util.Decryptor;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ActivityLogJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DayRouteHeaderJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DebtorJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.DeliveryGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.EmployeeJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoDistanceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.GeoLocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.InvoiceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.LocationJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.NoteJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.PropertySetJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ResourceGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RotaVisitJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteGroupJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceAgreementJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ViolationJSONUtil;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.webservice.NetworkActivity;
import dk.au.perpos.core.webservice.UrlTools;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.awt.Component;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state: host and systemId are set once a login succeeds, and frame stays null until
 * launchSmartboard builds it. onlineClients and additionalTabs gather clients and tabs that are
 * registered before or after that point.
 */
public class SmartboardServiceOSGi implements SmartboardService {
    private static final String SYSTEM_ID = "systemId";
    private static final String HOST = "host";
    /**
     * Built over the same cookie store as the CookieManager passed in. Its host is set in setHost,
     * and SessionResetHandler uses it after launch.
     */
    private final SessionManager sessionManager;
    /**
     * Default delay given to every GenericSynchronizer in addOnlineClient. fetchSyncDelayConfig
     * replaces it from gui_config defaultSyncDelay partway through launchSmartboard.
     */
    private long defaultSyncDelay = 30000L;

    static final Logger log = Logger.getLogger(SmartboardServiceOSGi.class.getName());

    private PlanAFrame frame;

    private UserAuthenticationServiceProxy userAuthenticationService;

    /**
     * Every client here gets setOnline calls with the current host and a deactivate call on
     * shutdown, in insertion order.
     */
    private final List<WebClient> onlineClients = new LinkedList<>();

    private String systemId;
    private String host;
    private String hostPreDefined;

    private String configBaseURL;

    /**
     * Holds tab providers that arrive before the frame exists, keyed by tab id, so a later put
     * with the same id replaces the earlier provider. Access is guarded by locking the map itself.
     */
    private final Map<String,SmartboardComponentProvider> additionalTabs = new HashMap<>();


    /**
     * Kept as fields so that the same handler instances are added to the service-visit proxy's
     * online and login status events.
     */
    private final EventHandler<ValueEventArgs<Boolean>> onlineStatusHandler = this::onOnlineStatusChanged;
    private final EventHandler<ValueEventArgs<Boolean>> loggedInStatusHandler = this::onLoggedInStatusChanged;

    /**
     * Resource-group ids chosen in the filter dialog. They are handed to each GenericServiceProxy
     * as it is registered, so a proxy registered before the choice gets the value held at that
     * time.
     */
    private Set<String> groupFilter;
    private ClientLogService clientLogService;
    private ResourceGroupFilterDialog resourceGroupFilterDialog;
    /**
     * Static, so it is shared by all instances. Each registered GenericServiceProxy appends its
     * report here, and the whole list goes to the StatisticsReporter started at the end of launch.
     */
    private static final List<StatisticsReport> stats = new ArrayList<>();
    /**
     * Zero means no inactivity dialog is open. Otherwise it holds the time in milliseconds at
     * which the dialog opened, and the auto-logout timer counts the confirm timeout from it.
     */
    long dialogVisible = 0;

    /**
     * main also installs this CookieManager as the JVM default, so the session manager sees the
     * same cookies that HTTP calls store.
     */
    public SmartboardServiceOSGi( CookieManager cookieManager){
        this.sessionManager = new SessionManager(cookieManager.getCookieStore());
    }

    /**
     * While the frame exists, the tab is shown at once with a component built from the frame's
     * ServiceManager. Before that, the provider is queued and launchSmartboard replays it after
     * setupGui. Holding the map lock means a call cannot slip between the replay loop and the
     * assignment of frame.
     */
    @Override
    public void showTab(final String tabId, final SmartboardComponentProvider panelProvider) {
        synchronized (additionalTabs){
            if ( frame != null )
                frame.showTab(tabId, panelProvider.getComponent(frame.getServiceManager()));
            else
                additionalTabs.put(tabId, panelProvider);
        }
    }

    @Override
    public void addSmatboardClient(WebClient client) {
        addOnlineClient(client);
    }

    /**
     * Returns null until launchSmartboard has built the frame.
     */
    @Override
    public ServiceManager getServiceManager() {
        return frame != null ? frame.getServiceManager() : null;
    }

    /**
     * Each type check runs on its own, so a client that is both a proxy and a synchronizer gets
     * the log service, filter, statistics and sync delay. The client is appended last, which makes
     * it part of later setOnline and deactivate loops.
     */
    public void addOnlineClient( WebClient client ) {
        if ( client instanceof GenericServiceProxy ){
            ((GenericServiceProxy) client).setClientLogService(clientLogService);
        }
        setResourceGroupFilter(client);
        setSyncDelay(client);
        addStats(client);
        onlineClients.add(client);
    }

    private void addStats(WebClient client) {
        if (client instanceof GenericServiceProxy){
            stats.add(((GenericServiceProxy)client).getStatisticsReport());
        }
    }

    private void setResourceGroupFilter(WebClient client) {
        if(client instanceof GenericServiceProxy) {
            ((GenericServiceProxy)client).setResourceGroupFilter(groupFilter);
        }
    }

    /**
     * Only synchronizers take a delay. Anything registered before fetchSyncDelayConfig runs gets
     * the hard-coded default.
     */
    private void setSyncDelay(WebClient client) {
        if(client instanceof GenericSynchronizer) {
            ((GenericSynchronizer)client).setSyncDelay(defaultSyncDelay);
        }
    }

    /**
     * Leaves defaultSyncDelay unchanged when the property set or property is missing. Any
     * exception, such as a non-numeric value failing Integer.parseInt, is printed and the previous
     * value kept.
     */
    private void fetchSyncDelayConfig(PropertyService propertyService) {
        try {
            PropertySet ps = propertyService.getResource("gui_config");
            if (ps != null) {
                String v = ps.getProperty("defaultSyncDelay");
                if (v != null) {
                    defaultSyncDelay = Integer.parseInt(v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the flag and the current host to every registered client, then to the frame if it
     * exists.
     */
    private void setOnline( boolean online ) {
        for ( WebClient client : onlineClients ) {
            client.setOnline(getHost(), online);
        }

        // If the host cannot be turned into a URL, the error is logged and the frame still gets
        // the online flag, with a null URL.
        URL url = null;
        try {
            url = UrlTools.toURL(getHost());
        } catch (MalformedURLException e) {
            log.log(Level.SEVERE, "Failed to create url", e);
        }

        if ( frame != null ) {
            frame.setOnline(online, url);
        }
    }

    /**
     * Deactivates every registered client in registration order.
     */
    protected void deactivate() {
        for ( WebClient client : onlineClients) {
            client.deactivate();
        }
    }

    /**
     * Entry point after construction. System parameters load on the calling thread, and startup
     * itself runs on a separate single-thread executor.
     */
    public void activate() {
        log.log(Level.INFO, "Activating " + getClass().getSimpleName());

        loadSystemParameters();

        // The tenant must be approved before the executor for it is created on the next statement.
        TenantExecutors.setEnableMicrometer(false);
        TenantExecutors.addApprovedTenant( "clientTenant" );

        TenantExecutors.newSingleThreadScheduledExecutor("clientTenant", "main").execute( () -> {

            try {
                // Dialogs and login block inside loadSmartboard, so they run here on the executor
                // thread and not on the caller of activate.
                loadSmartboard();
            }
            catch (Exception ex){
                // Any startup failure is shown on the Swing thread as an 800×320 scrollable stack
                // trace. Because showMessageDialog is modal, the log entry and exit with status 1
                // happen only after the user closes the dialog.
                SwingUtilities.invokeLater(() -> {
                    JTextArea jta = new JTextArea(ExceptionUtils.getStackTrace(ex));
                    JScrollPane jsp = new JScrollPane(jta) {
                        @Override
                        public Dimension getPreferredSize() {
                            return new Dimension(800, 320);
                        }
                    };
                    JOptionPane.showMessageDialog(null, jsp, String.format("%s (%s): Fejl ved opstart", Release.getVariantName(), Release.getVersionName()), JOptionPane.ERROR_MESSAGE);
                    log.log(Level.SEVERE, "Failed to load smartboard", ex);
                    System.exit(1);
                });
            }
        });
    }

    /**
     * Loops until a login succeeds or the program exits. A null systemId asks the user for one. A
     * URL is used directly as the host. Otherwise the host comes from the global config's
     * smartboard_url, then from the predefined host for "localhost", then, for one release
     * variant, from a URL built with the lower-cased id. If no host is found, an error is shown
     * and the id is cleared so the next pass asks again.
     */
    protected void loadSmartboard() {
        while (true){
            if ( systemId == null ){
                // The continue skips the exit check at the bottom, so a null returned from the
                // prompt just leads to another prompt.
                systemId = requestSystemId();
                continue;
            }
            else {
                String potentialHost;
                if (UrlTools.isUrl(systemId)) {
                    potentialHost = systemId;
                }
                else {
                    potentialHost = getHostIP(systemId);
                }
                if (potentialHost == null) {
                    if (systemId.equals("localhost"))
                        potentialHost = hostPreDefined;
                    else if (Release.getVariant() == Release.Variant.CuraPlan)
                        potentialHost = String.format("https://%1$s.plan.example:3002/prod-%1$s", systemId.toLowerCase());
                }
                if (potentialHost == null) {
                    JOptionPane.showMessageDialog(null, "Kunne ikke finde server URL ud fra system-id: " + systemId, "Fejl ved opstart", JOptionPane.ERROR_MESSAGE);
                    systemId = null;
                }
                else {
                    // A fresh authentication proxy is made for each host tried. The last one made
                    // stays in the field and is used later by launchSmartboard and by
                    // onLoggedInStatusChanged.
                    userAuthenticationService = new UserAuthenticationServiceProxy(potentialHost);
                    LoginResult result = UserLogin.requestLogin(systemId, potentialHost, userAuthenticationService, false);
                    if (result.isSuccess()) {
                        // The id and host are saved through SystemId. On the next start
                        // getLocalConfig finds them unless a system property or environment
                        // variable overrides them.
                        SystemId.setSystemConfig(SYSTEM_ID, systemId);
                        SystemId.setSystemConfig(HOST, potentialHost);
                        setHost(potentialHost);

                        // An explicit clientUpdateUrl in the global config wins. Without one, the
                        // handler gets the config file URL and a fresh fetch of the global config.
                        // Each of these helpers downloads the config file again.
                        final String clientUpdateURL = getClientUpdateURL(systemId);
                        final ClientUpdateHandler updateHandler;
                        if (clientUpdateURL != null){
                            updateHandler = new ClientUpdateHandler(clientUpdateURL);
                        }
                        else {
                            updateHandler = new ClientUpdateHandler(getConfigFileUrl(systemId), getGlobalConfig(systemId));
                        }

                        updateHandler.checkAndRequestUpdate();
                        launchSmartboard( result.getUser() );
                        break;
                    }
                    else {
                        // A reset result clears the id so that the loop prompts again. Any other
                        // failed login leaves the id set, and the check below then ends the
                        // program with status 0.
                        if ( result.isReset() ){
                            systemId = null;
                        }
                    }
                }
            }
            if ( systemId != null ){
                System.exit(0);
                break;
            }
        }
    }

    /**
     * configBaseURL is read from the system property "config", then the environment variable of
     * the same name, and only if it has not already been set.
     */
    private void loadSystemParameters(){
        if ( configBaseURL == null ) {
            configBaseURL = System.getProperty("config");
            if ( configBaseURL == null ) {
                configBaseURL = System.getenv("config");
            }
        }
        hostPreDefined = getLocalConfig(HOST);
        systemId = getLocalConfig(SYSTEM_ID);
    }

    /**
     * Looks a key up as a system property, then an environment variable, then the value stored
     * through SystemId. The first non-null value wins, and null is returned if none is found.
     */
    private String getLocalConfig(String id){
        String v = System.getProperty(id);
        if ( v == null ){
            v = System.getenv(id);
            if ( v == null ){
                v = SystemId.getSystemConfig(id);
            }
        }
        return v;
    }

    /**
     * If the input dialog is cancelled, the program exits. Non-URL input that has no global config
     * is confirmed first, except for one release variant. If the user cancels the confirmation,
     * null is returned and loadSmartboard prompts again.
     */
    private String requestSystemId(){
        String input = JOptionPane.showInputDialog("Indtast system-id eller URL");
        if ( input != null ) {
            if ( !UrlTools.isUrl(input) && Release.getVariant() != Release.Variant.CuraPlan && getGlobalConfig(input) == null ){
                if ( JOptionPane.showConfirmDialog(null, "System-ID findes ikke - fortsæt?", "System-ID", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION ){
                    return null;
                }
            }
        }
        else {
            System.exit(0);
        }
        return input;
    }

    /**
     * Walks up the parent chain until a JOptionPane is found. The chain ends at a null parent,
     * which fails the instanceof check and returns null.
     */
    protected JOptionPane getOptionPane(Component parent) {
        JOptionPane pane = null;
        if ( parent instanceof JOptionPane) {
            pane = (JOptionPane)parent;
        }
        else if ( parent instanceof Component ) {
            pane = getOptionPane(parent.getParent());
        }
        return pane;
    }


    /**
     * A Swing timer fires every second on the event thread. After autocloseAfterInactivitySecond
     * seconds without user activity, a "stay logged in?" dialog is shown. If it is answered No, or
     * stays open longer than autocloseConfirmSecond, the program exits.
     */
    protected void startAutoLogoutTimer( final GenericSynchronizer.LastActivityProvider lastActivityProvider,
                                         final PropertyService propertyService ) {
        // Default is 5*60 = 300 seconds to answer the inactivity dialog.
        final PropertySetValueMonitor<Integer> autocloseConfirm = PropertySetValueMonitor.getIntegerValueMonitor(propertyService,"gui_config", "autocloseConfirmSecond", 5*60);
        // Default is 0, which the timeout > 0 check treats as auto-logout turned off.
        final PropertySetValueMonitor<Integer> autocloseTimeout = PropertySetValueMonitor.getIntegerValueMonitor(propertyService,"gui_config", "autocloseAfterInactivitySecond", 0);

        final Timer timer = new Timer(1000, e -> {
            long now = System.currentTimeMillis();
            long lastActivity = lastActivityProvider.getLastActivity();

            int timeout = autocloseTimeout.get();
            // A lastActivity of 0 means no activity has been recorded yet, so the check is
            // skipped. Example: timeout 900 with last activity at t ms triggers once now passes t
            // + 900000.
            if ( timeout > 0 && lastActivity > 0 && lastActivity + (1000*timeout) < now ){
                // Only one dialog may be open at a time. While one is showing, the ticks fall
                // through to the confirm-timeout branch.
                if ( dialogVisible == 0 ){
                    SwingUtilities.invokeLater(() -> {
                        // The dialog is modal, so the event thread keeps dispatching timer ticks
                        // while it waits. Those ticks compare against this timestamp.
                        dialogVisible = now;
                        // Integer division, so 900 seconds shows 15 minutes and 90 seconds shows
                        // 1.
                        int min = autocloseTimeout.get()/60;
                        int r = JOptionPane.showConfirmDialog(frame, "Du har været inaktiv i "+min+" minutter. Vil du forblive logget ind?", "Inaktiv", JOptionPane.YES_NO_OPTION);
                        if (r == JOptionPane.NO_OPTION) {
                            System.exit(0);
                        }
                        dialogVisible = 0;
                    });
                }
                else if ( dialogVisible + (1000 * autocloseConfirm.get()) < now ) {
                    // Example: with the default 300 seconds, a dialog opened at d forces exit on
                    // the first tick after d + 300000.
                    System.exit(0);
                }
            }
        });
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Order matters here. The log service must exist before any addOnlineClient call. Resource
     * groups and properties are put online and loaded first because translation setup, the module
     * check and the filter dialog read them before the bulk registration. fetchSyncDelayConfig
     * runs before most synchronizers are registered. The frame is built only after every client is
     * in onlineClients.
     */
    private void launchSmartboard( final User u ) {
        clientLogService = new ClientLogServiceImpl( getHost(), u.getExternalSystemId() );

        final UserActionMonitor userActionMonitor = new UserActionMonitor( clientLogService );
        userActionMonitor.attach();
        // Every synchronizer below gets this provider, and the auto-logout timer and session reset
        // handler use it too.
        final GenericSynchronizer.LastActivityProvider lastActivityProvider = userActionMonitor::getLastUserActionTime;

        // Network activity is logged from here on. Once the frame is up, the hook is cleared again
        // unless gui_config turns client network logging on.
        NetworkActivity.log = ( msg ) -> clientLogService.info( NetworkActivity.class.getName(), msg );

        final DebtorJSONUtil debtorJSON = new DebtorJSONUtil();
        final DebtorServiceProxy debtorServiceProxy = new DebtorServiceProxy(getHost(), debtorJSON);

        final InvoiceJSONUtil invoiceJSON = new InvoiceJSONUtil();
        final InvoiceServiceProxy invoiceServiceProxy = new InvoiceServiceProxy(getHost(), invoiceJSON);

        final NoteJSONUtil noteJSON = new NoteJSONUtil();
        final NoteServiceProxy noteServicProxy = new NoteServiceProxy(getHost(), noteJSON);

        final TrackingServiceSynchronizer trackingServiceProxy = new TrackingServiceSynchronizer(getHost());
        final MeasurementServiceProxy measurementServiceProxy = new MeasurementServiceProxy();
        final ResourceGroupServiceProxy resourceGroupServiceProxy = new ResourceGroupServiceProxy(getHost(),new ResourceGroupJSONUtil());
        final TranslatorProxy translatorProxy = new TranslatorProxy();

        ViolationJSONUtil vialationUtil = new ViolationJSONUtil();
        ValidationServiceProxy validationServiceProxy = new ValidationServiceProxy(getHost(), vialationUtil);
        GenericSynchronizer<Violation> violationSynchronizer = new GenericSynchronizer<>(lastActivityProvider, validationServiceProxy, false);

        ActivityLogServiceProxy activityService = new ActivityLogServiceProxy(getHost(), new ActivityLogJSONUtil());

        // Put online straight away so the full load below can reach the server before setOnline
        // runs for all clients.
        resourceGroupServiceProxy.setOnline(getHost(), true);
        ResourceGroupService resourceGroupService = resourceGroupServiceProxy;
        GenericSynchronizer<ResourceGroup> resourceGroupSynchronizer = new GenericSynchronizer<>(lastActivityProvider, resourceGroupServiceProxy, false );
        // new Date(0) is the epoch, so every resource group is requested. This fills the service
        // that the filter dialog reads a few steps later.
        resourceGroupSynchronizer.updateResources(new Date(0));

        PropertyServiceProxy propertyServiceProxy = new PropertyServiceProxy( getHost(), new PropertySetJSONUtil() );
        // Goes online early because the property monitor, translation choice, module check and
        // role service below all read gui_config through this proxy.
        propertyServiceProxy.setOnline(getHost(), true);
        // The callback is fired once with the current value, default 0, and again on each change
        // of logNetworkActivityTimeout.
        PropertySetValueMonitor.getLongValueMonitor(propertyServiceProxy,"gui_config", "logNetworkActivityTimeout", 0l)
                .setAndFireCallback( (t) -> NetworkActivity.logNetworkActivityTimeout = t );

        // Registered before the group filter is chosen and before the sync delay is read, so it
        // gets the values held at this moment.
        addOnlineClient(translatorProxy);
        translatorProxy.setOnline(getHost(), true);
        // With usedServerForTranslation set, all three text tables come from the server
        // translator. Otherwise they are built from the "DK" translator and the property service.
        if (ServiceManager.isGuiPropertyEnabled("usedServerForTranslation", false, propertyServiceProxy)) {
            GuiConstants.initializeInstance(translatorProxy);
            ReportConstants.initializeInstance(translatorProxy);
            HelpConstants.initializeInstance(translatorProxy);
        } else {
            Translator t = GuiConstants.initializeInstance("DK", propertyServiceProxy);
            ReportConstants.initializeInstance(t,propertyServiceProxy);
            HelpConstants.initializeInstance(t,propertyServiceProxy);
        }
        final ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyServiceProxy);

        final PropertyService propertyService = propertyServiceProxy;
        final GeoLocationServiceProxy geoLocationProxy = new GeoLocationServiceProxy(getHost(), new GeoLocationJSONUtil(), propertyService);
        final GeoDistanceServiceProxy geoDistanceProxy = new GeoDistanceServiceProxy(getHost(), new GeoDistanceJSONUtil(), propertyService);
        final LocationServiceProxy locationServiceProxy = new LocationServiceProxy(getHost(), new LocationJSONUtil(), geoLocationProxy);
        final GenericSynchronizer<Location> locationServiceSynchronizer = new GenericSynchronizer<>(lastActivityProvider, locationServiceProxy, true);

        final CustomerServiceProxy customerServiceProxy = new CustomerServiceProxy( getHost(), new CustomerJSONUtil(), geoLocationProxy );
        final CustomerService customerService = customerServiceProxy;
        final GenericSynchronizer<Customer> customerSynchronizer = new GenericSynchronizer<>(lastActivityProvider, customerServiceProxy, true);

        final EmployeeServiceProxy employeeServiceProxy = new EmployeeServiceProxy( getHost(), new EmployeeJSONUtil(), geoLocationProxy );
        final EmployeeService employeeService = employeeServiceProxy;
        final GenericSynchronizer<Employee> employeeSynchronizer = new GenericSynchronizer<>(lastActivityProvider, employeeServiceProxy, true);



        Employee loggedInEmployee;
        // A system administrator has no employee record, so the filter dialog gets null. Any other
        // user's employee is fetched by external id and then read back from the proxy.
        if (User.isSystemAdmin(u)) {
            loggedInEmployee = null;
        } else {
            employeeServiceProxy.silentFetchEmployee(u.getExternalSystemId());
            loggedInEmployee = employeeServiceProxy.getResource(u.getExternalSystemId());
        }

        RoleService roleService = RoleUtil.getRoleService(propertyServiceProxy);

        resourceGroupFilterDialog = new ResourceGroupFilterDialog(resourceGroupService, roleService,  loggedInEmployee);
        // The dialog's chosen groups become the filter that every proxy registered from here on
        // receives.
        groupFilter = resourceGroupFilterDialog.getGroupFilter();
        // A false result is only logged. Startup goes on with the credential the session already
        // has.
        boolean ok = userAuthenticationService.selectRgroups(groupFilter);
        if (!ok) {
            log.log(Level.INFO, "selectRgroups did not produce a fresh JWT (legacy session, JWT disabled, or network error); continuing with existing credential");
        }

        final Role role = resourceGroupFilterDialog.getSelectedRole();

        final ServiceAgreementServiceProxy asProxy = new ServiceAgreementServiceProxy( getHost(),
                new ServiceAgreementJSONUtil( customerService, propertyService ), customerService.resourceUpdated(), geoLocationProxy );
        final ServiceAgreementService agreementService = asProxy;
        final GenericSynchronizer<ServiceAgreement> serviecAgreementSynchronizer = new GenericSynchronizer<>(lastActivityProvider, asProxy, true);

        final CommandServiceProxy commandServiceProxy = new CommandServiceProxy(getHost(), new CommandJSONUtil());
        final CommandService commandService = commandServiceProxy;
        // Commands, rota visits, distances and service visits use the dynamic synchronizer
        // variant. The others use GenericSynchronizer with an explicit boolean flag.
        final GenericSynchronizer<Command> commandSynchronizer = new DynamicGenericSynchronizer<>(lastActivityProvider, commandServiceProxy);

        DeliveryGroupServiceProxy deliveryGroupServiceProxy = new DeliveryGroupServiceProxy( getHost(), new DeliveryGroupJSONUtil() );
        DeliveryGroupService deliveryGroupService = deliveryGroupServiceProxy;
        GenericSynchronizer<DeliveryGroup> deliveryGroupSynchronizer = new GenericSynchronizer<>(lastActivityProvider, deliveryGroupServiceProxy, false);

        RouteGroupServiceProxy routeGroupServiceProxy = new RouteGroupServiceProxy( getHost(), new RouteGroupJSONUtil() );
        RouteGroupService routeGroupService = routeGroupServiceProxy;
        GenericSynchronizer<RouteGroup> routeGroupSynchronizer = new GenericSynchronizer<>(lastActivityProvider, routeGroupServiceProxy, true);



        RouteServiceProxy routeServiceProxy = new RouteServiceProxy( getHost(), propertyService);
        GenericSynchronizer<Route> routeSynchronizer = new GenericSynchronizer<>(lastActivityProvider, routeServiceProxy, true);
        RouteService routeService = routeServiceProxy;

        DayRouteServiceProxy dayRouteHeaderServiceProxy = new DayRouteServiceProxy( host,
                new DayRouteHeaderJSONUtil( employeeService,
                routeService ), employeeService.resourceUpdated(), routeService.resourceUpdated());
        GenericSynchronizer<DayRouteHeader> dayRouteHeaderSynchronizer = new GenericSynchronizer<>(lastActivityProvider, dayRouteHeaderServiceProxy, false);
        DayRouteService dayRouteService = dayRouteHeaderServiceProxy;

        final RotaProxy rota = new RotaProxy( getHost(), new RotaVisitJSONUtil( customerService, asProxy ) );
        final GenericSynchronizer<RotaVisit> rotaVisitSynchronizer = new DynamicGenericSynchronizer<>(lastActivityProvider, rota);
        final CalendarServiceProxy calendarServiceProxy = new CalendarServiceProxy( getHost(), agreementService, customerService, employeeService, routeService, dayRouteService, geoDistanceProxy, rota , noteServicProxy );
        calendarServiceProxy.setClientLogService( clientLogService );
        final CalendarService calendarService = calendarServiceProxy;

        final GenericSynchronizer<GeoLocation> geoLocationServiceSynchronizer = new GenericSynchronizer<>(lastActivityProvider, geoLocationProxy, false);
        final GenericSynchronizer<GeoDistance> distanceServiceSynchronizer = new DynamicGenericSynchronizer<>(lastActivityProvider, geoDistanceProxy);
        final GenericSynchronizer<Note> noteServiceSynchronizer = new GenericSynchronizer<>(lastActivityProvider, noteServicProxy, false);

        // The debtor and invoice proxies are always built and passed to the frame, but they and
        // their synchronizers are registered only when the invoice module is active.
        if (moduleUtil.isModuleActivated("dk.jalrolix.dispatch.invoice")) {
            GenericSynchronizer<Debtor> debtorSynchronizer = new GenericSynchronizer<>(lastActivityProvider, debtorServiceProxy, true);
            addOnlineClient( debtorServiceProxy );
            addOnlineClient( debtorSynchronizer );

            GenericSynchronizer<InvoiceCandidate> invoiceSynchronizer = new GenericSynchronizer<>(lastActivityProvider, invoiceServiceProxy, false);
            addOnlineClient( invoiceServiceProxy );
            addOnlineClient( invoiceSynchronizer );
        }


        final GenericSynchronizer<ActivityLog> activitySynchronizer = new GenericSynchronizer<>(lastActivityProvider, activityService, false);
        addOnlineClient( activityService );
        addOnlineClient( activitySynchronizer );


        final GenericSynchronizer<PropertySet> propertySynchronizer = new GenericSynchronizer<>(lastActivityProvider, propertyServiceProxy, true);

        // The default route calendar is cast to the service-visit proxy. Its online and login
        // events drive setOnline and a new login request for the whole client.
        final RouteCalendar routeCalendarProxy = calendarService.getDefaultRouteCalendar();
        final ServiceVisitServiceProxy serviceVisitServiceProxy = (ServiceVisitServiceProxy)routeCalendarProxy;
        serviceVisitServiceProxy.setValidationProxy( validationServiceProxy );
        serviceVisitServiceProxy.onlineStatus().addHandler( onlineStatusHandler );
        serviceVisitServiceProxy.loginStatus().addHandler( loggedInStatusHandler );
        serviceVisitServiceProxy.setForceGetResources(true);

        final GenericSynchronizer<ServiceVisit> serviceVisitSynchronizer = new DynamicGenericSynchronizer<>(lastActivityProvider, serviceVisitServiceProxy);

        // The personal calendar may come back null and is then not registered. The rota calendar
        // is only given the validation proxy and is not registered here.
        final ServiceVisitServiceProxy personalCalendarProxy = (ServiceVisitServiceProxy)calendarService.getRouteCalendar( PersonalCalendar.getPersonalCalendarId() );
        final ServiceVisitServiceProxy rotaCalendar = (ServiceVisitServiceProxy)calendarService.getRouteCalendar( RotaCalendar.getRotaCalendarId() );
        rotaCalendar.setValidationProxy( validationServiceProxy );

        ReportService reportService = ReportServiceFactory.getReportService(customerServiceProxy, employeeServiceProxy, routeServiceProxy,
                geoDistanceProxy, propertyServiceProxy, activityService, locationServiceProxy, routeCalendarProxy, translatorProxy);
        ReportServiceProxy reportServiceProxy = new ReportServiceProxy(reportService);

        // Read now so the synchronizers registered below get the configured delay and not the
        // default.
        fetchSyncDelayConfig(propertyServiceProxy);
        // Set directly because this proxy is otherwise reached only through the calendar service
        // and is never passed to addOnlineClient here.
        setResourceGroupFilter(serviceVisitServiceProxy);

        // Bulk registration. Each call hands over the log service, group filter and statistics,
        // plus the sync delay for synchronizers, and adds the client to the setOnline list.
        addOnlineClient( userAuthenticationService );
        addOnlineClient( propertyServiceProxy );
        addOnlineClient( locationServiceProxy );
        addOnlineClient( locationServiceSynchronizer );
        addOnlineClient( geoLocationProxy );
        addOnlineClient( geoDistanceProxy );
        addOnlineClient( customerServiceProxy );
        addOnlineClient( customerSynchronizer );
        addOnlineClient( employeeServiceProxy );
        addOnlineClient( employeeSynchronizer );
        addOnlineClient( asProxy );
        addOnlineClient( serviecAgreementSynchronizer );
        addOnlineClient( commandServiceProxy );
        addOnlineClient( commandSynchronizer );
        addOnlineClient( deliveryGroupServiceProxy );
        addOnlineClient( deliveryGroupSynchronizer );
        addOnlineClient( routeGroupServiceProxy );
        addOnlineClient( routeGroupSynchronizer );

        addOnlineClient( rota );
        addOnlineClient( measurementServiceProxy );

        addOnlineClient( validationServiceProxy );
        addOnlineClient( violationSynchronizer );

        addOnlineClient ( noteServicProxy );
        addOnlineClient ( noteServiceSynchronizer );

        addOnlineClient( dayRouteHeaderServiceProxy );
        addOnlineClient( dayRouteHeaderSynchronizer );

        addOnlineClient( rotaVisitSynchronizer );
        addOnlineClient( geoLocationServiceSynchronizer );
        addOnlineClient( distanceServiceSynchronizer );
        addOnlineClient( propertySynchronizer );
        addOnlineClient( routeServiceProxy );
        addOnlineClient( routeSynchronizer );

        if ( personalCalendarProxy != null ){
            addOnlineClient( personalCalendarProxy );
        }
        addOnlineClient( (CalendarServiceProxy)calendarService );
        addOnlineClient( serviceVisitSynchronizer );
        addOnlineClient( resourceGroupServiceProxy );
        addOnlineClient( resourceGroupSynchronizer );
        addOnlineClient( reportServiceProxy );

        // Violations are synchronized three times as often as the default.
        violationSynchronizer.setSyncDelay(defaultSyncDelay/3L);

        // Holding the tab lock while the frame is built means every showTab call either queues its
        // tab before this point or sees the finished frame afterwards.
        synchronized (additionalTabs){
            RotaProxy finalRota = rota;
            try {
                // invokeAndWait blocks this startup thread until the frame is built and set up on
                // the Swing thread, so frame is set before anything below uses it.
                SwingUtilities.invokeAndWait(
                        () -> {
                            frame = new PlanAFrame(u, systemId, groupFilter, role, agreementService, customerService,
                                    employeeService, deliveryGroupService, propertyService, debtorServiceProxy,
                                    invoiceServiceProxy, validationServiceProxy, commandService, trackingServiceProxy,
                                    geoLocationProxy, geoDistanceProxy, routeCalendarProxy, dayRouteService,
                                    routeService, finalRota, calendarService,  noteServicProxy, reportServiceProxy,
                                    userAuthenticationService, measurementServiceProxy, activityService,
                                    routeGroupService, resourceGroupService, locationServiceProxy, clientLogService,
                                    translatorProxy, roleService);
                            frame.setupGui(resourceGroupFilterDialog.getZoomLevel());
                            // Replays tabs that were queued while frame was still null.
                            for (Map.Entry<String, SmartboardComponentProvider> e : additionalTabs.entrySet())
                                frame.showTab(e.getKey(), e.getValue().getComponent(frame.getServiceManager()));
                        });
            } catch (InvocationTargetException | InterruptedException e) {
                // An error inside the Swing task arrives wrapped, so both the wrapper's message
                // and its cause's message are logged before the exception is rethrown to
                // activate's handler.
                clientLogService.error(SmartboardServiceOSGi.class.getName(), "Error starting smartboard message=" + e.getMessage());
                if(e.getCause() != null) {
                    clientLogService.error(SmartboardServiceOSGi.class.getName(), "Error starting smartboard message=" + e.getCause().getMessage());
                }
                clientLogService.exception(SmartboardServiceOSGi.class.getName(), e);
                throw new RuntimeException("Error starting smartboard", e);
            }
        }

        // Turns off the network-activity hook set at the start of launch unless gui_config enables
        // client network logging.
        if ( !clientNetworkLoggingActivated( propertyService) ){
            NetworkActivity.log = null;
        }

        startAutoLogoutTimer( lastActivityProvider, propertyService );

        // Enables or disables async web requests.
        PropertySetValueMonitor.getBooleanValueMonitor(propertyServiceProxy,"gui_config", "clientAsyncWebRequestEnabled", true)
                .setAndFireCallback( GenericServiceProxy::setAsyncEnabled );

        // Called only after the frame exists, so the frame also receives the online state and host
        // URL.
        setOnline( true );

        // Receives the shared stats list filled by addStats during registration.
        new StatisticsReporter(clientLogService, stats).start();

        // Default is 60 * 60 * 1000 = 3600000, one hour, if that value is in milliseconds.
        final PropertySetValueMonitor<Long> clientSessionResetTimeout = PropertySetValueMonitor.getLongValueMonitor(propertyServiceProxy, "gui_config",
                "clientSessionResetTimeout", 60 * 60 * 1000L);
        new SessionResetHandler (lastActivityProvider, clientSessionResetTimeout, sessionManager).start();
    }

    /**
     * Returns true only when gui_config exists and its clientNetworkLoggingActivated value parses
     * as true. Boolean.parseBoolean accepts "true" in any case. A missing set, a missing value or
     * any exception gives false.
     */
    private boolean clientNetworkLoggingActivated(PropertyService propertyService) {
        try {
            PropertySet ps = propertyService.getResource("gui_config");
            if (ps == null)
                return false;

            String v = ps.getProperty("clientNetworkLoggingActivated");
            if (v == null)
                return false;
            else
                return Boolean.parseBoolean(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Example: base B and id abc give B/abc.conf. Without a base URL there is no config file, so
     * callers get null.
     */
    private String getConfigFileUrl(String systemId) {
        return configBaseURL != null ? configBaseURL + "/" + systemId + ".conf" : null;
    }

    /**
     * Downloads the system's config file and parses it as JSON. Returns null when there is no base
     * URL, the download fails or parsing fails. Every caller triggers its own download.
     */
    private JSONObject getGlobalConfig(String systemId) {
        String configUrl = getConfigFileUrl(systemId);
        if (configUrl == null)
            return null;
        JSONObject config = null;
        try {
            String s = Client.get(configUrl);
            // The system id is the decryption key. If decryption fails, the error is logged and
            // the undecrypted text goes on to the JSON parser, which usually ends in the
            // JSONException branch.
            if (Decryptor.isEncrypted(s)) {
                try {
                    s = Decryptor.decrypt(s, systemId);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Failed to decrypt", e);
                }
            }
            config = new JSONObject(s);
        } catch (ClientException e) {
            // A cause that matches FileNotFoundException means there is simply no config for this
            // id and is logged at INFO. Any other client failure is logged as a warning.
            if ( e.getCause().getClass().isAssignableFrom(FileNotFoundException.class) ) {
                log.log(Level.INFO, "No smartboard config found for systemId=" + systemId);
            }
            else {
                log.log(Level.WARNING, "Failed to load smartboard config for systemId=" + systemId);
            }
        } catch (JSONException e) {
            log.log(Level.SEVERE, "Failed to parse smartboard config for systemId=" + systemId);
        }
        return config;
    }

    /**
     * Returns the config's smartboard_url, or null when there is no config, no such key or a
     * non-string value.
     */
    private String getHostIP(String systemId) {
        JSONObject config = getGlobalConfig(systemId);
        String host = null;
        if (config != null && config.has("smartboard_url")) {
            try {
                host = config.getString("smartboard_url");
            } catch (JSONException e) {
                log.log(Level.SEVERE, "Failed to get host ip", e);
            }
        }
        return host;
    }

    /**
     * Returns clientUpdateUrl from the global config, or null, in which case loadSmartboard builds
     * the update handler from the config file URL.
     */
    private String getClientUpdateURL(String systemId) {
        JSONObject config = getGlobalConfig(systemId);
        String url = null;
        if (config != null && config.has("clientUpdateUrl")) {
            try {
                url = config.getString("clientUpdateUrl");
            } catch (JSONException e) {
                log.log(Level.SEVERE, "Failed to get clientUpdateUrl", e);
            }
        }
        return url;
    }

    /**
     * Standalone start: sets the release variant, which controls host derivation and the system-id
     * check, then sets up logging and cookies before activating.
     */
    public static void main(String[] args) {
        Release.setVariant(Release.Variant.CuraPlan);
        LogConfigurator.initialize();

        CookieManager cookieManager = new CookieManager();
        // Installed as the JVM-wide cookie handler and passed to the constructor, so HTTP cookies
        // and the session manager use the same store.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        SmartboardServiceOSGi smartboard = new SmartboardServiceOSGi(cookieManager);
        smartboard.activate();
    }

    private String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
        sessionManager.setHost(URI.create(host).getHost());
    }

    /**
     * Called from the service-visit proxy's login event. The login request runs on a new thread so
     * the event source is not blocked by the login dialog, and the event's flag goes in the
     * argument that startup passes as false.
     */
    private void onLoggedInStatusChanged(Object source, ValueEventArgs e) {
        boolean loggedIn = (Boolean)e.getValue();
        new Thread(() -> UserLogin.requestLogin(systemId, getHost(), userAuthenticationService, loggedIn) ).start();
    }

    /**
     * Called from the service-visit proxy's online event. It puts every registered client and the
     * frame into the new state.
     */
    private void onOnlineStatusChanged(Object source, ValueEventArgs e) {
        setOnline( (Boolean) e.getValue() );
    }
}
