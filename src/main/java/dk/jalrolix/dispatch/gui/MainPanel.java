/*
 * Builds the application's main tabbed window and wires its calendar views together. setupTabs
 * decides each tab from GUI properties, feature flags, user profiles or roles, and most tabs are a
 * table model, a resource table and a toolbar put together by getResourceTab. The calendar tab is
 * built once and cached. It nests the route calendar, an exchangeable left panel and an
 * exchangeable right panel in the splits leftSplit and rigthSplit. Each calendar view has a
 * control panel whose date and route-group events reach the route plan panels it owns; every such
 * panel is also registered in routePlanPanels for the key bindings and the shared timespan
 * scaling. selectView swaps the side panels according to a view configuration and stores and
 * restores divider positions as fractions of the split width. A tab added through addTab can be
 * torn off into its own frame by a double-click and returns near its old position when that frame
 * closes.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.VisitState;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfiguration;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.customer.CustomerDeliveryPlan;
import dk.jalrolix.dispatch.gui.dayroute.MyVisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionControllerDummy;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.dialogs.VisitProfilePanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.notes.NotesPanel;
import dk.jalrolix.dispatch.gui.resource.activitytype.ActivityTypeTableModel;
import dk.jalrolix.dispatch.gui.resource.activitytype.ActivityTypeTableToolbar;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionList;
import dk.jalrolix.dispatch.gui.servicevisit.VisitByRouteTableModel;
import dk.jalrolix.dispatch.gui.tabs.CancellationTableModel;
import dk.jalrolix.dispatch.gui.tabs.CancellationTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.CommandTableModel;
import dk.jalrolix.dispatch.gui.tabs.CommandTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ContractTableModel;
import dk.jalrolix.dispatch.gui.tabs.ContractTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableModel;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.DayRouteTableModel;
import dk.jalrolix.dispatch.gui.tabs.DayRouteTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.DebtorTableModel;
import dk.jalrolix.dispatch.gui.tabs.DebtorTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.DeliveryGroupTableModel;
import dk.jalrolix.dispatch.gui.tabs.DeliveryGroupTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterDayTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterDayTableModel;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterTableModel;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterWeekTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.DutyRosterWeekTableModel;
import dk.jalrolix.dispatch.gui.tabs.EmployeeTableModel;
import dk.jalrolix.dispatch.gui.tabs.EmployeeToolbar;
import dk.jalrolix.dispatch.gui.tabs.InvoiceTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.InvoiceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ItemTableModel;
import dk.jalrolix.dispatch.gui.tabs.ItemTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.LocationTableModel;
import dk.jalrolix.dispatch.gui.tabs.LocationTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.MapTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.ModuleTableModel;
import dk.jalrolix.dispatch.gui.tabs.ModuleTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.PlanningCombinedStatisticsPanel;
import dk.jalrolix.dispatch.gui.tabs.PlanningOperationTableModel;
import dk.jalrolix.dispatch.gui.tabs.PlanningOperationTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.PlanningProfileTableModel;
import dk.jalrolix.dispatch.gui.tabs.PlanningProfileTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.PlanningStatisticsTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.PlanningStatisticsTableModel;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionStatisticsTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionStatisticsTableModel;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionTableModel;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.PositionMapTab;
import dk.jalrolix.dispatch.gui.tabs.PositionTagMapTab;
import dk.jalrolix.dispatch.gui.tabs.PropertySetTableModel;
import dk.jalrolix.dispatch.gui.tabs.PropertySetTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.QualificationTableModel;
import dk.jalrolix.dispatch.gui.tabs.QualificationTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilterComposed;
import dk.jalrolix.dispatch.gui.tabs.ResourceFilterByProperty;
import dk.jalrolix.dispatch.gui.tabs.ResourceGroupTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceGroupTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableListener;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.RoleTableModel;
import dk.jalrolix.dispatch.gui.tabs.RoleTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.RotaTableModel;
import dk.jalrolix.dispatch.gui.tabs.RotaTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.RouteGroupTableModel;
import dk.jalrolix.dispatch.gui.tabs.RouteGroupTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.RouteTableModel;
import dk.jalrolix.dispatch.gui.tabs.RouteTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.SLATableModel;
import dk.jalrolix.dispatch.gui.tabs.SLATableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementOverviewToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServicePackageMemberTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServicePackageMemberToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServicePackageTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServicePackageTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.TaskTableModel;
import dk.jalrolix.dispatch.gui.tabs.TaskTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ViolationTableModel;
import dk.jalrolix.dispatch.gui.tabs.ViolationTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ViolationsResume;
import dk.jalrolix.dispatch.gui.tabs.VisitByRouteTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.VisitProfileTableModel;
import dk.jalrolix.dispatch.gui.tabs.VisitProfileTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.VisitTable;
import dk.jalrolix.dispatch.gui.tabs.VisitTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.WorkHourApprovalTabToolbar;
import dk.jalrolix.dispatch.gui.tabs.WorkHourApprovalTableModel;
import dk.jalrolix.dispatch.gui.tabs.cellrenderers.CellRendererActivityLogWorkLoad;
import dk.jalrolix.dispatch.gui.timerelation.TimeRelationPanelSetup;
import dk.jalrolix.dispatch.gui.utils.HelpUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.map.JMapper;
import dk.jalrolix.dispatch.map.LayeredMapper;
import dk.jalrolix.dispatch.map.layers.DayRouteMapLayer;
import dk.jalrolix.dispatch.map.layers.EmployeeMapLayer;
import dk.jalrolix.dispatch.planning.PlanningOperation;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.PlanningSuggestionServiceByCommand;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.routegroup.RouteGroupUtil;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.servicepackage.ServicePackageUtil;
import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.au.perpos.core.events.EventArgs;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;

/**
 * Every tab added through the overridden addTab gets a label header and an entry in tabOrder. The
 * nested admin pane built in setupTabs is a plain JTabbedPane, so its tabs cannot be torn off.
 */
public class MainPanel extends javax.swing.JTabbedPane {


    /**
     * Same text as the id that getCalendarView passes to createCalendarView for both calendar
     * views.
     */
    public static final String MAIN_ROUTEPANEL_ID = "main";
    /**
     * Holds every route plan panel made by createCalendarView, in creation order, and nothing
     * else. Once getCalenderTab has run, index 0 is the time-of-day panel of the route-focused
     * view, which createRouteMapView relies on. The day route tab's panel is not registered here,
     * so key bindings, setOffline and the timespan handler never reach it.
     */
    protected List<RoutePlanPanel> routePlanPanels = new LinkedList<>();
    /**
     * Holds the left panel (delivery plan or customer tasks) on its left and rigthSplit on its
     * right. It is null until getCalenderTab runs, and selectView, saveDividerLocations and
     * setSplits all use it directly.
     */
    private JSplitPane leftSplit;
    /**
     * Holds the route calendar on its left and the customer calendar, map or second route calendar
     * on its right. Its divider position is used in moveSplit to line up the bottom side panel.
     */
    private JSplitPane rigthSplit;
    /**
     * Cache of the outer vertical split returned by getCalenderTab; non-null means the calendar
     * tab and its listeners already exist.
     */
    private Component caledarTab;
    /**
     * Created once; getCustomerDeliveryPlan wraps this same instance in a new scroll pane on every
     * call.
     */
    private Component customerDeliveryPlan;
    /**
     * One calendar view per focus, built lazily by getCalendarView, so the route and customer
     * views are each created at most once.
     */
    private Map<ControlPanel.Focus, Component> calendarView = new HashMap<>();
    /**
     * Lazily built route calendar with id "second". It is not a main view, so it never replaces
     * mainControl.
     */
    private Component secondRouteCalendarView;
    /**
     * Lazily built by getRouteMapView, and only when a view configuration asks for the map on the
     * right.
     */
    private Component routeMapView;
    /**
     * Customer tasks panel per calendar tab component. getCalenderTab returns one cached instance,
     * so in practice this holds a single entry.
     */
    private Map<Component, Component> unplannedServiceAgreementsPanelView = new HashMap<>();
    /**
     * Control panel of the view created with main set to true, which is the route-focused calendar
     * view. createRouteMapView and selectView read it, and it is null until that view exists.
     */
    private ControlPanel mainControl;

    /**
     * The interface to the route calendar module.
     */
    RouteCalendar routeCalendar;

    /**
     * The interface to most services.
     */
    protected ServiceManager serviceManager;

    /**
     * Handles the actions on visits in the calendar views.
     */
    MyVisitActionController actionController;
    /**
     * Read once per calendar view in createCalendarView to decide whether a list-mode panel is
     * stacked under the time-of-day panel.
     */
    private FeatureConfigurationMonitor nonFixedVisitsFeature;

    /**
     * Components in the order addTab first placed them. Entries are never removed when a tab is
     * torn off, so windowClosing can find the original neighbours. Tabs inserted through
     * showTab(String, Component) are not recorded.
     */
    List<Component> tabOrder = new LinkedList<>();

