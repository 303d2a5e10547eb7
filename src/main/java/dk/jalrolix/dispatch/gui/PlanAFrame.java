/*
 * Builds and runs the main planning window. The constructor wraps the many services it is given in
 * one ServiceManager, expands the chosen group filter, registers actions and attribute factories,
 * and sets the title. setupGui must then be called once to build the MainPanel and a status bar of
 * filter toggles, view buttons, the user label, logout and a network indicator, before it sizes
 * and shows the frame. Toggle and view buttons follow ServiceManager's filter and view events, and
 * they also push user clicks back into it. Window geometry is saved in Preferences when the window
 * closes and is restored only on a screen of the same size.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.attribute.renderer.AttributeRenderer;
import dk.jalrolix.dispatch.calendar.CalendarService;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.command.CommandService;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupService;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.employeestate.EmployeeStateService;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactory;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.login.UserLogin;
import dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree.ChosenFocus;
import dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree.ResourceGroupCheckBoxButton;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.GeoLocationFilterButton;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceService;
import dk.jalrolix.dispatch.location.GeoDistanceService;
import dk.jalrolix.dispatch.location.GeoLocationFilter;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.LocationService;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.reporting.ReportService;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactoryController;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceProviderFactory;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.routegroup.RouteGroupService;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.webservice.NetworkActivity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class PlanAFrame extends JFrame {

    /**
     * Null until setupGui runs; showTab, setOnline and the view button actions all dereference it,
     * so they need setupGui to have been called first.
     */
    protected MainPanel main;
    /**
     * Created in setupGui, so updateCurrentUser checks it for null when an employee refresh event
     * arrives before the GUI exists.
     */
    protected JLabel currentUser;
    protected JLabel networkStatus;
    private ServiceManager serviceManager;
    /**
     * The node is named after the runtime class, so a subclass keeps its window geometry under its
     * own node.
     */
    private Preferences pref = LocalPreferences.userAndProductRoot().node(this.getClass().getName());
    /**
     * Starts offline; setOnline acts only when the requested state differs from this value.
     */
    private boolean online = false;
    /**
     * Refreshes the user label when the refreshed employee has the logged-in employee's id, or on
     * any employee refresh when nobody is logged in as an employee.
     */
    private EventHandler<VersionRefreshResourceEvent<Employee>> employeeHandler = (source, event) -> {
        Employee emp = serviceManager.getLoggedInEmployee();
        if (emp == null || emp.getId().equals(event.getValue().getResource().getId())) {
            updateCurrentUser();
        }
    };
    /**
     * Looks up help text under "FILTERS" with a key made of the variant name and the selection,
     * e.g. variant R while selected gives "R.SELECTED". It returns null when the showHelp filter
     * is off, and Swing then shows no tooltip.
     */
    BiFunction<ViewConfiguration.Variant, Boolean, String> tooltip = (variant, selected) -> {
        if (serviceManager.isFilterEnabled("showHelp")) {
            return HelpConstants.getHelpText(
                    "FILTERS",
                    variant.name() + "." + (selected ? "SELECTED" : "DESELECTED"));
        } else {
            return null;
        }
    };
    /**
     * Shared by every ButtonGroup made in getViewButtons. It is true only while clearSelection
     * runs, so the nested setSelected calls that clearSelection triggers are ignored.
     */
    boolean isAdjusting = false;
    /**
     * While true, clicking the view button that is already selected clears it. The view listener
     * sets it to false around programmatic selection so that the selection sticks.
     */
    boolean reset = true;
    final Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * The ServiceManager must exist before group expansion, action generation and attribute
     * factory setup, since each of them reads from it.
     */
    public PlanAFrame(
            User user,
            String systemId,
            Set<String> groupFilter,
            Role role,
            ServiceAgreementService serviceAgreementService,
            CustomerService customerService,
            EmployeeService employeeService,
            DeliveryGroupService deliveryGroupService,
            PropertyService propertyService,
            DebtorService debtorService,
            InvoiceService invoiceService,
            ValidationService validationService,
            CommandService commandService,
            EmployeeStateService trackingService,
            GeoLocationService geoLocationService,
            GeoDistanceService geoDistanceService,
            RotaCalendar routeCalendar,
            DayRouteService dayRouteService,
            RouteService routeService,
            Rota rota,
            CalendarService calendarService,
            NoteService noteService,
            ReportService reportService,
            UserAuthenticationService userAuthenticationService,
            MeasurementService measurementService,
            ActivityLogService activityService,
            DutyRosterService dutyRosterService,
            RouteGroupService routeGroupService,
            ResourceGroupService resourceGroupService,
            LocationService locationService,
            ClientLogService clientLogService,
            TranslatorProxy translationProxy,
            RoleService roleService) {
        super();

        // Any exception while locating the icon only prints a message; the frame carries on
        // without an icon.
        try {
            // load the application icon
            Image applicationIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/app-icon.png"));
            if (applicationIcon != null)
                setIconImage(applicationIcon);
        } catch (Exception e) {
            System.out.println("Not able to locate application icon.");
        }

        // Registered before serviceManager is assigned; the handler reads serviceManager when it
        // runs.
        employeeService.resourceUpdated().addRefreshHandler(employeeHandler);
        this.setBackground(Color.WHITE);

        serviceManager = new ServiceManager(
                user,
                groupFilter,
                role,
                routeCalendar,
                dayRouteService,
                routeService,
                rota,
                serviceAgreementService,
                customerService,
                deliveryGroupService,
                employeeService,
                calendarService,
                propertyService,
                debtorService,
                invoiceService,
                validationService,
                commandService,
                geoLocationService,
                geoDistanceService,
                noteService,
                reportService,
                activityService,
                dutyRosterService,
                userAuthenticationService,
                trackingService,
                locationService,
                measurementService,
                routeGroupService,
                resourceGroupService,
                clientLogService,
                roleService);

        // Each selected group is expanded to include its subtrees, so the controller starts with
        // the full set of groups under the filter.
        ResourceGroupTree resourceGroupTree = new ResourceGroupTree(resourceGroupService);
        Set<String> expandedGroups = resourceGroupTree.getResourceGroupSubTrees(groupFilter);
        serviceManager.getResourceGroupController().setCurrentGroups(expandedGroups);

        ActionUtil.generateActions(serviceManager);
        setupAttributeFactories(serviceManager);
        // Registers the visit dialog factory in the shared ConfigurationManager, where other code
        // looks it up by interface.
        ConfigurationManager.setElement(VisitDialogFactoryInterface.class, new VisitDialogFactory());

        // The systemName GUI property overrides systemId in the title; systemId is the fallback.
        setTitle("Planning Smartboard " + Release.getPresentationVersionName() + " [" + serviceManager.getGuiProperty("systemName", systemId) + "]");
    }

    /**
     * Builds the GUI, so it must be called once after construction. zoomLevel is a percentage
     * passed to applyFontSizeAndZoom, where 100 keeps the configured font size.
     */
    public void setupGui(int zoomLevel) {
        main = new MainPanel(serviceManager);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(main, BorderLayout.CENTER);
        this.add(contentPanel);

        JPanel lowerLeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));

        ChosenFocus chosenFocus = new ChosenFocus(serviceManager);
        lowerLeftPanel.add(new ResourceGroupCheckBoxButton("Organisatorisk fokus", serviceManager));
        lowerLeftPanel.add(chosenFocus);
        // The geographic team button appears only when the GeoLocationFilter is enabled.
        if (serviceManager.getGeoLocationFilter().isEnabled()) {
            lowerLeftPanel.add(new GeoLocationFilterButton("Geografisk Team", serviceManager));
        }

        JPanel lowerRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        // View buttons are shown unless the showViewButtons property is disabled; they default to
        // shown.
        if (serviceManager.isGuiPropertyEnabled("showViewButtons", true)) {
            lowerRightPanel.add(getViewButtons());
        }

        // Without the visitprofile feature the filter is forced off, so the visit-profile view
        // can't be active even though no button exists for it.
        if (!serviceManager.isFeatureEnabled("visitprofile")) {
            serviceManager.setFilter(new Filter("showVisitProfile", false));
        }

        if (serviceManager.isGuiPropertyEnabled("showFilterButtons", true)) {

            if (serviceManager.isFeatureEnabled("decisionSupport")) {
                JToggleButton showAssistent = createToggleButton(
                        "showAssistent",
                        GuiConstants.showAssistant(),
                        "show_assistant.png",
                        "Show assistant enabled",
                        "show_assistant_disabled.png",
                        "Show assistant disabled");
                lowerRightPanel.add(showAssistent);
            }

            if (serviceManager.isFeatureEnabled("visitprofile")) {
                JToggleButton showVisitProfile = createToggleButton(
                        "showVisitProfile",
                        GuiConstants.showVisitProfile(),
                        "show_visitprofile.png",
                        "Show visit profile enabled",
                        "show_visitprofile_disabled.png",
                        "Show visit profile disabled");
                lowerRightPanel.add(showVisitProfile);
            }

            if (serviceManager.isFeatureEnabled("timeRelation")) {
                JToggleButton showTimeRelations = createToggleButton(
                        "showTimeRelations",
                        GuiConstants.showTimeRelations(),
                        "show_time_relations.png",
                        "Show time relations enabled",
                        "show_time_relations_disabled.png",
                        "Show time relations disabled");
                lowerRightPanel.add(showTimeRelations);
            }
            // Makes showVisitProfile and showTimeRelations mutually exclusive: enabling one sets
            // the other to false, and the other's button then follows through its own filter
            // listener. The listener is registered even when only one of the two buttons exists.
            serviceManager.addFilterListener(l -> {
                if (l.is("showVisitProfile") && l.isEnabled()) {
                    serviceManager.setFilter(new Filter("showTimeRelations", false));
                }
                if (l.is("showTimeRelations") && l.isEnabled()) {
                    serviceManager.setFilter(new Filter("showVisitProfile", false));
                }
            });

            // The showAllWorktime property has three cases. If it is absent, the filter is forced
            // on and no button is shown. If it is present but disabled, the filter is forced off.
            // If it is present and enabled, the filter is registered without a value and gets a
            // button. The map re-reads the property through isGuiPropertyEnabled instead of using
            // the mapped value.
            Optional<Boolean> showAll = Optional
                    .ofNullable(serviceManager.getGuiProperty("showAllWorktime", null))
                    .map(v -> serviceManager.isGuiPropertyEnabled("showAllWorktime", true));
            if (!showAll.isPresent()) {
                serviceManager.setFilter(new Filter("showAllWorktime", true));
            } else {
                if (!showAll.get()) {
                    serviceManager.setFilter(new Filter("showAllWorktime", false));
                } else {
                    serviceManager.setFilter(new Filter("showAllWorktime"));
                    JToggleButton showAllWorkTimeButton = createToggleButton(
                            "showAllWorktime",
                            GuiConstants.showAllWorkTime(),
                            "show_all_worktime.png",
                            "Show all worktime enabled",
                            "show_all_worktime_disabled.png",
                            "Show all worktime disabled");
                    lowerRightPanel.add(showAllWorkTimeButton);
                }
            }

            // The buttons from here on appear whenever the filter buttons are shown, without any
            // feature check.
            JToggleButton shiftVisitsButton = createToggleButton(
                    "shiftVisits",
                    GuiConstants.shiftVisits(),
                    "shift_visits.png",
                    "Shift visits enabled",
                    "shift_visits_disabled.png",
                    "Shift visits disabled");
            lowerRightPanel.add(shiftVisitsButton);

            JToggleButton showSuspendedButton = createToggleButton(
                    "showSuspendedVisits",
                    GuiConstants.showSuspended(),
                    "show_suspended.png",
                    "Show suspended enabled",
                    "show_suspended_disabled.png",
                    "Show suspended disabled");
            lowerRightPanel.add(showSuspendedButton);

            JToggleButton moveTentativeButton = createToggleButton(
                    "moveTentative",
                    GuiConstants.moveTentative(),
                    "move_tentative.png",
                    "Move tentative enabled",
                    "move_tentative_disabled.png",
                    "Move tentative disabled");
            lowerRightPanel.add(moveTentativeButton);

            // The help button is the one toggle whose tooltip stays visible while help is off (see
            // createToggleButton); its image descriptions are in Danish.
            JToggleButton showHelpButton = createToggleButton(
                    "showHelp",
                    GuiConstants.showHelp(),
                    "question_mark.png",
                    "Vis hjælpetekster",
                    "question_mark_disabled.png",
                    "Skjul hjælpetekster");
            lowerRightPanel.add(showHelpButton);
        } else {
            // With no filter buttons there is no way to switch help on, so it is forced off and
            // every help-dependent tooltip returns null.
            serviceManager.setFilter(new Filter("showHelp", false));
        }

        this.currentUser = new JLabel();
        // The role tooltip is set once, while the user text itself is refreshed by
        // updateCurrentUser.
        currentUser.setToolTipText("Rolle: " + serviceManager.getLoggedInRole().getName());
        lowerRightPanel.add(currentUser);

        ImageIcon icon = ImageUtil.createImageIcon("logout.png", "logout", false);
        JLabel logout = new JLabel(icon);
        logout.setToolTipText("Logout");
        // Logout happens on mouse release and only after the user confirms with OK in the dialog.
        logout.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                int n = JOptionPane.showConfirmDialog(
                        main, "Logout?",
                        "Logout", JOptionPane.OK_CANCEL_OPTION);
                if (n == JOptionPane.OK_OPTION) {
                    UserLogin.requestLogout();
                }
            }
        });
        lowerRightPanel.add(logout);

        // Colour code: online means red while requests are pending and green when idle; offline
        // means black while pending and white when idle. The update runs through invokeLater
        // because network state events can arrive off the event dispatch thread.
        Consumer<Boolean> setNetworkStatusColor = active -> {
            SwingUtilities.invokeLater(() -> {
                Color c;
                if (serviceManager.isOnline()) {
                    c = active ? Color.RED : Color.GREEN;
                } else {
                    c = active ? Color.BLACK : Color.WHITE;
                }
                networkStatus.setForeground(c);
            });
        };

        // Each tooltip request also recolours the heart from the current network activity, so
        // hovering corrects a colour that missed an event.
        networkStatus = new JLabel("❤") {
            @Override
            public String getToolTipText(MouseEvent e) {
                setNetworkStatusColor.accept(NetworkActivity.isNetworkActive());
                int n = NetworkActivity.getNetworkActiveCount();
                return "Pending network requests: " + n;
            }
        };
        // An empty tooltip registers the label with Swing's tooltip manager, which is what makes
        // the overridden getToolTipText get called.
        networkStatus.setToolTipText("");

        // White matches the offline, idle state that the frame starts in.
        networkStatus.setForeground(Color.WHITE);
        // Every network state change recolours the indicator with the new active flag.
        NetworkActivity.networkStateChanged.addHandler((source, e) -> {
            setNetworkStatusColor.accept(e.getValue());
        });

        lowerRightPanel.add(networkStatus);

        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        statusPanel.add(lowerRightPanel, BorderLayout.EAST);
        statusPanel.add(lowerLeftPanel, BorderLayout.WEST);

        contentPanel.add(statusPanel, BorderLayout.SOUTH);

        // systemColor goes through Color.decode, e.g. "#336699". A malformed value throws, is
        // printed, and leaves the default backgrounds.
        try {
            Optional
                    .ofNullable(serviceManager.getGuiProperty("systemColor", null))
                    .map(Color::decode)
                    .ifPresent(color -> {
                        contentPanel.setBackground(color);
                        statusPanel.setBackground(color);
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Geometry is applied before the font zoom; applyFontSizeAndZoom packs and positions again
        // only when it changes the look and feel.
        packSizeAndPosition();
        applyFontSizeAndZoom(serviceManager.getPropertyService(), zoomLevel);
        this.setVisible(true);
        // windowClosing runs before the EXIT_ON_CLOSE exit, which gives the listener below a
        // chance to save geometry.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Geometry is stored only when the window is closed.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                storeWindowSizeAndPosition();
            }
        });
        // Called here because currentUser is created only in this method.
        updateCurrentUser();
    }

    /**
     * The button and the filter stay in step both ways. A click sets the filter and swaps the
     * icon; a filter change made elsewhere sets the button. The filter is registered first so that
     * its state can be read for the initial icon and selection.
     */
    private JToggleButton createToggleButton(
            String filterId,
            String tooltip,
            String imgPathEnabled,
            String imgDescEnabled,
            String imgPathDisabled,
            String imgDescDisabled) {

        serviceManager.setFilter(new Filter(filterId));
        Boolean enabled = serviceManager.isFilterEnabled(filterId);
        Icon icon = getToggleIcon(
                enabled,
                imgPathEnabled, imgDescEnabled, imgPathDisabled, imgDescDisabled);

        // Every other toggle shows its tooltip only while help is on, but the help toggle always
        // does, so the user can find it.
        JToggleButton button = "showHelp".equals(filterId) ? new JToggleButton(icon, enabled)
                : new JToggleButton(icon, enabled) {
                    @Override
                    public String getToolTipText() {
                        return serviceManager.isFilterEnabled("showHelp") ? tooltip : null;
                    }
                };
        button.setToolTipText(tooltip);
        button.setPreferredSize(new Dimension(32, 32));

        // Follows filter changes made elsewhere, such as by the mutual-exclusion listener. The
        // inequality check ends the loop in which setSelected fires the item listener, that
        // listener calls setFilter, and setFilter notifies this listener again.
        serviceManager.addFilterListener(l -> {
            if (l.is(filterId)) {
                if (button.isSelected() != l.isEnabled()) {
                    button.setSelected(l.isEnabled());
                }
            }
        });

        ItemListener itemListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // An item event reports only SELECTED or DESELECTED, so this maps it directly to
                // the filter's enabled flag.
                Boolean selected = itemEvent.getStateChange() == ItemEvent.SELECTED;
                serviceManager.setFilter(new Filter(filterId, selected));
                Icon icon = getToggleIcon(
                        selected,
                        imgPathEnabled, imgDescEnabled, imgPathDisabled, imgDescDisabled);
                button.setIcon(icon);
            }
        };
        button.addItemListener(itemListener);

        return button;
    }

    private Icon getToggleIcon(
            Boolean enabled,
            String imgPathEnabled,
            String imgDescEnabled,
            String imgPathDisabled,
            String imgDescDisabled) {

        // Chooses the enabled image when true and the disabled image otherwise; the descriptions
        // go with their images.
        return enabled
                ? ImageUtil.createImageIcon(imgPathEnabled, imgDescEnabled, false)
                : ImageUtil.createImageIcon(imgPathDisabled, imgDescDisabled, false);
    }

    /**
     * Left buttons are the variants with only a left panel, and right buttons those with only a
     * right panel. Variants with both panels or neither get no button here. Between the two groups
     * sits one "R" button, which picks DRC when the current view lacks a side and R otherwise.
     */
    private Component getViewButtons() {
        List<ViewConfiguration.Variant> variants = ViewConfiguration.getDefaultVariants(serviceManager);

        Predicate<ViewConfiguration.Variant> hasLeft = v -> ViewConfiguration.getViewConfiguration(v).getLeftPanel() != null;
        Predicate<ViewConfiguration.Variant> hasRight = v -> ViewConfiguration.getViewConfiguration(v).getRightPanel() != null;

        List<JToggleButton> lefts = getViewButtons(variants.stream().filter(hasLeft::test).filter(hasRight.negate()::test).toList());
        List<JToggleButton> rights = getViewButtons(variants.stream().filter(hasRight::test).filter(hasLeft.negate()::test).toList());

        // Checked on each click and each tooltip request, so it always reflects the current view
        // rather than the view at creation time.
        Supplier<Boolean> oneSideEmpty = () -> {
            ViewConfiguration config = serviceManager.getViewConfiguration();
            return config.getLeftPanel() == null || config.getRightPanel() == null;
        };
        JRadioButton middle;
        ImageIcon icon = ImageUtil.createImageIcon("R.png", "R", false);
        // If no R icon can be loaded, the button falls back to the text "R". Both versions compute
        // the same tooltip.
        if (icon != null) {
            middle = new JRadioButton(icon, true) {
                @Override
                public String getToolTipText() {
                    return tooltip.apply(oneSideEmpty.get() ? ViewConfiguration.Variant.DRC : ViewConfiguration.Variant.R, true);
                }
            };
        } else {
            middle = new JRadioButton("R", true) {
                @Override
                public String getToolTipText() {
                    return tooltip.apply(oneSideEmpty.get() ? ViewConfiguration.Variant.DRC : ViewConfiguration.Variant.R, true);
                }
            };
        }
        // An empty tooltip registers the button with the tooltip manager so that the overridden
        // getToolTipText is used.
        middle.setToolTipText("");
        middle.addActionListener(action -> {
            if (oneSideEmpty.get()) {
                main.selectView(ViewConfiguration.Variant.DRC, false);
            } else {
                main.selectView(ViewConfiguration.Variant.R, false);
            }
        });

        // Layout order: left-only variants, a separator, the middle button, a separator, then
        // right-only variants.
        JPanel viewButtons = new JPanel(new FlowLayout());
        lefts.forEach(viewButtons::add);
        viewButtons.add(new JLabel("|"));
        viewButtons.add(middle);
        viewButtons.add(new JLabel("|"));
        rights.forEach(viewButtons::add);
        return viewButtons;
    }

    /**
     * Each call makes its own group, so only one left button and one right button can be selected
     * at a time. Unlike a plain ButtonGroup, this one lets a second click deselect.
     */
    private List<JToggleButton> getViewButtons(List<ViewConfiguration.Variant> variants) {
        ButtonGroup viewButtonGroup = new ButtonGroup() {
            // The selection after the last call; a repeat click on this model means the user wants
            // to deselect.
            private ButtonModel prevModel;

            @Override
            public void setSelected(ButtonModel m, boolean b) {
                // clearSelection makes the model call back into setSelected, and this guard stops
                // that call from recursing.
                if (isAdjusting) {
                    //  Ignore value passed in
                    return;
                }
                // Example: with A selected, prevModel is A. A click on A arrives here, so the
                // selection is cleared and prevModel becomes null, and a further click on A
                // selects it again.
                if (reset && m.equals(prevModel)) {
                    //  Clear the current selection
                    isAdjusting = true;
                    clearSelection();
                    isAdjusting = false;
                } else {
                    // Update the current selection
                    super.setSelected(m, b);
                }
                prevModel = getSelection();
            }
        };

        Map<ViewConfiguration.Variant, JToggleButton> viewButtons = new LinkedHashMap<>();
        for (ViewConfiguration.Variant variant : variants) {
            JRadioButton rbutton;
            // The same image file is loaded twice with different third arguments: the first for
            // the normal icon, the second for the selected icon.
            ImageIcon icon = ImageUtil.createImageIcon(variant.name() + ".png", variant.name(), true);
            if (icon != null) {
                rbutton = new JRadioButton(icon) {

                    @Override
                    public String getToolTipText() {
                        return tooltip.apply(variant, this.isSelected());
                    }
                };
                rbutton.setSelectedIcon(ImageUtil.createImageIcon(variant.name() + ".png", variant.name(), false));
            } else {
                // Without an icon, the variant's description becomes the button text.
                rbutton = new JRadioButton(variant.description()) {

                    @Override
                    public String getToolTipText() {
                        return tooltip.apply(variant, this.isSelected());
                    }
                };
            }

            rbutton.setToolTipText("");
            // The view buttons pass true to selectView, while the middle button passes false.
            rbutton.addActionListener(action -> main.selectView(variant, true));

            viewButtonGroup.add(rbutton);
            viewButtons.put(variant, rbutton);
        }

        // After each view change, a button counts as selected if its variant uses the very same
        // left panel instance as the new view, or the same right panel instance. Example: a
        // left-only variant is switched off when the new view has a different left panel, or none.
        serviceManager.addViewListener(v -> {
            viewButtons.entrySet().stream().forEach(e -> {
                ViewConfiguration myConfig = ViewConfiguration.getViewConfiguration(e.getKey());

                boolean enabled = (v.getLeftPanel() != null && myConfig.getLeftPanel() == v.getLeftPanel()) ||
                        (v.getRightPanel() != null && myConfig.getRightPanel() == v.getRightPanel());
                if (e.getValue().isSelected() != enabled) {
                    if (enabled) {
                        // With reset false, selecting a button that the group saw as the previous
                        // selection doesn't clear it.
                        reset = false;
                        e.getValue().setSelected(enabled);
                        reset = true;
                    } else {
                        e.getValue().setSelected(false);
                    }
                }
            });
        });
        // The LinkedHashMap keeps the variants in the order given, so the buttons appear in that
        // order.
        return new LinkedList<>(viewButtons.values());
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * The target size is the gui_config font property, or else the look-and-feel default, scaled
     * by zoomLevel percent and truncated. Example: a property of 12 at zoom 150 gives 18; with no
     * property and a default of 13, zoom 150 gives 19. Only when the target differs from the
     * current default font does it switch to Nimbus, set the font, refresh the component tree and
     * re-apply geometry.
     */
    private void applyFontSizeAndZoom(PropertyService propertyService, int zoomLevel) {
        LookAndFeel lookandfeel = UIManager.getLookAndFeel();
        Font f = (Font) lookandfeel.getDefaults().get("defaultFont");
        // No default font in the current look and feel
        if (f == null) {
            return;
        }

        Integer defaultFontSize = PropertySetValueMonitor
                .getIntegerValueMonitor(propertyService, "gui_config", "font", null)
                .getValue();
        if (defaultFontSize == null) {
            defaultFontSize = f.getSize();
        }

        // apply global zoom level
        int size = (int) (defaultFontSize * zoomLevel / 100.0);

        if (f.getSize() != size) {
            try {
                lookandfeel = new NimbusLookAndFeel();
                UIManager.setLookAndFeel(lookandfeel);
                lookandfeel.getDefaults().put("defaultFont", f.deriveFont(Font.PLAIN, size));
                SwingUtilities.updateComponentTreeUI(this);
                packSizeAndPosition();
            } catch (UnsupportedLookAndFeelException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saved geometry is used only if the stored screen signature, height*10000+width, matches the
     * current screen, and x, y, height and width are all non-zero. For a 1920×1080 screen the
     * signature is 10801920. A window saved at x=0 or y=0 therefore counts as unsaved.
     */
    public void packSizeAndPosition() {
        String prefId = "size";

        int x = pref.getInt(prefId + "@x", 0);
        int y = pref.getInt(prefId + "@y", 0);
        int h = pref.getInt(prefId + "@h", 0);
        int w = pref.getInt(prefId + "@w", 0);

        int savedScreenSize = pref.getInt(prefId + "@screen", 0);
        Dimension screenSize = toolkit.getScreenSize();
        if (((screenSize.height * 10000) + screenSize.width) == savedScreenSize
                && x != 0 && y != 0 && h != 0 && w != 0) {
            this.setLocation(new Point(x, y));
            this.setSize(w, h);
        } else {
            // Fallback: pack first, then force a 1000×600 window centred on the screen.
            this.pack();
            this.setSize(new Dimension(1000, 600));
            this.setLocationRelativeTo(null);
        }

        this.repaint();
    }

    /**
     * Writes the same keys that packSizeAndPosition reads, along with the screen signature, so
     * geometry from another screen size is ignored later.
     */
    public void storeWindowSizeAndPosition() {
        String prefId = "size";
        pref.putInt(prefId + "@x", (int) getLocation().getX());
        pref.putInt(prefId + "@y", (int) getLocation().getY());
        pref.putInt(prefId + "@h", (int) getSize().getHeight());
        pref.putInt(prefId + "@w", (int) getSize().getWidth());

        Dimension screenSize = toolkit.getScreenSize();
        pref.putInt(prefId + "@screen", (screenSize.height * 10000) + screenSize.width);
    }

    /**
     * The text is the employee's name with login if one is logged in, otherwise "Administrator"
     * for an admin profile, otherwise the unknown text.
     */
    private void updateCurrentUser() {
        Employee e = serviceManager.getLoggedInEmployee();
        if (currentUser != null) {
            if (e != null) {
                currentUser.setText(EmployeeFactory.getNameWithLogin(e));
            } else if (serviceManager.hasAdminProfile()) {
                currentUser.setText("Administrator");
            } else {
                currentUser.setText(GuiConstants.unknown());
            }
        }
    }

    /**
     * The XOR lets only a real change through, so repeated calls with the same state do nothing.
     * Locking on main serialises concurrent calls and requires setupGui to have run, since main
     * must be non-null.
     */
    public void setOnline(boolean online, URL host) {
        synchronized (main) {
            if (this.online ^ online) {
                this.online = online;
                main.setOffline(!online);
                serviceManager.setOnline(online, host);
                NetworkActivity.logWithStackTrace("Changes online status=" + online);
            }
        }
    }

    public void showTab(String tabId, Component panel) {
        // Delegates to the main panel, so it is only valid after setupGui.
        main.showTab(tabId, panel);
    }

    /**
     * The adapter serves every resource type from ServiceManager's resource services. For bySource
     * and byDate the service is cast, so it must implement those interfaces too. The controller
     * comes from the serviceManager field, which is the same object as sm when the constructor
     * calls this.
     */
    protected void setupAttributeFactories(ServiceManager sm) {
        PropertyService propertyService = sm.getPropertyService();
        GeoLocationFilter geoLocationFilter = sm.getGeoLocationFilter();
        ActivityLogService activityLogService = sm.getActivityService();
        VisitProfileProvider visitProfileEmployeeProvider = sm.getVisitProfileProvider();
        VisitProfileProvider visitProfilePackageProvider = sm.getVisitProfilePackageProvider();

        ResourceProviderFactory f = new ResourceProviderFactory() {

            @Override
            public <R extends AbstractResource> ResourceProvider<R> get(Class<R> sourceType) {
                return sm.getResourceService(sourceType);
            }

            @Override
            public <R extends AbstractResource> ResourceBySourceProvider<R> bySource(Class<R> sourceType) {
                return (ResourceBySourceProvider<R>) sm.getResourceService(sourceType);
            }

            @Override
            public <R extends AbstractResource> ResourceByDateProvider<R> byDate(Class<R> sourceType) {
                return (ResourceByDateProvider<R>) sm.getResourceService(sourceType);
            }
        };

        ResourceAttributeFactoryController controller = serviceManager.getResourceAttributeFactoryController();
        AttributeRenderer.setupAttributeFactories(
                controller,
                f,
                propertyService,
                activityLogService,
                geoLocationFilter,
                visitProfileEmployeeProvider,
                visitProfilePackageProvider,
                GuiConstants.getInstance());

        // After the factories are set up, each factory gets version modifiers from the
        // ServiceManager. Attributes that are refresh monitors are started here, so they begin
        // refreshing before the GUI exists.
        for (Class<? extends AbstractResource> type : controller.getFactoryTypes()) {
            ResourceAttributeFactory<? extends AbstractResource> factory = controller.getFactory(type);
            factory.setVersionModifierProvider(sm::getVersionModifier);
            factory.getAttributes().stream()
                    .filter(ResourceAttributeRefreshMonitor.class::isInstance)
                    .map(ResourceAttributeRefreshMonitor.class::cast)
                    .forEach(ResourceAttributeRefreshMonitor::startRefreshMonitor);
        }
    }
}
