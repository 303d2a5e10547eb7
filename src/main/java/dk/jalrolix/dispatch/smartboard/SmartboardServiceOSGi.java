/*
 * Client start-up for the board application. `activate` reads the configured system id and config
 * base URL, then runs `loadSmartboard` on a tenant executor thread; failures there end the process
 * after an error dialog. `loadSmartboard` resolves the system id to a host, logs in, checks for a
 * client update and calls `launchSmartboard`. `launchSmartboard` builds the web-service proxies
 * and synchronizers, registers each through `addOnlineClient`, creates the frame on the Swing
 * thread and starts the logout, statistics and session-reset helpers. `setOnline` later fans
 * status changes out to every registered client. `showTab` and the frame build share the
 * `additionalTabs` lock, so tabs asked for at any time reach the frame.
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
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterServiceFactory;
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
import dk.jalrolix.dispatch.smartboard.webclient.DutyRosterServiceProxy;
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
import dk.jalrolix.dispatch.webservices.utils.DutyDayJSONUtil;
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
import java.util.Optional;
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
 * Holds one client session's state: the chosen system id and host, the logged-in services, the
 * registered online clients and the tabs waiting for the frame to exist.
 */
public class SmartboardServiceOSGi implements SmartboardService {

    /**
     * Key looked up as a system property or environment variable, and also stored through SystemId
     * after a successful login.
     */
    private static final String SYSTEM_ID = "systemId";
	private static final String HOST = "host";
	/**
	 * Names a format string read from configuration; getHostIP fills it with two string arguments,
	 * environment first and tenant second.
	 */
	private static final String HOST_PATTERN = "hostPattern";
    /**
     * Wraps the cookie store passed to the constructor; setHost tells it which host name the
     * session belongs to.
     */
    private final SessionManager sessionManager;
    /**
     * Sync delay handed to every synchronizer at registration; fetchSyncDelayConfig may replace
     * the default 30000 with the gui_config value.
     */
    private long defaultSyncDelay = 30000;
    static final Logger log = Logger.getLogger(SmartboardServiceOSGi.class.getName());
    /**
     * Null until launchSmartboard builds it inside invokeAndWait; showTab, getServiceManager and
     * setOnline all check for null.
     */
    private PlanAFrame frame;
    private UserAuthenticationServiceProxy userAuthenticationService;
    /**
     * Every client passed to addOnlineClient, in registration order; setOnline and deactivate walk
     * it in that order. A client added twice appears twice.
     */
    private final List<WebClient> onlineClients = new LinkedList<WebClient>();
    private String systemId;
    private String host;
    private String configBaseURL;
    /**
     * Tabs requested before the frame exists, keyed by tab id. The map is also the lock that
     * orders showTab against frame creation.
     */
    private final Map<String, SmartboardService.SmartboardComponentProvider> additionalTabs = new HashMap<>();
    /**
     * Attached to the default route calendar proxy, so its online/offline events drive setOnline
     * for all clients and the frame.
     */
    private final EventHandler<ValueEventArgs<Boolean>> onlineStatusHandler = (source, e) -> setOnline(e.getValue());
    /**
     * Reopens the login flow when the route calendar proxy reports a login change. It runs on a
     * new thread because requestLogin blocks until the user answers, which would otherwise stall
     * the thread raising the event.
     */
    private final EventHandler<ValueEventArgs<Boolean>> loggedInStatusHandler = (source, e) -> {
        boolean loggedIn = e.getValue();
        new Thread(() -> UserLogin.requestLogin(systemId, getHost(), userAuthenticationService, loggedIn)).start();
    };
    /**
     * Resource group selection from the filter dialog; null until launchSmartboard reads it, so a
     * client registered earlier receives null.
     */
    private Set<String> groupFilter;
    private ClientLogService clientLogService;
    private ResourceGroupFilterDialog resourceGroupFilterDialog;
    /**
     * Static, so it is shared by every instance; addStats appends to it and StatisticsReporter is
     * given the same list.
     */
    private static final List<StatisticsReport> stats = new ArrayList<>();
    /**
     * Messages gathered while looking up config and host; the host-not-found dialog joins them
     * with newlines. Nothing clears it, so a second failed attempt shows the earlier messages too.
     */
    private List<String> loglines = new LinkedList<>();
    /**
     * Zero while no inactivity dialog is open, otherwise the currentTimeMillis value at which it
     * was opened.
     */
    long dialogVisible = 0;

    /**
     * main installs this same CookieManager as the default CookieHandler, so cookies set by HTTP
     * calls land in the store SessionManager wraps.
     */
    public SmartboardServiceOSGi(CookieManager cookieManager) {
        sessionManager = new SessionManager(cookieManager.getCookieStore());
    }

	@Override
	public void showTab(String tabId, SmartboardComponentProvider panelProvider) {
		// Holding the lock also held while the frame is built means a tab either goes straight
		// into an existing frame or is queued before the queue is flushed, never lost in between.
		// A repeated tab id replaces the earlier queued provider.
		synchronized (additionalTabs) {
		    if (frame != null) {
		        frame.showTab(tabId, panelProvider.getComponent(frame.getServiceManager()));
		    } else {
		        additionalTabs.put(tabId, panelProvider);
		    }
		}
	}

	@Override
	public void addSmatboardClient(WebClient client) {
		addOnlineClient(client);
	}

	@Override
	public ServiceManager getServiceManager() {
		// Null before launchSmartboard has created the frame.
		return frame != null ? frame.getServiceManager() : null;
	}