    /**
     * Keeps the timespan of the list panels proportional to the time of day panels.
     */
    EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<>() {
        @Override
        public void handle(Object source, ValueEventArgs<WhenDate> e) {
            // The timespan comes from whichever panel fired, but it is applied to every
            // time-of-day panel in the list.
            When w = e.getValue();
            // Starting value used only if a list panel comes before any time-of-day panel.
            double h = 1.0;
            for (RoutePlanPanel rp : routePlanPanels) {
                if (rp.getVisitDisplayMode() == VisitDisplayMode.TimeOfDay) {
                    // Clamped to at least 1 so a panel that is not laid out yet (height 0) cannot
                    // cause a division by zero below.
                    h = Math.max(1, rp.getHeight());
                    rp.setTimespan(w);
                } else {
                    // The cast truncates the scaled duration toward zero.
                    int d = (int) (w.getDuration() * (rp.getHeight() / h));
                    // The list span always starts at 0 and is at least 30. For example, a computed
                    // 12 becomes 30.
                    rp.setTimespan(new When(0, Math.max(d, 30)));
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param serviceManager The GUI service manager
     */
    public MainPanel(ServiceManager serviceManager) {
        // The service manager must be set before setupTabs, because every tab builder reads it.
        this.serviceManager = serviceManager;
        this.routeCalendar = serviceManager.getRouteCalendar();
        // Watches the "nonFixedVisits" property; createCalendarView checks it when each view is
        // built.
        this.nonFixedVisitsFeature = new FeatureConfigurationMonitor(serviceManager.getPropertyService(), "nonFixedVisits");
        // Changes the shared ToolTipManager, so the whole application gets tooltips that appear at
        // once and stay for 120000 ms, which is two minutes.
        ToolTipManager.sharedInstance().setDismissDelay(120000);
        ToolTipManager.sharedInstance().setInitialDelay(0);
        setupTabs();
        VisitState.loadColors(serviceManager.getPropertyService());

        // selectView first picks the calendar tab if it exists; setSelectedIndex(0) then moves the
        // selection back to the first tab. When the property is false, no view configuration is
        // set here.
        if (serviceManager.isGuiPropertyEnabled("showViewButtons", true)) {
            selectView(ViewConfiguration.Variant.R, false);
            setSelectedIndex(0);
        }
        setBackground(Color.WHITE);
    }

    /**
     * Control panel handler.
     *
     * @param focus       The gui focus, e.g. calendar is focused on routes or customers.
     * @param routePanels The route planning panels controlled by this control panel
     * @param printable   The panel to print, controlled by this control panel
     * @param main        If this is considered to be the main control panel
     * @return The control panel
     */
    private ControlPanel getControlPanelHandler(ControlPanel.Focus focus, List<RoutePlanPanel> routePanels, PrintableJPanel printable, boolean main) {

        // Builds one control panel and attaches listeners for it to the service manager. Each call
        // adds listeners that are never removed, so it should run once per view. routePanels is
        // read when an event arrives, so panels added to the list after this call still receive
        // events.
        ControlPanel controlPanel = new ControlPanel(serviceManager, serviceManager.getWorkMode(), focus, printable);

        // Only the main control panel offers work mode selection; every control panel's panels
        // still follow work mode changes through the listener below.
        controlPanel.hideWorkModeSelection(!main);
        serviceManager.addWorkModeListener((WorkMode mode) -> {
            routePanels.forEach(p -> p.setWorkMode(mode));
            repaint();
        });
        // Publishes the chosen route selection to the service manager; the next handler applies it
        // to this control panel's own panels.
        controlPanel.groupSelected().addHandler((source, e) -> {
            serviceManager.setRouteSelection((RouteSelectionList) ((ValueEventArgs) e).getValue());
        });

        controlPanel.groupSelected().addHandler((source, e) -> {
            RouteSelectionList selection = (RouteSelectionList) ((ValueEventArgs) e).getValue();
            RouteSelection.Modus modus = selection.getModus();
            for (RoutePlanPanel p : routePanels) {
                // A selection without a modus clears each panel. A modus other than RouteGroup or
                // SingleRouteWeek leaves the panels unchanged.
                if (modus != null) {
                    switch (modus) {
                        case RouteGroup:
                            p.showRouteGroup(selection, false);
                            break;
                        case SingleRouteWeek:
                            p.showWeek(selection, false);
                            break;
                    }
                }
                else {
                    p.showNone();
                }
            }
            repaint();
        });
        // Date changes are deferred to the event thread queue, so the views update after the
        // current event finishes.
        controlPanel.dateSelected().addHandler((source, e) -> {

            SwingUtilities.invokeLater(() -> {
                LocalDate date = (LocalDate) ((ValueEventArgs) e).getValue();
                // Without a shared date, each control panel moves only its own panels, and only
                // the main one publishes the date to the service manager. With a shared date,
                // focusOn alone is enough, because the context listener below updates every
                // control panel.
                if (!serviceManager.getViewConfiguration().sharesDate()) {
                    controlPanel.setDate(date);
                    routePanels.forEach(p -> p.setDateAndUpdatePanel(date, false));
                    if (main) {
                        serviceManager.focusOn(date);
                    }
                    repaint();
                }
                else {
                    serviceManager.focusOn(date);
                    /* contextListener handles this */
                }

            });
        });
        // Runs for every focus change in the service manager. A customer is shown only on panels
        // in customer mode. A date is applied only when the view configuration shares dates, which
        // keeps independent views from following one another.
        serviceManager.addContextListener((r, date) -> {
            if (r instanceof Customer) {
                for (RoutePlanPanel p : routePanels) {
                    if (p.getMode() == ControlPanel.ControlPanelMode.Customer) {
                        p.showCustomer((Customer) r, true);
                    }
                }
            }
            if (date != null && serviceManager.getViewConfiguration().sharesDate()) {
                controlPanel.setDate(date);
                routePanels.forEach(p -> p.setDateAndUpdatePanel(date, false));
                repaint();
            }
        });

        return controlPanel;
    }

    /**
     * Appends at the end through insertTab, so the tab gets the clickable label, and records the
     * component for later reinsertion.
     */
    @Override
    public void addTab(String title, Component component) {
        insertTab(title, null, component, null, getTabCount());
        tabOrder.add(component);
    }

    /**
     * Replaces the tab header with a JLabel that has its own mouse listener. The label receives
     * the clicks, so a single click has to select the tab itself (the else branch). A double-click
     * moves the component into a new frame. Closing that frame puts it back before the first tab
     * later in tabOrder that is still present.
     */
    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);

        JLabel l = new JLabel(title);
        setTabComponentAt(index, l);
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // The component is removed from the tabs before it is added to the frame,
                    // because a Swing component can have only one parent.
                    remove(component);
                    JFrame f = new JFrame(title);
                    f.add(component);
                    f.pack();
                    f.setVisible(true);
                    f.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent ev) {
                            // Takes the component out of the closing frame so that it can be
                            // inserted as a tab again.
                            f.remove(component);
                            // The default is to append. Example: with tabOrder A, B, C, D and both
                            // B and C torn off, closing C finds D and inserts C before it; closing
                            // B afterwards finds C, which is back, and inserts B before C.
                            int newIndex = getTabCount();
                            // A component missing from tabOrder gives indexOf -1, so the scan
                            // starts at 0 and the tab returns before the first listed component
                            // that is present.
                            for (int i = tabOrder.indexOf(component)+1; i < tabOrder.size(); i++) {
                                int beforeIndex = getIndexOfComponent(tabOrder.get(i));
                                if (beforeIndex != -1) {
                                    newIndex = beforeIndex;
                                    break;
                                }
                            }
                            // Reinsertion goes through insertTab, so the returned tab gets a new
                            // label and can be torn off again.
                            insertTab(title, null, component, null, newIndex);
                            setSelectedIndex(newIndex);
                        }
                    });
                } else {
                    setSelectedComponent(component);
                }
            }
        });
    }

    /**
     * Linear scan with equals over the current tabs; returns -1 when the component is torn off or
     * was never added.
     */
    private int getIndexOfComponent(Component c) {
        int totalTabs = getTabCount();
        for (int i=0; i < totalTabs; i++) {
            if (c.equals(getComponentAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Create the tabs containing in the MainPanel based on the properties
     */
    private void setupTabs() {
        // Administration tabs collect here and are added as one tab at the end, and only if at
        // least one qualifies. Their labels sit on the right side.
        JTabbedPane admin = new JTabbedPane();
        admin.setTabPlacement(SwingConstants.RIGHT);

        // Building the overview tab calls getCalenderTab, so the calendar tab and its listeners
        // exist even if the calendar tab itself is hidden.
        if (showTab("unplanned", true)) {
            addTab("Overblik", getUnplannedServiceAgreementsPanel(getCalenderTab()));
        }

        if (showTab("calendar", true)) {
            // getCalenderTab returns the cached instance when the overview tab has already built
            // it.
            addTab(GuiConstants.calendarTab(), getCalenderTab());
        }

        if (showTab("customers", true)) {
            addTab(GuiConstants.customersTab(), getCustomerTab());
        }

        // Controlled only by the feature flag, not by a MainPanel.Tabs property.
        if (serviceManager.isFeatureEnabled("visitprofile")) {
            addTab(GuiConstants.visitProfileTab(), getVisitProfileTab());
        }

        if (showTab("routes", true)) {
            admin.addTab(GuiConstants.routesTab(), getRouteTab(false));
        }

        if (showTab("routeGroups", true)) {
            admin.addTab(GuiConstants.routeGroupTab(), getRouteGroupTab(false));
        }

        // Hidden by default unless the serviceCenters feature is enabled; the property can still
        // override this.
        if (showTab("serviceCenterRoutes", serviceManager.isFeatureEnabled("serviceCenters"))) {
            admin.addTab(GuiConstants.serviceCenterRoutesTab(), getRouteTab(true));
        }

        if (showTab("employees", true)) {
            admin.addTab(GuiConstants.personnelTab(), getEmployeeTab());
        }
        
        if (showTab("tasks", true)) {
            admin.addTab(GuiConstants.tasksTab(), getTaskTab());
        }

        // The parent agreement tab needs both the tab property and service agreement parents
        // enabled, and it comes before the ordinary agreement tab.
        if (showTab("serviceagreements", true) && serviceManager.isServiceAgreementParentsEnabled()) {
            addTab(GuiConstants.serviceAgreementParents(), getServiceAgreementParentPanel());
        }

        if (showTab("serviceagreements", true)) {
            addTab(GuiConstants.serviceAgreements(), getServiceAgreementPanel());
        }

        if (serviceManager.isFeatureEnabled("servicePackage")) {
            addTab(GuiConstants.servicePackageControl(), getPackageMemberPanel());
        }

        if (showTab("visits", true)) {
            admin.addTab(GuiConstants.visit(), getVisitPanel());
        }

        if (showTab("rotavisits", false)) {
            admin.addTab(GuiConstants.rotatab(), getRotaVisitTab());
        }

        if (showTab("dayroutes", true)) {
            addTab(GuiConstants.dayRoutesTab(), getDayRoutePanel());
        }

        if (showTab("notes", false)) {
            addTab(GuiConstants.noteTab(), getNoteTab());
        }

        if (showTab("map", false)) {
            admin.addTab(GuiConstants.mapTab(), getMapTab());
        }

        if (showTab("trackmap", false)) {
            addTab(GuiConstants.trackingMapTab(), getPositionMapTab());
        }

        if (showTab("tagmap", false)) {
            // Uses the same title as the tracking map tab.
            addTab(GuiConstants.trackingMapTab(), getTagMapTab());
        }

        if (showTab("command", false)) {
            admin.addTab("Command", getCommandoTab());
        }

        if (showTab("debitors", false)) {
            admin.addTab(GuiConstants.standardDebitorsTab(), getDebitorsTab());
        }

        if (showTab("resourcegroups", false)) {
            admin.addTab(GuiConstants.resourceGroup(), getResourceGroupTab());
        }

        if (showTab("locations", serviceManager.isFeatureEnabled("serviceCenters"))) {
            admin.addTab(GuiConstants.locations(), getLocationTab());
        }

        // Needs the property set and the deliveryGroup feature not disabled.
        if (showTab("deliverygroups", false) && !new FeatureConfiguration(serviceManager.getPropertyService(), "deliveryGroup").isDisabled()) {
            admin.addTab(GuiConstants.deliveryGroup(), getDeliveryGroupTab());
        }

        if (showTab("invoice", false)) {
            addTab(GuiConstants.invoiceTab(), getInvoiceTab());
        }

        if (showTab("activity", false)) {
            addTab(GuiConstants.activityTab(), getActivityTab());
        }

        if (showTab("dutyroster", false)) {
            addTab(GuiConstants.dutyRosterTab(), getDutyRosterTab());
        }

        if (showTab("dutyrosterday", false)) {
            addTab(GuiConstants.dutyRosterDayTab(), getDutyRosterDayTab());
        }

        if (showTab("dutyrosterweek", false)) {
            addTab(GuiConstants.dutyRosterWeekTab(), getDutyRosterWeekTab());
        }

        if (showTab("dutyrosterreport", false)) {
            addTab(GuiConstants.dutyRosterReportTab(), getDutyRosterReportTab());
        }

        if (showTab("items", false)) {
            admin.addTab(GuiConstants.itemTab(), getItemTab());
        }

        if (showTab("qualifications", false)) {
            admin.addTab(GuiConstants.qualification(), getQualificationTab());
        }

        if (showTab("contracts", false)) {
            admin.addTab(GuiConstants.contract(), getContractTab());
        }

        if (showTab("activitytype", false)) {
            admin.addTab(GuiConstants.activityTypeTab(), getActivityTypeTab());
        }

        if (showTab("roles", false)) {
            admin.addTab(GuiConstants.roles(), getRoleTab());
        }

        if (showTab("cancellation", false)) {
            admin.addTab(GuiConstants.cancellations(), getCancellationTab());
        }

        if (serviceManager.isFeatureEnabled("servicePackage")) {
            admin.addTab(GuiConstants.servicePackages(), getServicePackageTab());
        }

        if (showTab("modules", false)) {
            admin.addTab(GuiConstants.modules(), getModuleTab());
        }

        if (showTab("sla", false)) {
            admin.addTab(GuiConstants.sla(), getSLATab());
        }
        // The decision support tabs share one feature flag; the two statistics tabs also need
        // their own property.
        if (serviceManager.isFeatureEnabled("decisionSupport")) {
            admin.addTab(GuiConstants.planningOperation(), getPlanningOperationTab());
        }

        if (serviceManager.isFeatureEnabled("decisionSupport")) {
            admin.addTab(GuiConstants.planningProfile(), getPlanningProfileTab());
        }
        
        if (serviceManager.isFeatureEnabled("decisionSupport")) {
            admin.addTab(GuiConstants.getPlanningCombinedStatsTab(), getPlanningCombinedStatisticsTab());
        }

        if (serviceManager.isFeatureEnabled("decisionSupport") && showTab("planningStats", false)) {
            admin.addTab(GuiConstants.getPlanningStatsTab(), getPlanningStatisticsTab());
        }

        if (serviceManager.isFeatureEnabled("decisionSupport") && showTab("planningSuggestionStats", false)) {
            admin.addTab(GuiConstants.getPlanningSuggestionStatsTab(), getPlanningSuggestionStatisticsTab());
        }

        if (showTab("violations", false)) {
            addTab(GuiConstants.violationTab(), getVialotionTab());
        }
        // The log panel goes into the admin pane only if that pane already holds a tab at this
        // point. Otherwise it becomes a top-level tab. In that case PropertySets may then be the
        // only admin tab.
        if(showTab("logPanel", false) || serviceManager.hasAdminProfile()) {
            if (admin.getTabCount() > 0) {
                admin.addTab("Logpanel", new LogMessageFrame(serviceManager));
            } else {
                addTab("Logpanel", new LogMessageFrame(serviceManager));
            }
        }
        if (serviceManager.hasAdminProfile()) {
            admin.addTab("PropertySets", getPropertySetTab());
        }

        // Added last, so the admin tab is always the right-most top-level tab.
        if (admin.getTabCount() > 0) {
            addTab(GuiConstants.adminTab(), admin);
        }

    }   

    /**
     * Inserts at the front with a title translated from "tab." plus the id, and selects it. This
     * bypasses addTab, so the tab is not in tabOrder and is hidden unless its property enables it.
     */
    public void showTab(String tabId, java.awt.Component panel) {
        if (showTab(tabId, false)) {
            insertTab(GuiConstants.getInstance().translate("tab."+tabId), null, panel, null, 0);
            setSelectedIndex(0);
        }
    }

    /**
     * @param id the unique id of the tab
     * @param defaultShow controls if the tab should be shown if not specified
     * @return true if the tab is show.
     */
    protected boolean showTab(String id, boolean defaultShow) {
        // Reads "MainPanel.Tabs." plus the id, falling back to the given default.
        String key = "MainPanel.Tabs." + id;
        String v = serviceManager.getGuiProperty(key, Boolean.toString(defaultShow));
        // Any value other than true or false, in any letter case, is taken as a list of names. The
        // tab shows if the user has one of the profiles, has the admin profile, or the logged-in
        // employee has one of the roles.
        if(!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
            // Profiles are split on bare commas, so " driver" keeps its space. The role split
            // below also drops whitespace after each comma: "planner, driver" gives the roles
            // planner and driver.
            if(serviceManager.hasUserProfile(List.of(v.split(","))))
                return true;
            if(serviceManager.hasAdminProfile())
                return true;
            String[] roles = v.split(",\\s*");
            Employee e = serviceManager.getLoggedInEmployee();
            return RoleUtil.hasAnyRole(e, roles);
        }
        return Boolean.parseBoolean(v);
    }

    /**
     * Make a mapping tab.
     *
     * @return the mapping tab
     */
    private Component getMapTab() {
        // A map with a day route layer and an employee layer. The toolbar gets the same settings
        // object as the map.
        JPanel panel = new JPanel(new BorderLayout());
        JMapper.Settings settings = new JMapper.Settings(serviceManager.getPropertyService());
        final LayeredMapper map = new LayeredMapper(settings);

        DayRouteMapLayer dl = new DayRouteMapLayer(map, serviceManager);
        map.addLayer(dl);
        EmployeeMapLayer el = new EmployeeMapLayer(map, serviceManager);
        map.addLayer(el);

        panel.add(new MapTabToolbar(map, serviceManager, settings), BorderLayout.NORTH);
        panel.add(map, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * Make the live tracking map.
     *
     * @return the live tracking map mapping tab
     */
    private Component getPositionMapTab() {
        return new PositionMapTab(serviceManager);
    }

    /**
     * Make the tag tracking map.
     *
     * @return the tag tracking map mapping tab
     */
    private Component getTagMapTab() {
        return new PositionTagMapTab(serviceManager);
    }

    /**
     * Make the command tab.
     *
     * @return the command tab
     */
    private Component getCommandoTab() {
        // Same model, table and toolbar pattern as most tabs; getResourceTab links the toolbar to
        // the model when it listens for table events.
        CommandTableModel model = new CommandTableModel(serviceManager);
        ResourceTable<Command> table = new ResourceTable<>(model);
        CommandTableToolbar toolbar = new CommandTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make the invoice tab.
     *
     * @return the invoice tab
     */
    private Component getInvoiceTab() {
        InvoiceTableModel model = new InvoiceTableModel(serviceManager);
        ResourceTable<InvoiceCandidate> table = new ResourceTable<>(model);
        InvoiceTabToolbar toolbar = new InvoiceTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make the activity tab.
     *
     * @return the activity tab
     */
    private Component getActivityTab() {
        WorkHourApprovalTableModel model = new WorkHourApprovalTableModel(serviceManager);
        ResourceTable<ActivityLog> table = new ResourceTable<>(model);
        WorkHourApprovalTabToolbar toolbar = new WorkHourApprovalTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }


    /**
     * Make the duty roster tab.
     *
     * @return the duty roster tab
     */
    private Component getDutyRosterTab() {
        DutyRosterTableModel model = new DutyRosterTableModel(serviceManager);
        ResourceTable<ActivityLog> table = new ResourceTable<>(model);
        DutyRosterTabToolbar toolbar = new DutyRosterTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make the duty roster for a single day tab.
     *
     * @return the duty roster day tab
     */
    private Component getDutyRosterDayTab() {
        DutyRosterDayTableModel model = new DutyRosterDayTableModel(serviceManager);
        ResourceTable<ActivityLog> table = new ResourceTable<>(model);
        DutyRosterDayTabToolbar toolbar = new DutyRosterDayTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make the duty roster for a single week tab.
     *
     * @return the duty roster week tab
     */
    private Component getDutyRosterWeekTab() {
        // Week view: model flag true and a span of 7 in the toolbar, compared with false and 28 in
        // the report tab below.
        DutyRosterWeekTableModel model = new DutyRosterWeekTableModel(serviceManager, true);
        ResourceTable<Employee> table = new ResourceTable<>(model);
        DutyRosterWeekTabToolbar toolbar = new DutyRosterWeekTabToolbar(table, model, serviceManager, 7);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make the duty roster for a four week tab.
     *
     * @return the duty roster report tab
     */
    private Component getDutyRosterReportTab() {
        DutyRosterWeekTableModel model = new DutyRosterWeekTableModel(serviceManager, false);
        ResourceTable<Employee> table = new ResourceTable<>(model);
        DutyRosterWeekTabToolbar toolbar = new DutyRosterWeekTabToolbar(table, model, serviceManager, 28);
        // The employee service is cast to ResourceProvider for the work-time helper; this throws
        // ClassCastException if it does not implement that interface.
        var util = new WorktimeAgreedUtil((ResourceProvider) serviceManager.getEmployeeService(), serviceManager.getActivityService());
        // Replaces the renderer only for columns whose class is ActivityLog, so cells show
        // workload computed through the activity service.
        table.setDefaultRenderer(ActivityLog.class, new CellRendererActivityLogWorkLoad(serviceManager.getActivityService(), util));
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Create a panel with a toolbar, table with a tablemodel in the centre
     *
     * @param model    The tablemodel
     * @param table    The table
     * @param toolbar  The toolbar
     * @return The panel
     */
    protected static JPanel getResourceTab(ResourceTableModel<?> model, JTable table, ResourceTableToolbar<?> toolbar) {
        // Standard layout with the toolbar above the table.
        return getResourceTab(model, table, toolbar, false);
    }


    /**
     * switchOrder moves the toolbar below the table. A null toolbar gives a panel with only the
     * scrolled table.
     */
    private static JPanel getResourceTab(ResourceTableModel<?> model, JTable table, ResourceTableToolbar<?> toolbar, boolean switchOrder) {

        JPanel panel = new JPanel(new BorderLayout());

        if(toolbar != null)
            panel.add(toolbar, switchOrder?BorderLayout.SOUTH:BorderLayout.NORTH);

        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

        // Toolbars that implement ResourceTableListener are registered with the model; other
        // toolbars get no model callbacks.
        if (toolbar instanceof ResourceTableListener) {
            model.setResourceTableListener((ResourceTableListener)toolbar);
        }
        return panel;
    }

    /**
     * Make Employee tab in the main GUI
     *
     * @return the employee tab
     */
    private Component getEmployeeTab() {
        EmployeeTableModel model = new EmployeeTableModel(serviceManager);
        ResourceTable<Employee> table = new ResourceTable<>(model);
        EmployeeToolbar toolbar = new EmployeeToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Route and or Station tab in the main GUI
     *
     * @return the route and station tab
     */
    private Component getRouteTab(boolean isServiceCenter) {
        // Service-center routes get the "defaultServiceCenter" key and ordinary routes get null.
        RouteTableModel model = new RouteTableModel(serviceManager, isServiceCenter?"defaultServiceCenter":null);
        // Replaces the model's filters, so each of the two route tabs lists only its own kind,
        // depending on RouteUtil.isServiceCenter.
        ResourceAcceptFilter<Route> typeFilter = r -> RouteUtil.isServiceCenter(r) == isServiceCenter;
        model.setFilters(Arrays.asList(typeFilter));
        ResourceTable<Route> table = new ResourceTable<>(model);
        RouteTableToolbar toolbar = new RouteTableToolbar(table, model, serviceManager, isServiceCenter);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Route Group or Station Group tab in the main GUI
     *
     * @return the route group and station group tab
     */
    private Component getRouteGroupTab(boolean isServiceCenter) {
        RouteGroupTableModel model = new RouteGroupTableModel(serviceManager);
        // Same split as the route tabs, applied to route groups.
        ResourceAcceptFilter<RouteGroup> typeFilter = r -> RouteGroupUtil.isServiceCenter(r) == isServiceCenter;
        model.setFilters(Arrays.asList(typeFilter));
        ResourceTable<RouteGroup> table = new ResourceTable<>(model);
        RouteGroupTableToolbar toolbar = new RouteGroupTableToolbar(table, model, serviceManager, isServiceCenter);
        return getResourceTab(model, table, toolbar);
    }


    /**
     * Make RotaVisit tab in the main GUI
     *
     * @return the rota visit tab
     */
    private Component getRotaVisitTab() {
        RotaTableModel model = new RotaTableModel(serviceManager);
        ResourceTable<RotaVisit> table = new ResourceTable<>(model);
        RotaTableToolbar toolbar = new RotaTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }
    
    /**
     * Make Customer tab in the main GUI
     *
     * @return the customer tab
     */
    private Component getCustomerTab() {
        CustomerTableModel model = new CustomerTableModel(serviceManager);
        ResourceTable<Customer> table = new ResourceTable<>(model);
        CustomerTableToolbar toolbar = new CustomerTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Visit Profile tab in the main GUI
     *
     * @return the Visit Profile tab
     */
    private Component getVisitProfileTab() {
        VisitProfileTableModel model = new VisitProfileTableModel(serviceManager);
        ResourceTable<Customer> table = new ResourceTable<>(model);
        VisitProfileTableToolbar toolbar = new VisitProfileTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Task tab in the main GUI
     *
     * @return the task tab
     */
    private Component getTaskTab() {
        TaskTableModel model = new TaskTableModel(serviceManager);
        ResourceTable<Customer> table = new ResourceTable<>(model);
        TaskTableToolbar toolbar = new TaskTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Panel with toolbar and ServiceAgreement Parent table
     *
     * @return the ServiceAgreement toolbar and table
     */
    private Component getServiceAgreementParentPanel() {
        // The ordinary agreement tab builds this same property filter with false; the flag is the
        // only difference in this filter between the two tabs.
        ResourceAcceptFilter<ServiceAgreement> typeFilter = new ResourceFilterByProperty<>("familyMember", ResourceFamilyMemberType.Parent.name(), true);
        // The feature flag is checked on every test. With servicePackage enabled every agreement
        // passes; otherwise agreements that have a service package are hidden.
        ResourceAcceptFilter<ServiceAgreement> packageFilter = sa -> serviceManager.isFeatureEnabled("servicePackage") || !ServicePackageUtil.hasServicePackage(sa);
        ServiceAgreementTableModel model = new ServiceAgreementTableModel(serviceManager, "tabParent");
        model.setFilters(Arrays.asList(typeFilter, packageFilter));
        ResourceTable<ServiceAgreement> table = new ResourceTable<>(model);
        ServiceAgreementToolbar toolbar = new ServiceAgreementToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Panel with toolbar and ServiceAgreement table
     * 
     * @return the ServiceAgreement tab
     */
    private Component getServiceAgreementPanel() {
        ResourceAcceptFilter<ServiceAgreement> typeFilter = new ResourceFilterByProperty<>("familyMember", ResourceFamilyMemberType.Parent.name(), false);
        // Hides agreements of internal customers; each agreement must have a customer, or this
        // throws NullPointerException.
        ResourceAcceptFilter<ServiceAgreement> internalFilter = sa -> sa.getCustomer().getType() != Customer.Type.Internal; 
        ServiceAgreementTableModel model = new ServiceAgreementTableModel(serviceManager, "tab");
        model.setFilters(Arrays.asList(typeFilter, internalFilter));
        ResourceTable<ServiceAgreement> table = new ResourceTable<>(model);
        ServiceAgreementToolbar toolbar = new ServiceAgreementToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Get panel with ServicePackage table and toolbar
     * @return the service package member tab
     */
    private Component getPackageMemberPanel() {
        // Lists only agreements that ServicePackageMemberUtil reports as part of a service
        // package.
        ResourceAcceptFilter<ServiceAgreement> typeFilter = sa -> ServicePackageMemberUtil.isPartOfServicePackage(sa);
        ServiceAgreementTableModel model = new ServicePackageMemberTableModel(serviceManager);
        model.setFilters(Arrays.asList(typeFilter));
        ResourceTable<ServiceAgreement> table = new ResourceTable<>(model);
        ServiceAgreementToolbar toolbar = new ServicePackageMemberToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * @param calendarTab the calendar tab component
     * @return the component housing the customer tasks and related replacement visits
     */
    private Component getCustomerTaskPanelView(Component calendarTab) {
        // Builds the customer tasks view once per calendar tab and then reuses it, so its context
        // listener is registered only once.
        return unplannedServiceAgreementsPanelView.computeIfAbsent(calendarTab, x -> createCustomerTasksPanelView(calendarTab));
    }

    /**
     * Returns the customer id for a customer, visit or agreement, and null for anything else.
     */
    private String getCustomerId(AbstractResource r) {
        String customerId = null;
        if(r instanceof Customer) {
            customerId = r.getId();
        }
        else if(r instanceof ServiceVisit) {
            customerId = ((ServiceVisit) r).getCustomerId();
        }
        else if(r instanceof ServiceAgreement) {
            customerId = ((ServiceAgreement) r).getCustomerId();
        }
        return customerId;
    }

    /**
     * @param calendarTab the calendar tab related to this. The component is shown instead when clicking the violation table.
     * @return a component with customer tasks and replacement visits
     */
    private Component createCustomerTasksPanelView(Component calendarTab) {

        // Replacement visits below the violations, filtered to the customer that is in focus.
        VisitByRouteTableModel modelR = new VisitByRouteTableModel(serviceManager, "routeCalender");
        VisitTable table = new VisitTable(serviceManager, modelR);
        VisitByRouteTableToolbar toolbarR = new VisitByRouteTableToolbar(table, modelR, serviceManager);

        // Each focus change replaces all filters with one filter by customer id. Any focus without
        // a customer id, such as a route, gives null, and only visits whose customer id is also
        // null pass.
        serviceManager.addContextListener((r, d) -> {
            String customerId = getCustomerId(r);
            ResourceAcceptFilter<ServiceVisit> customerFilter = v -> Objects.equals(v.getCustomerId(), customerId);
            modelR.setFilters(Arrays.asList(customerFilter));
        });
        JPanel replacementPanel = getResourceTab(modelR, table, toolbarR);
        replacementPanel.setBorder(new TitledBorder(GuiConstants.replacementVisit()));
        JPanel violations = getCustomerViolationTable(calendarTab);
        violations.setBorder(new TitledBorder("Observationspunkter"));
        // The violations sit in the bottom part of an inner split, and that split forms the top of
        // the outer split above the replacement visits.
        JSplitPane splittedTop = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splittedTop.add(violations, JSplitPane.BOTTOM);
        splittedTop.setDividerLocation(400);
        JSplitPane splittedBottom = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splittedBottom.add(splittedTop, JSplitPane.TOP);
        splittedBottom.add(replacementPanel, JSplitPane.BOTTOM);
        splittedBottom.setDividerLocation(400);
        // A zero minimum size lets leftSplit collapse this panel fully.
        splittedBottom.setMinimumSize(new Dimension(0,0));
        return splittedBottom;
    }

    /**
     * Panel with the unplanned service agreements and the replacement visits
     *
     * @param calendarTab The calendar tab component selected when the user clicks a service agreement.
     * @return the overview tab
     */
    private Component getUnplannedServiceAgreementsPanel(Component calendarTab) {
        // Lists agreements that are either ordered but not yet planned, or completed and ending,
        // and also applies the package filter.
        ResourceAcceptFilterComposed<ServiceAgreement> ordered = ResourceAcceptFilterComposed.and(sa -> ServiceAgreementOrderStatus.isOrdered(sa), sa -> !ServiceAgreementOrderStatus.isPlanned(sa));
        ResourceAcceptFilterComposed<ServiceAgreement> completed = ResourceAcceptFilterComposed.and(sa -> ServiceAgreementOrderStatus.isCompleted(sa), sa -> ServiceAgreementOrderStatus.isEnding(sa));
        ResourceAcceptFilter<ServiceAgreement> packageFilter = sa -> serviceManager.isFeatureEnabled("servicePackage") || !ServicePackageUtil.hasServicePackage(sa);
        ServiceAgreementTableModel model = new ServiceAgreementTableModel(serviceManager, "tabTodos");
        model.setFilters(Arrays.asList(ResourceAcceptFilterComposed.or(ordered, completed), packageFilter));
        ResourceTable<ServiceAgreement> saTable = new ResourceTable<>(model);
        ServiceAgreementOverviewToolbar toolbar = new ServiceAgreementOverviewToolbar(saTable, model, serviceManager) {
            @Override
            protected void resourceClicked(ServiceAgreement r, MouseEvent e) {
                MainPanel.this.setSelectedComponent(calendarTab);
                serviceManager.focusOn(r.getCustomer());
                serviceManager.focusOn(r);
                MainPanel.this.selectView(ViewConfiguration.Variant.DRC, false);
            }
        };
        JPanel serviceAgreementPanel = getResourceTab(model, saTable, toolbar);
        HelpUtil.addTitleAndWebHelpToJPanel(serviceAgreementPanel, "Inbox", "39");

        VisitByRouteTableModel modelR = new VisitByRouteTableModel(serviceManager, "tabTodos");
        ResourceTable<ServiceVisit> visitTable = new VisitTable(serviceManager, modelR);
        VisitByRouteTableToolbar toolbarR = new VisitByRouteTableToolbar(visitTable, modelR, serviceManager) {
            @Override
            protected void resourceClicked(ServiceVisit r, MouseEvent e) {
                serviceManager.focusOn(r.getCustomer());
                serviceManager.focusOn(r);
                MainPanel.this.selectView(ViewConfiguration.Variant.UR, true);
            }
        };
        JPanel replacementPanel = getResourceTab(modelR, visitTable, toolbarR);
        replacementPanel.setBorder(new TitledBorder(GuiConstants.replacementVisit()));

        JSplitPane splittedBottom = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splittedBottom.add(serviceAgreementPanel, JSplitPane.TOP);
        splittedBottom.add(replacementPanel, JSplitPane.BOTTOM);
        // The agreement list gets the top 600 pixels of the overview.
        splittedBottom.setDividerLocation(600);

        return splittedBottom;
    }

    /**
     * Panel with toolbar and violation tab
     *
     * @param calendarTab The calendar tab component to set focused after click.
     * @return the violation panel
     */
    private JPanel getViolationTable(Component calendarTab) {
        // Violation panel in the same shape as getCustomerViolationTable but without the customer
        // focus listener.
        JPanel panel = new JPanel(new BorderLayout());

        // there is no edit, so we create a model with click inactivated
        ViolationTableModel violationTableModel = new ViolationTableModel(serviceManager) {
            @Override
            public MouseListener getMouseEditListener(JTable t) {
                return new MouseAdapter(){};
            }
        };
        // Only violations in the Raised state are listed.
        ResourceAcceptFilter<Violation> acceptFilter = v -> {
            return v.getState() == ViolationState.Raised;
        };
        violationTableModel.setFilters(Arrays.asList(new ResourceAcceptFilter[]{acceptFilter}));

        ResourceTable<Violation> table = new ResourceTable<>(violationTableModel);
        table. addMouseListener(violationTableModel. getMouseEditListener(table));
        ResourceTableToolbar<Violation> toolbar = new ViolationsResume(table, violationTableModel, serviceManager) {
            @Override
            protected void resourceClicked(Violation r, MouseEvent e) {
                MainPanel.this.setSelectedComponent(calendarTab);
                if(r.getType() == ServiceVisit.class) {
                    ServiceVisit v = routeCalendar.getResource(r.getOriginReferenceId(), TentativeFilter.include);
                    if(v != null) {
                        serviceManager.focusOn(v.getCustomer());
                        serviceManager.focusOn(v.getServiceAgreement());
                    }
                }
                serviceManager.focusOn(r.getFrom());
            };
        };

        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        // The toolbar is always a ViolationsResume, so it is registered directly without a type
        // check.
        violationTableModel.setResourceTableListener(toolbar);
        return panel;
    }

    /**
     * Panel with toolbar and violation tab
     * 
     * @param calendarTab The calendar tab component to set focused after click.
     * @return the violation panel
     */
    private JPanel getCustomerViolationTable(Component calendarTab) {
        // Violation table for the customer tasks view; clicks move focus to the calendar tab and
        // the related visit.
        JPanel panel = new JPanel(new BorderLayout());

        // there is no edit, so we create a model with click inactivated
        ViolationTableModel violationTableModel = new ViolationTableModel(serviceManager) {
            @Override
            public MouseListener getMouseEditListener(JTable t) {
                return new MouseAdapter() {};
            }
        };
        ResourceAcceptFilter<Violation> acceptFilter = v -> {
            return v.getState() == ViolationState.Raised;
        };
        violationTableModel.setFilters(Arrays.asList(acceptFilter));

        ResourceTable<Violation> table = new ResourceTable<>(violationTableModel);
        table.addMouseListener(violationTableModel.getMouseEditListener(table));
        ResourceTableToolbar<Violation> toolbar = new ViolationsResume(table, violationTableModel, serviceManager) {
            @Override
            protected void resourceClicked(Violation r, MouseEvent e) {
                MainPanel.this.setSelectedComponent(calendarTab);
                if (r.getType() == ServiceVisit.class) {
                    ServiceVisit v = routeCalendar.getResource(r.getOriginReferenceId(), TentativeFilter.include);
                    if (v != null) {
                        serviceManager.focusOn(v.getCustomer());
                        serviceManager.focusOn(v.getServiceAgreement());
                    }
                }
                serviceManager.focusOn(r.getFrom());
            };
        };
        // Only customer focus changes touch this table's filters; every other focus event leaves
        // them as they are.
        serviceManager.addContextListener((r, d) -> {
            if(r instanceof Customer) {
                ResourceAcceptFilter<Violation> customerFilter = v -> {
                        boolean accept = false;
                    return accept;
                };
                violationTableModel.setFilters(Arrays.asList(customerFilter));
            }
        });
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        violationTableModel.setResourceTableListener(toolbar);
        return panel;
    }

    /**
     * Panel with toolbar and Visit tab
     * 
     * @return the visit tab
     */
    private JComponent getVisitPanel() {
        // The visit toolbar component is the whole tab.
        return new VisitTableToolbar(serviceManager);
    }

    /**
     * The debitor tab module.
     *
     * @return the debitors tab component
     */
    private Component getDebitorsTab() {
        DebtorTableModel model = new DebtorTableModel(serviceManager);
        ResourceTable<Debtor> table = new ResourceTable<>(model);
        DebtorTableToolbar toolbar = new DebtorTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * The resource group tab module.
     *
     * @return the resource group component
     */
    private Component getResourceGroupTab() {
        ResourceGroupTableModel model = new ResourceGroupTableModel(serviceManager);
        ResourceTable<ResourceGroup> table = new ResourceTable<>(model);
        ResourceGroupTableToolbar toolbar = new ResourceGroupTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * The location tab module.
     *
     * @return the location component
     */
    private Component getLocationTab() {
        LocationTableModel model = new LocationTableModel(serviceManager);
        ResourceTable<Location> table = new ResourceTable<>(model);
        LocationTableToolbar toolbar = new LocationTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * The delivery group tab module.
     *
     * @return the delivery group component
     */
    private Component getDeliveryGroupTab() {
        DeliveryGroupTableModel model = new DeliveryGroupTableModel(serviceManager);
        ResourceTable<DeliveryGroup> table = new ResourceTable<>(model);
        DeliveryGroupTableToolbar toolbar = new DeliveryGroupTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Item tab in the main GUI
     *
     * @return the item tab
     */
    private Component getItemTab() {
        ItemTableModel model = new ItemTableModel(serviceManager, null);
        ResourceTable<Item> table = new ResourceTable<>(model);
        ItemTableToolbar toolbar = new ItemTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make PropertySet tab in the main GUI
     *
     * @return the PropertySet tab
     */
    private Component getPropertySetTab() {
        PropertySetTableModel model = new PropertySetTableModel(serviceManager, null);
        ResourceTable<PropertySet> table = new ResourceTable<>(model);
        PropertySetTableToolbar toolbar = new PropertySetTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Qualification tab in the main GUI
     *
     * @return the Qualification tab
     */
    private Component getQualificationTab() {
        QualificationTableModel model = new QualificationTableModel(serviceManager, null);
        ResourceTable<Qualification> table = new ResourceTable<>(model);
        QualificationTableToolbar toolbar = new QualificationTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Contract tab in the main GUI
     *
     * @return the Contract tab
     */
    private Component getContractTab() {
        ContractTableModel model = new ContractTableModel(serviceManager, null);
        ResourceTable<Contract> table = new ResourceTable<>(model);
        ContractTableToolbar toolbar = new ContractTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make ActivityType tab in the main GUI
     *
     * @return the ActivityType tab
     */
    private Component getActivityTypeTab() {
        ActivityTypeTableModel model = new ActivityTypeTableModel(serviceManager, null);
        ResourceTable<ActivityType> table = new ResourceTable<>(model);
        ActivityTypeTableToolbar toolbar = new ActivityTypeTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Role tab in the main GUI
     *
     * @return the Role tab
     */
    private Component getRoleTab() {
        RoleTableModel model = new RoleTableModel(serviceManager, null);
        ResourceTable<Role> table = new ResourceTable<>(model);
        RoleTableToolbar toolbar = new RoleTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Cancellation tab in the main GUI
     *
     * @return the cancellation tab
     */
    private Component getCancellationTab() {
        CancellationTableModel model = new CancellationTableModel(serviceManager, null);
        ResourceTable<Cancellation> table = new ResourceTable<>(model);
        CancellationTableToolbar toolbar = new CancellationTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make ServicePackage tab in the main GUI
     *
     * @return the ServicePackage tab
     */
    private Component getServicePackageTab() {
        ServicePackageTableModel model = new ServicePackageTableModel(serviceManager, null);
        ResourceTable<ServicePackage> table = new ResourceTable<>(model);
        ServicePackageTableToolbar toolbar = new ServicePackageTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Module tab in the main GUI
     *
     * @return the Module tab
     */
    private Component getModuleTab() {
        ModuleTableModel model = new ModuleTableModel(serviceManager, null);
        ResourceTable<dk.jalrolix.dispatch.module.Module> table = new ResourceTable<>(model);
        ModuleTableToolbar toolbar = new ModuleTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    
    /**
     * Make SLA tab in the main GUI
     *
     * @return the SLA tab
     */
    private Component getSLATab() {
        SLATableModel model = new SLATableModel(serviceManager, null);
        ResourceTable<SLA> table = new ResourceTable<>(model);
        SLATableToolbar toolbar = new SLATableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }
    
    /**
     * Make PlanningOperation tab in the main GUI
     *
     * @return the PlanningOperation tab
     */
    private Component getPlanningOperationTab() {
        PlanningOperationTableModel model = new PlanningOperationTableModel(serviceManager, null);
        ResourceTable<PlanningOperation> table = new ResourceTable<>(model);
        PlanningOperationTableToolbar toolbar = new PlanningOperationTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }
    
    /**
     * Make PlanningProfile tab in the main GUI
     *
     * @return the PlanningProfile tab
     */
    private Component getPlanningProfileTab() {
        PlanningProfileTableModel model = new PlanningProfileTableModel(serviceManager, null);
        ResourceTable<PlanningProfile> table = new ResourceTable<>(model);
        PlanningProfileTableToolbar toolbar = new PlanningProfileTableToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Get component for Planning Statistic tab.
     * @return The planning statistic tab
     */
    private Component getPlanningStatisticsTab() {
        PlanningStatisticsTableModel model = new PlanningStatisticsTableModel(serviceManager, "planningStatisticsTab");
        ResourceTable<ActivityLog> table = new ResourceTable<>(model);
        PlanningStatisticsTabToolbar toolbar = new PlanningStatisticsTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Make Planning Suggestion Statistic tab in the main GUI
     *
     * @return the Statistics tab
     */
    private Component getPlanningSuggestionStatisticsTab() {
        PlanningSuggestionStatisticsTableModel model = new PlanningSuggestionStatisticsTableModel(serviceManager, "planningSuggestionStatisticsTab");
        ResourceTable<ActivityLog> table = new ResourceTable<>(model);
        PlanningSuggestionStatisticsTabToolbar toolbar = new PlanningSuggestionStatisticsTabToolbar(table, model, serviceManager);
        return getResourceTab(model, table, toolbar);
    }

    /**
     * Get component for Planning Combined Statistics tab.
     * @return The planning combined statistic tab
     */
    private Component getPlanningCombinedStatisticsTab() {
        return new PlanningCombinedStatisticsPanel(serviceManager);
    }

    /**
     * Make violation tab in the main GUI
     *
     * @return the violation tab
     */
   private Component getVialotionTab() {
        // The violation tab is the toolbar component itself.
        ViolationTableToolbar toolbar = new ViolationTableToolbar(serviceManager);
        return toolbar;
    }

    /**
     * Make Note tab in the main GUI
     *
     * @return the Note tab
     */
    private Component getNoteTab() {
        return new NotesPanel(serviceManager);
    }

    /**
     * Panel with toolbar and DayRoute tab
     * @return the day route tab
     */
    private JPanel getDayRoutePanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // Gets its own route plan panel with no control panel and a dummy action controller. The
        // panel is not added to routePlanPanels, so shared dates, key bindings and offline mode do
        // not reach it.
        RoutePlanPanel routePlanPanel = new RoutePlanPanel(serviceManager, null, new VisitActionControllerDummy(), VisitDisplayMode.TimeOfDay, serviceManager.getWorkMode(), "DayRouteTab");
        // BorderLayout gives the EAST component its preferred width, so this panel is 200 pixels
        // wide.
        routePlanPanel.setPreferredSize(new Dimension(200, 200));
        // Always Calendar mode, whatever the service manager's work mode; no work mode listener
        // updates it later.
        routePlanPanel.setWorkMode(WorkMode.Calendar);

        DayRouteTableModel dayRouteTableModel = new DayRouteTableModel(serviceManager);
        ResourceTable<DayRouteHeader> table = new ResourceTable<>(dayRouteTableModel);
        // The toolbar gets the route plan panel so a chosen day route can be shown in it.
        panel.add(new DayRouteTableToolbar(table, dayRouteTableModel, routePlanPanel, serviceManager), BorderLayout.NORTH);
        panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        panel.add(routePlanPanel, BorderLayout.EAST);

        return panel;
    }

    /**
     * Set the offline mode of the component.
     *
     * @param offline true if offline, false otherwise
     */
    public void setOffline(boolean offline) {
        // Reaches only the panels registered by createCalendarView.
        for (RoutePlanPanel rp : routePlanPanels) {
            rp.setOffline(offline);
        }
    }

    private Component getSecondRouteCalendarView() {
        if (secondRouteCalendarView == null) {
            // The id "second" and main false keep this view from taking over mainControl.
            this.secondRouteCalendarView = createCalendarView(ControlPanel.Focus.Route, "second", false);
        }
        return this.secondRouteCalendarView;
    }

    private Component getRouteMapView() {
        if(routeMapView == null) {
            routeMapView = createRouteMapView();
        }
        return routeMapView;
    }

    /**
     * Create the map view showing the day routes selected in the main control panel.
     * @return The route map view
     */
    private Component createRouteMapView() {
        // Greyscale map tiles, so the route layer stands out.
        JMapper.Settings settings = new JMapper.Settings(serviceManager.getPropertyService());
        settings.useGreyscale = true;
        final LayeredMapper map = new LayeredMapper(settings);
        DayRouteMapLayer dl = new DayRouteMapLayer(map, serviceManager);
        // Needs getCalenderTab to have run: get(0) throws on an empty list. The map's time span
        // follows the focus interval of that first route panel.
        RoutePlanPanel rpp = routePlanPanels.get(0);
        rpp.timespanChanged().addHandler((source, e) -> dl.setSelectedTimeSpan(rpp.getFocusInterval()));
        map.addLayer(dl);

        // The control panel has no panels and nothing to print. It is not main, and it still
        // registers the usual service manager listeners.
        ControlPanel controlPanel = getControlPanelHandler(ControlPanel.Focus.Route, List.of(), null, false);
        controlPanel.hideRouteGroupSelection(true);

        // Routes are drawn only in RouteGroup mode. Any other mode, or a null one, clears the
        // layer; equals called on the constant handles a null mode.
        Consumer<RouteSelectionList> setRouteSelection = selection -> {
            RouteSelection.Modus modus = selection.getModus();
            if(RouteSelection.Modus.RouteGroup.equals(modus)) {
                dl.setRoutes(selection.getRoutes());
            }
            else {
                dl.setRoutes(Set.of());
            }
        };

        // Starts from mainControl's current date and selection and then follows its events, so the
        // map needs mainControl to be set already.
        dl.setDate(mainControl.getDate());
        setRouteSelection.accept(mainControl.getRouteSelection());
        mainControl.dateSelected().addHandler((source, e) -> {
            dl.setDate((LocalDate)((ValueEventArgs) e).getValue());
        });
        mainControl.groupSelected().addHandler((source, e) -> {
            setRouteSelection.accept((RouteSelectionList)((ValueEventArgs)e).getValue());
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(controlPanel, BorderLayout.NORTH);
        panel.add(map, BorderLayout.CENTER);
        return panel;
    }
    /**
     * @param focus the focus of the control panel,
     * @return the calendar view which is encouched in a journal panel and controlled by a controlpanel
     */
    private Component getCalendarView(ControlPanel.Focus focus) {
        // The Route focus is built as the main view, so it becomes mainControl; the Customer focus
        // is not.
        if(calendarView.get(focus)==null) {
            calendarView.put(focus, createCalendarView(focus, "main", focus==ControlPanel.Focus.Route));
        }
        return calendarView.get(focus);
    }

    /**
     * @param focus The focus the control panel
     * @param id The id of the identifying the panel for marker representation
     * @param main If this should be considered a "main" and "controlling" calendar
     * @return The panel for calendar view
     */
    private Component createCalendarView(ControlPanel.Focus focus, String id, boolean main) {

        // The list is handed to the control panel before it is filled; the handler reads it only
        // when events arrive, so the panels added below are included.
        LinkedList<RoutePlanPanel> panels = new LinkedList<>();
        PrintableJPanel printable = new PrintableJPanel(new BorderLayout());
        ControlPanel controlPanel = getControlPanelHandler(focus, panels, printable, main);
        if(main) {
            mainControl = controlPanel;
        }

        // actionController must already be set, which getCalenderTab does before it builds any
        // view.
        RoutePlanPanel routePlan = new RoutePlanPanel(serviceManager, controlPanel, actionController, VisitDisplayMode.TimeOfDay, serviceManager.getWorkMode(), id);
        panels.add(routePlan);

        JComponent planPanel;
        if (nonFixedVisitsFeature.isEnabled()) {
            
            List<JSplitPane> splitPlanPanels = new LinkedList<>();

            // List-mode panel under the time-of-day panel, with the same control panel and id but
            // without headers.
            RoutePlanPanel routePlanNonFixed = new RoutePlanPanel(serviceManager, controlPanel, actionController, VisitDisplayMode.List, serviceManager.getWorkMode(), id);
            routePlanNonFixed.setShowHeaders(false);
            panels.add(routePlanNonFixed);


            JSplitPane nonFixedSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            nonFixedSplit.setBorder(null);
            nonFixedSplit.setBackground(Color.WHITE);
            nonFixedSplit.setTopComponent(routePlan);
            nonFixedSplit.setBottomComponent(routePlanNonFixed);
            // The fractional call does nothing before the split is shown. The large pixel value
            // with resize weight 1.0 starts the list panel collapsed and gives any extra height to
            // the top panel.
            nonFixedSplit.setDividerLocation(1.0);
            nonFixedSplit.setResizeWeight(1.0);
            nonFixedSplit.setDividerLocation(1000000);
            nonFixedSplit.setOneTouchExpandable(true);

            // Runs each time the divider moves. It aligns any other split in splitPlanPanels and
            // rescales the list panel's span. Example: top height 500, top duration 600 and list
            // height 100 give 120, and values under 30 become 30.
            nonFixedSplit.addPropertyChangeListener(e -> {
                if(e.getPropertyName().equals(JSplitPane.LAST_DIVIDER_LOCATION_PROPERTY))
                {
                    splitPlanPanels.stream()
                            .filter(sp -> sp != nonFixedSplit)
                            .filter(sp -> Math.abs(sp.getDividerLocation() - nonFixedSplit.getDividerLocation()) > 1)
                            .forEach(sp -> {
                                sp.setDividerLocation(nonFixedSplit.getDividerLocation());
                            });

                    int d = (int)(routePlan.getTimespan().getDuration() * (Double.valueOf(routePlanNonFixed.getHeight()) / routePlan.getHeight()));
                    routePlanNonFixed.setTimespan(new When(0, Math.max(d, 30)));
                }
            });

            splitPlanPanels.add(nonFixedSplit);
            planPanel = nonFixedSplit;
        }
        else {
            planPanel = routePlan;
        }

        // Customer-focused views put every panel in customer mode; the context listener shows
        // focused customers only on such panels.
        if(focus == ControlPanel.Focus.Customer) {
            panels.forEach(panel -> panel.setMode(ControlPanel.ControlPanelMode.Customer));
        }

        // Registered before the view is returned, so routePlanPanels.get(0) in createRouteMapView
        // finds the first route view.
        routePlanPanels.addAll(panels);

        Dimension minimumSize = new Dimension(0,0);
        // A zero minimum size lets the enclosing splits collapse these panels fully.
        panels.forEach(panel -> panel.setMinimumSize(minimumSize));

        printable.setBorder(null);
        printable.setBackground(Color.WHITE);
        printable.add(controlPanel, BorderLayout.NORTH);
        printable.add(planPanel, BorderLayout.CENTER);

        // Opens on today's date.
        routePlan.setDateAndUpdatePanel(LocalDate.now(), true);
        // Only the time-of-day panel drives timespanHandler; the list panel is rescaled from it.
        routePlan.timespanChanged().addHandler(timespanHandler);

        return printable;
    }
    
    
    /**
     * This method returns the tab for calendars
     * @return the Calendar tab
     */
    protected Component getCalenderTab() {
        // Built once; later calls return the cached split without adding listeners or key bindings
        // again.
        if(caledarTab != null) {
            return caledarTab;
        }

        // Must come before the calendar views are built, because createCalendarView and
        // TimeRelationPanelSetup take this controller.
        actionController = new MyVisitActionController(serviceManager);

        Component deliveryPlan = getCustomerDeliveryPlan();
        // The route view is created before the customer view, so it is first in routePlanPanels
        // and sets mainControl.
        Component routeCalendarPanel = getCalendarView(ControlPanel.Focus.Route);
        Component customerCalendarPanel = getCalendarView(ControlPanel.Focus.Customer);

        rigthSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        Dimension minimumSize = new Dimension(0,0);
        deliveryPlan.setMinimumSize(minimumSize);
        routeCalendarPanel.setMinimumSize(minimumSize);
        customerCalendarPanel.setMinimumSize(minimumSize);
        rigthSplit.setLeftComponent(routeCalendarPanel);
        rigthSplit.setRightComponent(customerCalendarPanel);
        // Resize weight 1.0 and a very large divider start the customer calendar collapsed on the
        // right.
        rigthSplit.setResizeWeight(1.0);
        rigthSplit.setDividerLocation(1000000);
        rigthSplit.setBackground(Color.WHITE);
        rigthSplit.setOneTouchExpandable(true);

        leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        leftSplit.setLeftComponent(deliveryPlan);
        leftSplit.setRightComponent(rigthSplit);
        // A divider at 0 with resize weight 0 starts the delivery plan collapsed; selectView later
        // swaps in the configured left component.
        leftSplit.setResizeWeight(0.0);
        leftSplit.setDividerLocation(0);
        leftSplit.setBackground(Color.WHITE);
        leftSplit.setOneTouchExpandable(true);

        // show the service agreements under the calendar
        JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mainSplit.setTopComponent(leftSplit);

        // The bottom area shows the agreement table by default. With decision support it switches
        // to the suggestion table while the "showAssistent" filter is enabled.
        CardLayout cardLayout = new CardLayout();
        JPanel cardPanel = new JPanel(cardLayout);

        cardPanel.add(new ServiceAgreementBottomTable(serviceManager), "serviceAgreement");

        if (serviceManager.isFeatureEnabled("decisionSupport")) {
            cardPanel.add(getDecisionSupportTable(), "decisionSupport");
            // Focusing any Command turns on "showAssistent", which brings the suggestion table to
            // the front.
            serviceManager.addContextListener((r,d) -> {
                if(r instanceof Command) {
                    serviceManager.setFilter(new Filter("showAssistent", true, false));
                }
            });
            serviceManager.addFilterListener(l -> {
                if(l.is("showAssistent")) {
                    cardLayout.show(cardPanel, l.isEnabled()?"decisionSupport":"serviceAgreement");
                }
            });
        }

        JSplitPane bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        bottomSplit.setLeftComponent(cardPanel);

        boolean visitProfileEnabled = serviceManager.isFeatureEnabled("visitprofile");
        boolean timeRelationsEnabled = serviceManager.isFeatureEnabled("timeRelation");
        CardLayout sideCardLayout = new CardLayout();
        JPanel sidePanelContainer = new JPanel(sideCardLayout);
        // Side cards are added only for enabled features; moveSplit shows the visit profile card
        // first when both are wanted.
        if(visitProfileEnabled) {
            Component visitProfilePanel = new VisitProfilePanel(serviceManager).getVisitProfilePanel();
            sidePanelContainer.add(visitProfilePanel, "visitProfile");
        }

        if(timeRelationsEnabled) {
            Component timeRelationPanel = new TimeRelationPanelSetup(serviceManager, actionController).getPanel();
            sidePanelContainer.add(timeRelationPanel, "timeRelations");
        }

        bottomSplit.setRightComponent(sidePanelContainer);
        // A far-right divider keeps the side panel hidden until moveSplit opens it.
        bottomSplit.setDividerLocation(10000);
        bottomSplit.setBackground(Color.WHITE);
        bottomSplit.setOneTouchExpandable(true);
        mainSplit.setBottomComponent(bottomSplit);

        // Opens the side panel only when its feature and filter are on and the view shares one
        // date. It puts the bottom divider under the right calendar's left edge. Example: left
        // divider 300, divider size 8 and right divider 700 give 1008. Otherwise 10000 hides the
        // panel again.
        Runnable moveSplit = () -> {
            boolean showProfile = visitProfileEnabled && serviceManager.isFilterEnabled("showVisitProfile");
            boolean showTimeRelations = timeRelationsEnabled && serviceManager.isFilterEnabled("showTimeRelations");
            boolean sharesDate = serviceManager.getViewConfiguration().sharesDate();
            int d;
            if((showProfile || showTimeRelations) && sharesDate) {
                sideCardLayout.show(sidePanelContainer, showProfile?"visitProfile":"timeRelations");
                d = leftSplit.getDividerLocation() + leftSplit.getDividerSize() + rigthSplit.getDividerLocation();
            }
            else {
                d = 10000;
            }
            bottomSplit.setDividerLocation(d);
        };
        // Recomputed after every right divider move and every filter change, and deferred so the
        // split sizes are settled first.
        rigthSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> SwingUtilities.invokeLater(moveSplit));
        serviceManager.addFilterListener(l -> SwingUtilities.invokeLater(moveSplit));

        // The calendar area takes 80 percent of any extra height.
        mainSplit.setResizeWeight(0.8);

        // Runs once because the tab is cached, so bindings are not registered twice.
        setKeyBindings();
        
        caledarTab = mainSplit;
        return caledarTab;
    }

    /**
     * @return the table view with the decsion support / auto scheduler
     */
    protected Component getDecisionSupportTable() {

        // The toolbar gets the service's resourceUpdated event and is kept on the same command as
        // the model and the service below.
        PlanningSuggestionServiceByCommand wrapper = serviceManager.getPlanningSuggestionService();
        PlanningSuggestionTableModel model = new PlanningSuggestionTableModel(serviceManager);
        ResourceTable<PlanningSuggestion> table = new ResourceTable<>(model);
        PlanningSuggestionTableToolbar toolbar = new PlanningSuggestionTableToolbar(table, model, wrapper.resourceUpdated(), serviceManager);

        // Turning the assistant on focuses the toolbar's command and, if one is selected, its
        // suggestion; turning it off clears the Command focus.
        serviceManager.addFilterListener(l -> {
            if(l.is("showAssistent")) {
                if(l.isEnabled()) {
                    serviceManager.focusOn(toolbar.getCommand());
                    PlanningSuggestion suggestion = toolbar.getSelectedResource();
                    if(suggestion != null) {
                        serviceManager.focusOn(suggestion);
                    }
                }
                else {
                    serviceManager.focusCleared(Command.class);
                }
            }
        });

        // A focused Command is pushed to the model by id and to the service and toolbar as an
        // object, keeping all three on the same command.
        serviceManager.addContextListener((r,d) -> {
            if(r instanceof Command) {
                Command command = (Command) r;
                model.setCommand(command.getId());
                wrapper.setCommand(command);
                toolbar.setCommand(command);
            }
        });


        return getResourceTab(model, table, toolbar);
    }

    /**
     * @return a scroll pane with the customer delivery plan
     */
    private Component getCustomerDeliveryPlan() {

        // The delivery plan is created once. Every call wraps it in a new scroll pane without
        // horizontal scrolling, and that pane is what the splits receive.
        if(customerDeliveryPlan == null) {
            customerDeliveryPlan = new CustomerDeliveryPlan(serviceManager);
        }
        JScrollPane pane = new JScrollPane(customerDeliveryPlan, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return pane;
    }

    /**
     * Set all the key bindings for this component
     */
    private void setKeyBindings() {
        // WHEN_IN_FOCUSED_WINDOW makes the keys work anywhere in the window, even when another tab
        // or component has focus.
        int condition = WHEN_IN_FOCUSED_WINDOW;
        InputMap inMap = getInputMap(condition);
        ActionMap actMap = getActionMap();

        // back, forward, backforward and today.
        final String BACK1 = "back1";
        final String BACK7 = "back7";
        final String FORWARD1 = "forward1";
        final String FORWARD7 = "forward7";
        final String TODAY = "today";

        // alt + left-arrow
        inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), BACK1);
        // alt + right-arrow
        inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), FORWARD1);

        // Alt with left or right arrow shifts by -1 or 1; alt with page up or page down shifts by
        // -7 or 7.
        actMap.put(BACK1, new DateShiftAction(-1));
        actMap.put(FORWARD1, new DateShiftAction(1));

        // alt + page up
        inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,   InputEvent.ALT_DOWN_MASK), BACK7);
        // alt + page down
        inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.ALT_DOWN_MASK), FORWARD7);

        actMap.put(BACK7, new DateShiftAction(-7));
        actMap.put(FORWARD7, new DateShiftAction(7));

        // alt + i
        int keyCodeI = KeyEvent.VK_I;
        inMap.put(KeyStroke.getKeyStroke(keyCodeI, InputEvent.ALT_DOWN_MASK), TODAY);

        actMap.put(TODAY, new TodayAction());
    }

    /**
     * Shifts the date of every control panel that owns a registered panel. distinct() makes sure a
     * control panel shared by its time-of-day and list panels shifts only once.
     */
    private class DateShiftAction extends AbstractAction {
        private int shift;
        public DateShiftAction(int d) {
            this.shift = d;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Control panels without registered panels, such as the map view's, are not reached
            // here; the map follows mainControl's date events instead.
            MainPanel.this.routePlanPanels.stream()
                    .map(rp -> rp.getControlPanel())
                    .distinct()
                    .forEach(dateController -> {
                dateController.shiftDate(shift);
            });
        }
    }
    
    /**
     * Sets today's date on each distinct control panel, in the same way as DateShiftAction.
     */
    private class TodayAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent ae) {
            MainPanel.this.routePlanPanels.stream()
                    .map(RoutePlanPanel::getControlPanel)
                    .distinct()
                    .forEach(dateController -> {
                dateController.setDate(LocalDate.now());
            });
        }
    }

    /**
     * Saves the current divider fractions into the previous configuration and installs the new
     * one. It then selects the calendar tab and swaps the left and right components on the event
     * thread before setSplits restores the divider fractions. Needs getCalenderTab to have run,
     * since leftSplit and rigthSplit are used directly.
     */
    public void selectView(ViewConfiguration.Variant variant, boolean merge) {
        ViewConfiguration config = ViewConfiguration.getViewConfiguration(variant);
        ViewConfiguration prevConfig = serviceManager.getViewConfiguration();
        if(prevConfig != null) {
            saveDividerLocations(prevConfig);

            // When moving from independent dates to a shared date, the main view's date is
            // published so every view lines up with it.
            if(!prevConfig.sharesDate() && config.sharesDate() && mainControl != null) {
                serviceManager.focusOn(mainControl.getDate());
            }

            if(merge) {
                // use the dividing lines and others from the prev config
                config = prevConfig.apply(config);
            }
        }

        serviceManager.setViewConfiguration(config);

        // Selects the calendar tab only if it has been built.
        Optional.ofNullable(caledarTab).ifPresent(this::setSelectedComponent);

        // A missing or unknown left panel type gives null, and the left side is emptied. UNPLANNED
        // builds the calendar tab if needed.
        Component left = Optional.ofNullable(config.getLeftPanel()).map(l -> {
            switch (l) {
                case DELIVERYPLAN:{
                    return getCustomerDeliveryPlan();
                }
                case UNPLANNED:{
                    return getCustomerTaskPanelView(getCalenderTab());
                }
            }
            return null;
        }).orElse(null);

        // The right side gets the customer calendar, the route map or the second route calendar;
        // each is built at most once.
        Component right = Optional.ofNullable(config.getRightPanel()).map(l -> {
            switch (l) {
                case CUSTOMERPLAN:
                    return getCalendarView(ControlPanel.Focus.Customer);
                case MAP:
                    return getRouteMapView();
                case ROUTEPLAN:
                    return  getSecondRouteCalendarView();
            }
            return null;
        }).orElse(null);

        SwingUtilities.invokeLater(() -> {
            if(left != null) {
                // Keeps the pixel position of the divider across the component swap; setSplits
                // then moves it to the configured fraction.
                int l = leftSplit.getDividerLocation();
                leftSplit.setLeftComponent(left);
                leftSplit.setDividerLocation(l);
            }
            else {
                leftSplit.setLeftComponent(null);
            }

            if(right != null) {
                int l = rigthSplit.getDividerLocation();
                rigthSplit.setRightComponent(right);
                rigthSplit.setDividerLocation(l);
            }
            else {
                rigthSplit.setRightComponent(null);
            }
            // Runs inside the deferred block so the new fractions apply after the components are
            // in place.
            setSplits();
        });
    }

    /**
     * Stores both dividers as fractions of leftSplit's width, with the right one counted from the
     * left edge. Example: width 1000, left divider 200 and right divider 500 give 0.2 and 0.7. A
     * zero width gives NaN or infinity, not an exception.
     */
    private void saveDividerLocations(ViewConfiguration config) {
        int w = leftSplit.getWidth();
        int divider1 = leftSplit.getDividerLocation();
        config.setDividerLeft(((double)divider1)/w);
        int divider2 = rigthSplit.getDividerLocation();
        config.setDividerRight(((double)(divider1+divider2))/w);
    }

    /**
     * Created and attached to leftSplit only once, on the first call to setSplits.
     */
    PropertyChangeListener handler;

    // set while the right divider still has to follow a change of the left divider
    boolean updateSplit = false;

    /**
     * Two steps. First set leftSplit's divider from the configured fraction. The resulting divider
     * change runs the handler, which places rigthSplit's divider relative to it and clears
     * updateSplit so later user drags leave it alone. Example: width 1000, fractions 0.2 and 0.7
     * give 200 on the left and 700 - 200 = 500 on the right.
     */
    private void setSplits() {
        if(handler == null) {
            handler = e -> {
                if(updateSplit) {
                    // Deferred so that rigthSplit has its new width before the 50-pixel check.
                    SwingUtilities.invokeLater(() -> {
                        int w = leftSplit.getWidth();
                        double divider1 = serviceManager.getViewConfiguration().getDividerLeft()*w;
                        double divider2 = serviceManager.getViewConfiguration().getDividerRight()*w-divider1;
                        if(rigthSplit.getWidth()-divider2 < 50.) {
                            // if the right panel would be less than 50 px, hide it
                            rigthSplit.setDividerLocation(1.0);
                        }
                        else {
                            rigthSplit.setDividerLocation((int)divider2);
                        }
                    });
                    // Cleared at once, before the deferred block runs, so only the first divider
                    // change after setSplits moves the right split.
                    updateSplit = false;
                }
            };
            leftSplit.addPropertyChangeListener("dividerLocation", handler);
        }

        int w = leftSplit.getWidth();
        double divider1 = serviceManager.getViewConfiguration().getDividerLeft()*w;
        // Set before the left divider moves so that the change event finds the flag on.
        updateSplit = true;
        // A left panel narrower than 50 pixels is collapsed instead.
        if(divider1 < 50.) {

            // if the left panel would be less than 50 px, hide it
            leftSplit.setDividerLocation(0.0);
        }
        else {
            int current = leftSplit.getDividerLocation();
            // Setting an unchanged divider fires no property change, so in that case the handler
            // is called directly; it ignores its event argument.
            if(divider1 != current) {
                leftSplit.setDividerLocation((int)divider1);
            }
            else {
                handler.propertyChange(null);
            }
        }
    }
}