	/**
	 * Configures a client and then records it. A GenericServiceProxy gets the log service, the
	 * resource group filter and a statistics entry. A GenericSynchronizer gets the current sync
	 * delay. A type that is both gets all of these.
	 */
	public void addOnlineClient(WebClient client) {
	    if (client instanceof GenericServiceProxy) {
	        ((GenericServiceProxy<?>) client).setClientLogService(clientLogService);
	    }

        setResourceGroupFilter(client);
        setSyncDelay(client);
        addStats(client);

        // Appended last, so setOnline only reaches the client once it is fully configured.
        onlineClients.add(client);
    }

    /**
     * Each registered proxy adds one report to the static list, so registering the same proxy
     * twice reports it twice.
     */
    private void addStats(WebClient client) {
        if (client instanceof GenericServiceProxy) {
            stats.add(((GenericServiceProxy<?>) client).getStatisticsReport());
        }
    }

    /**
     * Uses the field's current value, which is null until the filter dialog in launchSmartboard
     * has run.
     */
    private void setResourceGroupFilter(WebClient client) {
        if (client instanceof GenericServiceProxy<?>) {
            ((GenericServiceProxy<?>) client).setResourceGroupFilter(groupFilter);
        }
    }

    /**
     * Reads defaultSyncDelay at call time. Clients registered before fetchSyncDelayConfig runs get
     * the 30000 default; later ones get the configured value.
     */
    private void setSyncDelay(WebClient client) {
        if (client instanceof GenericSynchronizer<?>) {
            ((GenericSynchronizer<?>) client).setSyncDelay(defaultSyncDelay);
        }
    }

    /**
     * Reads defaultSyncDelay from the gui_config property set; for example "45000" becomes 45000.
     * A missing set or property keeps the current value. A non-numeric value or one outside int
     * range throws NumberFormatException, which is printed and the old value kept.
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
     * Clients are told first, each with the current host string, and the frame last. A host that
     * UrlTools cannot turn into a URL is logged, and the frame still gets the status with a null
     * URL.
     */
    private void setOnline(boolean online) {
		for(WebClient client : onlineClients) {
			client.setOnline(getHost(), online);
		}
		URL url = null;
		try {
			url = UrlTools.toURL(getHost());
		} catch (MalformedURLException e) {
			log.log(Level.SEVERE, "Failed to create url", e);
		}
		if(frame != null ) frame.setOnline(online, url);
	}

    /**
     * Deactivates clients in the same order they were registered.
     */
    protected void deactivate() {
        for (WebClient client : onlineClients) {
            client.deactivate();
        }
    }

    /**
     * The system id comes from a system property, then an environment variable, then the value
     * stored by SystemId after an earlier successful login. Loading runs on its own executor
     * thread rather than the caller's, and any exception that escapes loadSmartboard ends in the
     * dialog below and exit status 1.
     */
    public void activate() {
        log.log(Level.INFO, "Activating " + getClass().getSimpleName());
        this.configBaseURL = getSystemConfig("config");
        this.systemId = Optional.ofNullable(getSystemConfig(SYSTEM_ID)).orElseGet(() -> SystemId.getSystemConfig(SYSTEM_ID));

        // The tenant name approved here is the one the loader executor is created under just
        // below.
        TenantExecutors.setEnableMicrometer(false);
        TenantExecutors.addApprovedTenant("clientTenant");

		TenantExecutors.newSingleThreadScheduledExecutor("clientTenant", "main").execute(() -> {
        	try {
				loadSmartboard();
			} catch (Exception ex) {
	            // The dialog is shown on the Swing thread. Because showMessageDialog is modal, the
	            // log entry and System.exit run only after the user closes it.
	            SwingUtilities.invokeLater(() -> {
					JTextArea jta = new JTextArea(ExceptionUtils.getStackTrace(ex));
					// A fixed 800x320 preferred size keeps a long stack trace scrollable instead
					// of letting the dialog grow with the text.
					JScrollPane jsp = new JScrollPane(jta) {
						@Override
						public Dimension getPreferredSize() {
							return new Dimension(800, 320);
						};
					};
		            // The title carries the release variant and version name.
		            JOptionPane.showMessageDialog(null, 
		            		jsp,
		            		"%s (%s): Fejl ved opstart".formatted(Release.getVariantName(), Release.getVersionName()),
		            		JOptionPane.ERROR_MESSAGE);
		            log.log(Level.SEVERE, "Failed to load smartboard", ex);
		            System.exit(1);
	            });
			}
		});
    }

    /**
     * Retries until a launch succeeds or the process exits. With no system id it asks the user.
     * With a host it attempts login. Success launches and returns. A reset clears the id and asks
     * again. A host that cannot be found shows the gathered messages and asks again. Any other
     * login result falls through to the exit check below.
     */
    protected void loadSmartboard() {
    	while (true) {
            if (systemId == null) {
            	systemId = requestSystemId();
            	// Re-enters the loop, so a null answer from requestSystemId, after the user
            	// declined an unknown id, simply asks again.
            	continue;
            } else {
            	String potentialHost;
            	// An id that is itself a URL is used as the host directly, skipping the config
            	// lookup.
            	if (UrlTools.isUrl(systemId)) {
            		potentialHost = systemId;
                } else {
                	potentialHost = getHostIP(systemId);
                }

                if (potentialHost == null) {
                	loglines.add("Kunne ikke finde server URL ud fra system-id: " + systemId);
					JOptionPane.showMessageDialog(null, String.join("\n", loglines), "Fejl ved opstart", JOptionPane.ERROR_MESSAGE);
	                systemId = null;
	            } else {
	                // A fresh authentication proxy is built for each candidate host and kept in
	                // the field. The login handler and the online-client list later use it.
	                userAuthenticationService = new UserAuthenticationServiceProxy(potentialHost);
	    			LoginResult result = UserLogin.requestLogin(systemId, potentialHost, userAuthenticationService, false);

	    			if (result.isSuccess()) {
	    				// The id and host are stored only after a successful login, so an id that
	    				// failed is not offered as the fallback in activate on the next start.
	    				SystemId.setSystemConfig(SYSTEM_ID, systemId);
	    				SystemId.setSystemConfig(HOST, potentialHost);
	    				// Must precede launchSmartboard: every proxy there is built from getHost,
	    				// and the session manager needs the host name.
	    				this.setHost(potentialHost);

	    	    		ClientUpdateHandler updateHandler;
	    				// An explicit clientUpdateUrl in the global config wins. Otherwise the
	    				// update handler gets the config file URL and the parsed config. Each
	    				// getGlobalConfig call fetches the file again.
	    				String clientUpdateURL = getClientUpdateURL(systemId);
	    				if (clientUpdateURL != null) {
	    					updateHandler = new ClientUpdateHandler(clientUpdateURL);
	    	    		} else {
	    	    			updateHandler = new ClientUpdateHandler(getConfigFileUrl(systemId), getGlobalConfig(systemId));
	    	    		}
					    updateHandler.checkAndRequestUpdate();

	    				launchSmartboard(result.getUser());
	    				return;
	    			} else if (result.isReset()) {
	    				systemId = null;
	    			}
	            }
            }
            // Reached with an id still set only when login neither succeeded nor asked for a
            // reset; that case ends the process with status 0.
            if (systemId != null) {
	            System.exit(0);
	            return;
            }
        }
    }

	/**
	 * A system property wins over an environment variable of the same name; null when neither is
	 * set.
	 */
	private String getSystemConfig(String id) {
		return Optional.ofNullable(System.getProperty(id))
				.orElseGet(() -> System.getenv(id));
	}

	/**
	 * Cancelling the input dialog exits with status 0. A URL is accepted unchecked. A plain id is
	 * checked against the global config except in the CuraPlan variant. A missing config asks for
	 * confirmation, and declining returns null so the caller asks again.
	 */
	private String requestSystemId() {
		String input = JOptionPane.showInputDialog("Indtast system-id eller URL");
		if (input != null) {
			if (!UrlTools.isUrl(input)) {
				if (Release.getVariant() != Release.Variant.CuraPlan && getGlobalConfig(input) == null) {
					if (JOptionPane.showConfirmDialog(null, "System-ID findes ikke - fortsæt?", "System-ID", JOptionPane.OK_CANCEL_OPTION)
							!= JOptionPane.OK_OPTION) {
						return null;
					}
				}
			}
		} else {
			System.exit(0);
		}
		return input;
	}

	/**
	 * Walks up the AWT parent chain and returns the nearest enclosing JOptionPane. It returns null
	 * when none is found, including when parent is null, since instanceof is false for null.
	 */
	protected JOptionPane getOptionPane(java.awt.Component parent) {
        JOptionPane pane = null;
        if (parent instanceof JOptionPane) {
            pane = (JOptionPane) parent;
        } else if (parent instanceof java.awt.Component) {
            pane = getOptionPane((java.awt.Component) parent.getParent());
        }
        return pane;
    }

    /**
     * A Swing Timer ticks every 1000 ms on the event thread. The timeout is in seconds from
     * gui_config, and the default 0 disables it. For example, with 900 seconds and last activity
     * at T, the first tick after T+900000 opens the dialog. If it is still unanswered after the
     * confirm period (default 300 seconds), a later tick exits.
     */
    protected void startAutoLogoutTimer(GenericSynchronizer.LastActivityProvider lastActivityProvider, PropertyService propertyService) {
		PropertySetValueMonitor<Integer> autocloseConfirm = PropertySetValueMonitor.getIntegerValueMonitor(propertyService,
				"gui_config", "autocloseConfirmSecond", 5*60);
    	PropertySetValueMonitor<Integer> autocloseTimeout = PropertySetValueMonitor.getIntegerValueMonitor(propertyService,
			"gui_config", "autocloseAfterInactivitySecond", 0);
		Timer timer = new Timer(1000, (e) -> {
			long now = System.currentTimeMillis();
			long lastActivity = lastActivityProvider.getLastActivity();
			int timeout = autocloseTimeout.get();
			// lastActivity of 0 means no activity has been recorded, so no logout is triggered
			// before the user has done anything.
			if (timeout > 0 && lastActivity > 0 && lastActivity+1000*timeout < now) {
				if (dialogVisible == 0) {
					SwingUtilities.invokeLater(() -> {
						// The opening time is recorded before the modal dialog blocks. Ticks that
						// arrive while the dialog is open then take the confirm-timeout branch
						// instead of opening a second dialog.
						dialogVisible = now;
						// Integer division, so 900 seconds shows 15 minutes and 90 seconds shows
						// 1.
						int min = autocloseTimeout.get()/60;
						int result = JOptionPane.showConfirmDialog(frame, "Du har været inaktiv i " + min + " minutter. Vil du forblive logget ind?", "Inaktiv", JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.NO_OPTION) {
							System.exit(0);
						}
						// Answering yes clears the marker, so inactivity is measured again from
						// the provider's last activity time.
						dialogVisible = 0;
					});
				} else if (dialogVisible+1000*autocloseConfirm.get() < now) {
					System.exit(0);
				}
			}
		});
		timer.setRepeats(true);
		timer.start();
	}

    /**
     * Builds the whole client around the logged-in user. Each proxy is created against getHost,
     * and the shared geo-location, customer, employee and route services are passed into the
     * proxies that need them. Each proxy and synchronizer is registered, the frame is built, and
     * everything is switched online at the end. Any failure building the frame is rethrown and
     * reaches the error dialog in activate.
     */
    private void launchSmartboard(User u) {
    	// Created first because addOnlineClient hands this service to every GenericServiceProxy
    	// registered afterwards.
    	clientLogService =
    		new ClientLogServiceImpl(getHost(), u.getExternalSystemId());

        UserActionMonitor userActionMonitor = new UserActionMonitor(clientLogService);
        userActionMonitor.attach();

        GenericSynchronizer.LastActivityProvider lastActivityProvider = userActionMonitor::getLastUserActionTime;
        // Network activity goes to the client log for now; it is switched off again after the
        // frame is built unless gui_config enables it.
        NetworkActivity.log = (msg) -> clientLogService.info(NetworkActivity.class.getName(), msg);
        DebtorJSONUtil debtorJSON = new DebtorJSONUtil();
        DebtorServiceProxy debtorServiceProxy = new DebtorServiceProxy(getHost(), debtorJSON);
        InvoiceJSONUtil invoiceJSON = new InvoiceJSONUtil();
        InvoiceServiceProxy invoiceServiceProxy = new InvoiceServiceProxy(getHost(), invoiceJSON);
        NoteJSONUtil noteJSON = new NoteJSONUtil();
        NoteServiceProxy noteServicProxy = new NoteServiceProxy(getHost(), noteJSON);
        TrackingServiceSynchronizer trackingServiceProxy = new TrackingServiceSynchronizer(getHost());
        MeasurementServiceProxy measurementServiceProxy = new MeasurementServiceProxy();
        ResourceGroupServiceProxy resourceGroupServiceProxy = new ResourceGroupServiceProxy(getHost(),
                new ResourceGroupJSONUtil());
        TranslatorProxy translatorProxy = new TranslatorProxy();
        ViolationJSONUtil vialationUtil = new ViolationJSONUtil();
        ValidationServiceProxy validationServiceProxy = new ValidationServiceProxy(getHost(), vialationUtil);
		GenericSynchronizer<Violation> violationSynchronizer =
            new GenericSynchronizer<Violation>(lastActivityProvider, validationServiceProxy, true);
        ActivityLogServiceProxy activityService = new ActivityLogServiceProxy(getHost(),
                new ActivityLogJSONUtil());
        // Resource groups and properties are set online ahead of the rest because startup reads
        // them before the final setOnline(true): translation choice, module checks, roles and the
        // filter dialog.
        resourceGroupServiceProxy.setOnline(getHost(), true);
        ResourceGroupService resourceGroupService = resourceGroupServiceProxy;

        GenericSynchronizer<ResourceGroup> resourceGroupSynchronizer = new GenericSynchronizer<>(lastActivityProvider,
        		resourceGroupServiceProxy, false);
        // Loads resource groups changed since Date(0), the epoch, so the filter dialog below has
        // the groups to offer.
        resourceGroupSynchronizer.updateResources(new Date(0));
        PropertyServiceProxy propertyServiceProxy = new PropertyServiceProxy(getHost(),
                new PropertySetJSONUtil());
        propertyServiceProxy.setOnline(getHost(), true);
        // Each monitor is given a callback that copies the gui_config value into a static setting,
        // with 0 and 1500 as defaults when unset.
        PropertySetValueMonitor.getLongValueMonitor(propertyServiceProxy, "gui_config", "logNetworkActivityTimeout", 0L).
            setAndFireCallback((value) -> NetworkActivity.logNetworkActivityTimeout = value);
        PropertySetValueMonitor.getLongValueMonitor(propertyServiceProxy, "gui_config", "getAuthJoinTimeoutMillis", 1500L).
        	setAndFireCallback((value) -> GenericServiceProxy.setGetAuthJoinTimeoutMillis(value));
        // The translator is registered and put online before the translation source is chosen,
        // since the server branch uses it directly.
        addOnlineClient(translatorProxy);
        translatorProxy.setOnline(getHost(), true);

        // When usedServerForTranslation is true, the GUI, report and help texts all come from the
        // server translator. Otherwise one local "DK" translator is created and shared by all
        // three.
        if (ServiceManager.isGuiPropertyEnabled("usedServerForTranslation", false, propertyServiceProxy)) {
            GuiConstants.initializeInstance(translatorProxy);
            ReportConstants.initializeInstance(translatorProxy);
            HelpConstants.initializeInstance(translatorProxy);
        } else {
            Translator t = GuiConstants.initializeInstance("DK", propertyServiceProxy);
            ReportConstants.initializeInstance(t, propertyServiceProxy);
            HelpConstants.initializeInstance(t, propertyServiceProxy);
        }

        ModuleUtil moduleUtil = ModuleUtil.getInstance(propertyServiceProxy);

        PropertyService propertyService = propertyServiceProxy;
        GeoLocationServiceProxy geoLocationProxy = new GeoLocationServiceProxy(getHost(),
                new GeoLocationJSONUtil(), propertyService);
        GeoDistanceServiceProxy geoDistanceProxy = new GeoDistanceServiceProxy(getHost(),
                new GeoDistanceJSONUtil(), propertyService);
        LocationServiceProxy locationServiceProxy = new LocationServiceProxy(getHost(),
                new LocationJSONUtil(), geoLocationProxy);
		GenericSynchronizer<Location> locationServiceSynchronizer =
            new GenericSynchronizer<Location>(lastActivityProvider, locationServiceProxy, true);
        CustomerServiceProxy customerServiceProxy = new CustomerServiceProxy(getHost(),
                new CustomerJSONUtil(), geoLocationProxy);
        CustomerService customerService = customerServiceProxy;
        GenericSynchronizer<Customer> customerSynchronizer = new GenericSynchronizer<Customer>(lastActivityProvider, customerServiceProxy, true);
        EmployeeServiceProxy employeeServiceProxy = new EmployeeServiceProxy(getHost(), new EmployeeJSONUtil(),
                geoLocationProxy);
        EmployeeService employeeService = employeeServiceProxy;
        GenericSynchronizer<Employee> employeeSynchronizer = new GenericSynchronizer<Employee>(lastActivityProvider, employeeServiceProxy, true);
        Employee loggedInEmployee;
        // System administrators have no employee record, so the role and filter dialog gets null.
        // Other users' records are fetched by external system id first, so the lookup that follows
        // can return them.
        if (User.isSystemAdmin(u)) {
            loggedInEmployee = null;
		} else {
            employeeServiceProxy.silentFetchEmployee(u.getExternalSystemId());
			loggedInEmployee = employeeServiceProxy.getResource(u.getExternalSystemId());
		}
        RoleService roleService = RoleUtil.getRoleService(propertyServiceProxy);
        resourceGroupFilterDialog = new ResourceGroupFilterDialog(resourceGroupService,
                roleService, loggedInEmployee);
        // The selected groups are read before the remaining proxies are built. Every client passed
        // to addOnlineClient from here on is given this filter.
        groupFilter = resourceGroupFilterDialog.getGroupFilter();
        // A false result is only logged; startup continues with the credential already held.
        boolean ok = userAuthenticationService.selectRgroups(groupFilter);
        if (!ok) {
            log.log(Level.INFO, "selectRgroups did not produce a fresh JWT (legacy session, JWT disabled, or network error); continuing with existing credential");
        }

        Role role = resourceGroupFilterDialog.getSelectedRole();
        ServiceAgreementServiceProxy asProxy = new ServiceAgreementServiceProxy(getHost(),
                new ServiceAgreementJSONUtil(customerService, propertyService), customerService.resourceUpdated(),
                geoLocationProxy);
        ServiceAgreementService agreementService = asProxy;
        GenericSynchronizer<ServiceAgreement> serviecAgreementSynchronizer = new GenericSynchronizer<ServiceAgreement>(lastActivityProvider, asProxy, true);
        CommandServiceProxy commandServiceProxy = new CommandServiceProxy(getHost(), new CommandJSONUtil());
        CommandService commandService = commandServiceProxy;
        GenericSynchronizer<Command> commandSynchronizer = new DynamicGenericSynchronizer<Command>(lastActivityProvider, commandServiceProxy);
        DeliveryGroupServiceProxy deliveryGroupServiceProxy = new DeliveryGroupServiceProxy(getHost(),
                new DeliveryGroupJSONUtil());
        DeliveryGroupService deliveryGroupService = deliveryGroupServiceProxy;
        GenericSynchronizer<DeliveryGroup> deliveryGroupSynchronizer = new GenericSynchronizer<DeliveryGroup>(lastActivityProvider, deliveryGroupServiceProxy, false);

        RouteGroupServiceProxy routeGroupServiceProxy = new RouteGroupServiceProxy(getHost(),
        		new RouteGroupJSONUtil());
        RouteGroupService routeGroupService = routeGroupServiceProxy;
        GenericSynchronizer<RouteGroup> routeGroupSynchronizer = new GenericSynchronizer<RouteGroup>(lastActivityProvider, routeGroupServiceProxy, true);
        RouteServiceProxy routeServiceProxy = new RouteServiceProxy(getHost(), propertyService);
        GenericSynchronizer<Route> routeSynchronizer = new GenericSynchronizer<Route>(lastActivityProvider, routeServiceProxy, true);
        RouteService routeService = routeServiceProxy;
		DayRouteServiceProxy dayRouteHeaderServiceProxy = new DayRouteServiceProxy(host,
				new DayRouteHeaderJSONUtil(employeeService, routeService), employeeService.resourceUpdated(),
				routeService.resourceUpdated());
        GenericSynchronizer<DayRouteHeader> dayRouteHeaderSynchronizer = new GenericSynchronizer<DayRouteHeader>(lastActivityProvider, dayRouteHeaderServiceProxy, false);
        DayRouteService dayRouteService = dayRouteHeaderServiceProxy;
        RotaVisitJSONUtil json = new RotaVisitJSONUtil(customerService, asProxy);
		RotaProxy rota = new RotaProxy(getHost(), json);
        GenericSynchronizer<RotaVisit> rotaVisitSynchronizer =
            new DynamicGenericSynchronizer<RotaVisit>(lastActivityProvider, rota);
		CalendarServiceProxy calendarServiceProxy = new CalendarServiceProxy(getHost(), agreementService, customerService,
                employeeService, routeService, dayRouteService, geoDistanceProxy, rota, noteServicProxy);
		calendarServiceProxy.setClientLogService(clientLogService);
        CalendarService calendarService = calendarServiceProxy;
        GenericSynchronizer<GeoLocation> geoLocationServiceSynchronizer = new GenericSynchronizer<GeoLocation>(lastActivityProvider, geoLocationProxy, false);
        GenericSynchronizer<GeoDistance> distanceServiceSynchronizer = new DynamicGenericSynchronizer<GeoDistance>(lastActivityProvider, geoDistanceProxy);
        GenericSynchronizer<Note> noteServiceSynchronizer = new GenericSynchronizer<Note>(lastActivityProvider, noteServicProxy, false);

        // The debtor and invoice synchronizers are created and registered only when the invoice
        // module is active. The two proxies are still passed to the frame in either case.
        if(moduleUtil.isModuleActivated("dk.jalrolix.dispatch.invoice")){
	        GenericSynchronizer<Debtor> debtorSynchronizer = new GenericSynchronizer<Debtor>(lastActivityProvider, debtorServiceProxy, true);
	        addOnlineClient(debtorServiceProxy);
	        addOnlineClient(debtorSynchronizer);
	        GenericSynchronizer<InvoiceCandidate> invoiceSynchronizer =
                new GenericSynchronizer<InvoiceCandidate>(lastActivityProvider, invoiceServiceProxy, false);
	        addOnlineClient(invoiceServiceProxy);
	        addOnlineClient(invoiceSynchronizer);
        }
        GenericSynchronizer<ActivityLog> activitySynchronizer = new GenericSynchronizer<ActivityLog>(lastActivityProvider, activityService, false);
        addOnlineClient(activityService);
        addOnlineClient(activitySynchronizer);
        // With dutyRosterUseProxy true, a proxy and synchronizer are registered as online clients.
        // Otherwise the roster service is a wrapper over the property and activity services and is
        // not registered.
        boolean dutyRosterUseProxy = ServiceManager.isGuiPropertyEnabled("dutyRosterUseProxy", false, propertyServiceProxy);
        DutyRosterService dutyRosterService;
        if (dutyRosterUseProxy) {
        	DutyRosterServiceProxy dutyRosterServiceProxy = new DutyRosterServiceProxy(getHost(), new DutyDayJSONUtil());
        	GenericSynchronizer<DutyDay> dutyRosterSynchronizer = new GenericSynchronizer<DutyDay>(lastActivityProvider, dutyRosterServiceProxy, false);
            addOnlineClient(dutyRosterServiceProxy);
            addOnlineClient(dutyRosterSynchronizer);
            dutyRosterService = dutyRosterServiceProxy;
        } else {
        	dutyRosterService = DutyRosterServiceFactory.wrap(propertyService, activityService);
        }

        GenericSynchronizer<PropertySet> propertySynchronizer = new GenericSynchronizer<PropertySet>(lastActivityProvider, propertyServiceProxy, true);
        // The default route calendar is also the service visit proxy. Its online and login events
        // drive onlineStatusHandler and loggedInStatusHandler, and it gets the validation proxy.
        RotaCalendar routeCalendarProxy = calendarServiceProxy.getDefaultRouteCalendar();
        // TODO find a way to do this that uses no Impl classes
        ServiceVisitServiceProxy serviceVisitServiceProxy = (ServiceVisitServiceProxy) routeCalendarProxy;
        serviceVisitServiceProxy.setValidationProxy(validationServiceProxy);
        serviceVisitServiceProxy.onlineStatus().addHandler(onlineStatusHandler);
        serviceVisitServiceProxy.loginStatus().addHandler(loggedInStatusHandler);
        serviceVisitServiceProxy.setForceGetResources(true);

        GenericSynchronizer<ServiceVisit> serviceVisitSynchronizer =
            new DynamicGenericSynchronizer<>(lastActivityProvider, serviceVisitServiceProxy);

        // The personal calendar may be null and is then left unregistered below. The rota mirror
        // calendar only gets the validation proxy here.
        ServiceVisitServiceProxy personalCalendarProxy = (ServiceVisitServiceProxy) calendarService.getRouteCalendar(PersonalCalendar.getPersonalCalendarId());
        ServiceVisitServiceProxy rotaCalendar = (ServiceVisitServiceProxy) calendarService.getRouteCalendar(RouteCalendar.getRotaMirrorCalendarId());
        rotaCalendar.setValidationProxy(validationServiceProxy);

        ReportService reportService = ReportServiceFactory
    			.getReportService(customerServiceProxy, employeeServiceProxy, routeServiceProxy, geoDistanceProxy,
    					propertyServiceProxy, activityService,locationServiceProxy, routeCalendarProxy, translatorProxy);

        ReportServiceProxy reportServiceProxy = new ReportServiceProxy(reportService);

        // Read at this point so that every client registered below gets the configured sync delay.
        fetchSyncDelayConfig(propertyServiceProxy);
        // The service visit proxy is never passed to addOnlineClient, so its filter is set
        // explicitly here.
        setResourceGroupFilter(serviceVisitServiceProxy);

        // The order of these calls is the order in which setOnline and deactivate visit the
        // clients.
        addOnlineClient(userAuthenticationService);
        addOnlineClient(propertyServiceProxy);
	    addOnlineClient(locationServiceProxy);
        addOnlineClient(locationServiceSynchronizer);
        addOnlineClient(geoLocationProxy);
        addOnlineClient(geoDistanceProxy);
        addOnlineClient(customerServiceProxy);
        addOnlineClient(customerSynchronizer);
        addOnlineClient(employeeServiceProxy);
        addOnlineClient(employeeSynchronizer);
        addOnlineClient(asProxy);
        addOnlineClient(serviecAgreementSynchronizer);
        addOnlineClient(commandServiceProxy);
        addOnlineClient(commandSynchronizer);
        addOnlineClient(deliveryGroupServiceProxy);
        addOnlineClient(deliveryGroupSynchronizer);
        addOnlineClient(routeGroupServiceProxy);
        addOnlineClient(routeGroupSynchronizer);
        addOnlineClient(rota);
        addOnlineClient(measurementServiceProxy);
        addOnlineClient(validationServiceProxy);
        addOnlineClient(violationSynchronizer);
        addOnlineClient(noteServicProxy);
        addOnlineClient(noteServiceSynchronizer);
        addOnlineClient(dayRouteHeaderServiceProxy);
        addOnlineClient(dayRouteHeaderSynchronizer);
        addOnlineClient(rotaVisitSynchronizer);
        addOnlineClient(geoLocationServiceSynchronizer);
        addOnlineClient(distanceServiceSynchronizer);
        addOnlineClient(propertySynchronizer);
        addOnlineClient(routeServiceProxy);
        addOnlineClient(routeSynchronizer);
        if(personalCalendarProxy != null) {
            addOnlineClient(personalCalendarProxy);
        }

        addOnlineClient((CalendarServiceProxy) calendarService);
        addOnlineClient(serviceVisitSynchronizer);
        addOnlineClient(resourceGroupServiceProxy);
        addOnlineClient(resourceGroupSynchronizer);
        addOnlineClient(reportServiceProxy);
        // Set after registration, because addOnlineClient had just given this synchronizer
        // defaultSyncDelay. With the default it becomes 30000/3 = 10000.
        violationSynchronizer.setSyncDelay(defaultSyncDelay/3);

        // The tabs lock is held while the frame is created and queued tabs are added, so a
        // concurrent showTab waits and then adds its tab straight to the frame. invokeAndWait
        // blocks this thread until the frame exists.
        synchronized (additionalTabs) {
            final RotaProxy finalRota = rota;
			try {
				SwingUtilities.invokeAndWait(() -> {
					frame = new PlanAFrame(u, systemId, groupFilter, role,
							agreementService, customerService,
							employeeService, deliveryGroupService,
							propertyService, debtorServiceProxy,
							invoiceServiceProxy,
							validationServiceProxy,
							commandService,
							trackingServiceProxy, geoLocationProxy, geoDistanceProxy, routeCalendarProxy,
							dayRouteService,
							routeService,
							finalRota,
							calendarService,
							noteServicProxy,
							reportServiceProxy,
		                    userAuthenticationService,
		                    measurementServiceProxy,
		                    activityService,
		                    dutyRosterService,
		                    routeGroupService,
		                    resourceGroupService,
		                    locationServiceProxy,
                            clientLogService,
                            translatorProxy,
                            roleService);
					// The GUI is set up with the zoom level chosen in the filter dialog before the
					// queued tabs are added.
					frame.setupGui(resourceGroupFilterDialog.getZoomLevel());
					for (Map.Entry<String, SmartboardComponentProvider> e : additionalTabs.entrySet()) {
						frame.showTab(e.getKey(), e.getValue().getComponent(frame.getServiceManager()));
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
                // The message, and the cause's message when present, are logged before rethrowing.
                // The RuntimeException reaches the catch in activate, which shows the error dialog
                // and exits.
                clientLogService.error(SmartboardServiceOSGi.class.getName(),
                        "Error starting smartboard message=" + e.getMessage());
                if (e.getCause() != null) {
                    clientLogService.error(SmartboardServiceOSGi.class.getName(),
                            "Error starting smartboard message=" + e.getCause().getMessage());
                }
                clientLogService.exception(SmartboardServiceOSGi.class.getName(), e);
                throw new RuntimeException("Error starting smartboard", e);
			}
        }

        // If network logging is not activated, reset logger to prevent requests
        if (!clientNetworkLoggingActivated(propertyService)) {
            // Read once here and not monitored, so enabling the property later does not restore
            // logging in this session.
            NetworkActivity.log = null;
        }
        // Started after the frame exists, since the inactivity dialog uses the frame as its
        // parent.
        startAutoLogoutTimer(lastActivityProvider, propertyService);

		// Async web requests follow the gui_config value, defaulting to enabled.
		PropertySetValueMonitor.getBooleanValueMonitor(propertyServiceProxy, "gui_config", "clientAsyncWebRequestEnabled", true).setAndFireCallback(
				GenericServiceProxy::setAsyncEnabled);
        // Runs only after every client is registered, so one call reaches all of them and the
        // frame.
        setOnline(true);

        new StatisticsReporter(clientLogService, stats).start();

        // The reset timeout comes from gui_config and defaults to 60*60*1000 = 3,600,000. The
        // handler also gets the activity provider and the session manager.
        PropertySetValueMonitor<Long> clientSessionResetTimeout = PropertySetValueMonitor.getLongValueMonitor(
        		propertyServiceProxy, "gui_config", "clientSessionResetTimeout", 60*60*1000L);
		new SessionResetHandler(lastActivityProvider, clientSessionResetTimeout, sessionManager).start();
    }

    /**
     * Returns true only when gui_config has clientNetworkLoggingActivated set to "true" in any
     * letter case. A missing set, a missing property, any other text such as "yes", or an
     * exception while reading (printed) all give false.
     */
    private boolean clientNetworkLoggingActivated(PropertyService propertyService) {
        try {
            PropertySet ps = propertyService.getResource("gui_config");
            if (ps == null) {
                return false;
            }
            String v = ps.getProperty("clientNetworkLoggingActivated");
            if (v == null) {
                return false;
            }
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getConfigFileUrl(String systemId) {
		// For a base URL B and id "abc" this yields B + "/abc.conf". It is null when the base is
		// unset or UrlTools does not accept it as a URL, and getGlobalConfig then skips the fetch.
		return configBaseURL != null && UrlTools.isUrl(configBaseURL) ? configBaseURL+"/"+systemId+".conf" : null;
	}

    /**
     * Fetches the per-system config file and returns it as JSON, or null. An encrypted body is
     * decrypted with the system id before parsing. Each failure adds a line to loglines and the
     * log at a different level: INFO for a missing file, WARNING for other fetch errors and SEVERE
     * for parse errors.
     */
    private JSONObject getGlobalConfig(String systemId) {
    	String configUrl = getConfigFileUrl(systemId);

    	if (configUrl == null) {
    		return null;
    	}

    	JSONObject config = null;
        try {	    		  
            String s = Client.get(configUrl);
            if(Decryptor.isEncrypted(s)){
                s = Decryptor.decrypt(s, systemId);
            }
			config = new JSONObject(s);
		} catch (ClientException e1) {
			// The branch is chosen by comparing the class of the client exception's cause with
			// FileNotFoundException.
			if (e1.getCause().getClass().isAssignableFrom(FileNotFoundException.class)) {
				loglines.add("No smartboard config found for systemId=" + systemId);
				log.log(Level.INFO, loglines.getLast());
			} else {
				loglines.add("Failed to load smartboard config for systemId=" + systemId);
				log.log(Level.WARNING, loglines.getLast());
			}
		} catch (Exception e1) {
			loglines.add("Failed to parse smartboard config for systemId=" + systemId);
	        log.log(Level.SEVERE, loglines.getLast(), e1);
	    }
        return config;
	}

    /**
     * Resolves the host in this order: smartboard_url from the global config, then the host system
     * property or environment variable. For ids beginning with "/", it next tries a per-tenant key
     * and then the host pattern, and finally the host stored by SystemId. A blank value counts as
     * missing at the first and last steps. When nothing is found a message goes to loglines, and
     * the result may still be null or blank.
     */
    private String getHostIP(String systemId) {
        String host = null;

        JSONObject config = getGlobalConfig(systemId);
        if (config != null) {
        	if (config.has("smartboard_url")) {
        		try {
	        		host = config.getString("smartboard_url");
        		} catch (JSONException e) {
					loglines.add("Failed to get smartboard_url from config for systemId=" + systemId);
					log.log(Level.SEVERE, loglines.getLast(), e);
	    		}
        	}
        }

        if (host == null || host.isBlank()) {
        	host = getSystemConfig(HOST);
        }

        // The tenant is the id without its leading "/", lowercased. "/Acme" looks up "host:acme",
        // then formats the pattern with env "prod" and tenant "acme". "/Test-Acme" gives env
        // "test" and tenant "acme". With "/a-b-c" only the first two parts are used, env "a" and
        // tenant "b".
        if (host == null && systemId.startsWith("/")) {
        	String tenant = systemId.substring(1).toLowerCase();
        	host = getSystemConfig(HOST + ":" + tenant);
            if (host == null) {
                String hostPattern = getSystemConfig(HOST_PATTERN);
                if (hostPattern != null) {
                	String env = "prod";
                	if (tenant.contains("-")) {
                		env = tenant.split("-")[0];
                		tenant = tenant.split("-")[1];
                	}
                    host = String.format(hostPattern, env, tenant);
                }
            }
        }

		if (host == null || host.isBlank()) {
			host = SystemId.getSystemConfig(HOST);
		}

		if(host == null || host.isBlank()) {
    		loglines.add("No host found for systemId=" + systemId);
			log.log(Level.SEVERE, loglines.getLast());
		}

        return host;
    }

    /**
     * Returns clientUpdateUrl from the global config, fetched again by this call, or null when the
     * config is missing, lacks the key or the value cannot be read as a string.
     */
    private String getClientUpdateURL(String systemId) {
	    JSONObject config = getGlobalConfig(systemId);
        String url = null;
	    if (config != null) {
	    	if (config.has("clientUpdateUrl")) {
	    		try {
		    		url = config.getString("clientUpdateUrl");
	    		} catch (JSONException e) {
		        	log.log(Level.SEVERE, "Failed to get clientUpdateUrl", e);
		    	}
	    	}
	    }
	    return url;
    }


    /**
     * Starter et lille GUI til test
     */
    public static void main(String[] args) {
        // The CuraPlan variant also skips the system-id existence check in requestSystemId.
        Release.setVariant(Release.Variant.CuraPlan);
        LogConfigurator.initialize();

	    CookieManager cookieManager = new CookieManager();
	    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	    // Installing the manager as the JVM default makes HTTP cookies go into the store the
	    // session manager was given.
	    CookieHandler.setDefault(cookieManager);

        SmartboardServiceOSGi smartboard = new SmartboardServiceOSGi(cookieManager);
        smartboard.activate();
    }

	private String getHost() {
		// Null until a login succeeds and setHost runs.
		return host;
	}

	private void setHost(String host) {
		this.host = host;
		// Only the host-name part of the URI goes to the session manager; scheme, port and path
		// are dropped. A string URI.create rejects throws IllegalArgumentException, and one
		// without a scheme gives a null host name.
		sessionManager.setHost(URI.create(host).getHost());
	}

}
