/*
 * Shows a day-planning view as a row of day-panel columns: the routes of a route group, one column
 * per DayOfWeek value for a route, employee or customer, or a single route day. A time ruler sits
 * on the left, a header row sits above the columns, and a transparent overlay on top draws a link
 * line between two placements of a visit. Each show method sets the mode and its subject and then
 * calls setupPanel. setupPanel builds or reuses the columns, registers them with the visit
 * controller and dates them through setDateAndUpdatePanel. Timespan changes from the ruler are
 * pushed to every column and stored in preferences per view. A chosen alternative display (rota,
 * history or planning) is remembered and reapplied to columns built later.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderId;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.ControlPanel.ControlPanelMode;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.alternative.AlternativeRouteType;
import dk.jalrolix.dispatch.gui.dayroute.panel.AlternativeRouteHandler;
import dk.jalrolix.dispatch.gui.dayroute.panel.CustomerDayPanel;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayPanel;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayRoutePanel;
import dk.jalrolix.dispatch.gui.dayroute.panel.EmployeeDayPanel;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionList;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.planning.command.PlanningDayRouteCommand;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.border.LineBorder;

/**
 * Registers itself as the handler of its own TimePanel's timespan events, so every ruler change
 * reaches handle.
 */
public class RoutePlanPanel extends JPanel implements AlternativeRouteHandler, EventHandler<ValueEventArgs<WhenDate>>
{
  /**
   * Set by showRouteGroup and showWeek; the other show methods leave it unchanged, and setupPanel
   * checks it first when choosing the header row.
   */
  private RouteSelectionList routeGroupSelection; 
  private RouteCalendar routeCalendar;
  /**
   * Keys are route ids in Group and RouteDay mode and DayOfWeek values in the week-style modes,
   * and setDateAndUpdatePanel looks the week panels up by DayOfWeek.
   */
  private Map<Object, DayPanel> dayPanels = new HashMap<>();
  /**
   * Route ids of the columns in on-screen order, rebuilt by each setupPanel; entries can repeat,
   * so getRouteIds removes the duplicates.
   */
  private List<String> dayPanelsOrder;
  
  /**
   * Null until a date is first set; setupPanel replays it with force so that new columns get
   * dated.
   */
  private LocalDate currentDay;
  private TimePanel timePanel;
  private ControlPanel controlPanel;
  private VisitActionController visitController;
  private ServiceManager serviceManager;
  private JPanel routePanel;
  private JPanel groupPanel;
  /**
   * Kept so that setupPanel can hand the same flag to columns it creates later.
   */
  private boolean offline;
  private boolean showHeaders = true;
  private ControlPanelMode mode = ControlPanelMode.None;
  /**
   * Route shown in RouteWeek and RouteDay mode; showRouteGroup sets it to null so that one header
   * per selection is drawn.
   */
  private String singleRouteId;
  private Employee employee;
  private Customer customer; 
  private Preferences pref = LocalPreferences.userAndProductRoot().node("dk.jalrolix.dispatch.gui.RoutePlanPanel");
  /**
   * Visit whose link line the overlay draws; null means no line.
   */
  private ServiceVisit linkVisit;

  private final VisitDisplayMode visitDisplayMode;
  
  private WorkMode workMode;
  private String group; 
  /**
   * Read from the GUI property "rota_visit_prefix" with "#" as the default, and used only as part
   * of the preference key.
   */
  private final String rotaVisitPrefix;

  /**
   * Null means no alternative display; setupPanel reapplies a non-null value to every column it
   * builds.
   */
  private AlternativeRouteType alternativeRouteType;

  public RoutePlanPanel(ServiceManager serviceManager, 
                        ControlPanel controlPanel,
                        VisitActionController visitController, 
                        VisitDisplayMode visitDisplayMode, 
                        WorkMode workMode, 
                        String group)
  {
    this.serviceManager = serviceManager;
    this.routeCalendar = serviceManager.getRouteCalendar();
    this.controlPanel = controlPanel;
    this.visitController = visitController;
    this.visitDisplayMode = visitDisplayMode;
    this.workMode = workMode;
    this.group = group;
    
    // The ruler is told whether it is in TimeOfDay display mode.
    this.timePanel = new TimePanel(visitDisplayMode == VisitDisplayMode.TimeOfDay);
    this.rotaVisitPrefix = serviceManager.getGuiProperty("rota_visit_prefix", "#");

    setLayout(new BorderLayout());
    setOpaque(false);
    // overlayPanel is a field initializer, which runs before the constructor body, so it already
    // exists here.
    overlayPanel.setBorder(null);
    overlayPanel.setOpaque(false);

    this.groupPanel = new JPanel(new GridBagLayout());
    groupPanel.setBorder(null);
    groupPanel.setOpaque(false);

    this.routePanel = new JPanel(new GridLayout(1, 1));
    routePanel.setBorder(null);
    routePanel.setOpaque(false);

    JPanel routeGroupPanel = new JPanel(new BorderLayout());
    routeGroupPanel.setBorder(null);
    routeGroupPanel.setOpaque(false);
    routeGroupPanel.add(groupPanel, BorderLayout.NORTH);
    routeGroupPanel.add(routePanel, BorderLayout.CENTER);
    
    // OverlayLayout stacks its children and paints the first one added on top, so the transparent
    // link overlay lies over the columns.
    JPanel routeOverlayPanel = new JPanel();
    routeOverlayPanel.setLayout(new OverlayLayout(routeOverlayPanel));
    routeOverlayPanel.setBorder(null);
    routeOverlayPanel.setOpaque(false);
    routeOverlayPanel.add(overlayPanel);
    routeOverlayPanel.add(routeGroupPanel);
    routeOverlayPanel.setDoubleBuffered(true);
    
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BorderLayout());

    // A blank header in the same style keeps the ruler level with the columns, which start below
    // the group header row.
    JLabel timeHeader = getGroupHeader(" ");
    timeHeader.setBorder(null);
    timeHeader.setOpaque(false);

    panel.add(timeHeader, BorderLayout.NORTH);
    panel.add(timePanel, BorderLayout.CENTER);

    add(panel, BorderLayout.WEST);
    add(routeOverlayPanel, BorderLayout.CENTER);
    
    // Registering here makes handle apply and persist each timespan change.
    timespanChanged().addHandler(this);

    // Because of the cast to int, a wheel rotation times the factor is truncated toward zero; with
    // factor 0.5, a single click gives 0.
    double mouseWheelFactor = Double.parseDouble(serviceManager.getGuiProperty("mouseWheelFactor", "1.0")); 
    // Shift + wheel zooms around the pointer, the plain wheel scrolls the timespan
    addMouseWheelListener(e -> {
      int clicks = (int) (e.getWheelRotation() * mouseWheelFactor); 
      if (e.isShiftDown())
        timePanel.zoom(clicks, timePanel.getTimeLocal(e.getY())); 
      else
        timePanel.slide(clicks);
    });
    
    // Only the panel for group "main" listens to filter and context events.
    if (group.equals("main"))
    {
      // Switching the "showAssistent" filter off removes any alternative columns.
      serviceManager.addFilterListener(f -> {
        if (f.is("showAssistent") && !f.isEnabled())
          hideExtraColumns();
      });
      
      // Clearing the Command context hides extra columns only when planning suggestions are the
      // current alternative.
      serviceManager.addContextClearedListener(resourceType -> {
        if (Command.class.equals((resourceType)) && alternativeRouteType == AlternativeRouteType.PlanningSuggestion)
          hideExtraColumns();
      });
      
      // A Command, or the command behind a PlanningSuggestion, selects the day routes on which to
      // show planning; this happens only while "showAssistent" is on.
      serviceManager.addContextListener((r, d) -> {
        Command command = null;
        if (r instanceof Command)
          command = (Command) r;
        else if (r instanceof PlanningSuggestion)
          command = serviceManager.getCommandService().getResource(((PlanningSuggestion) r).getCommandId());
        if (command != null && serviceManager.isFilterEnabled("showAssistent"))
        {
          showPlanning(PlanningDayRouteCommand.getDayRouteIdsToPlanFrom(command));
          repaint();
        }
      });
    }
  }

  public ControlPanel getControlPanel()
  {
    return controlPanel;
  }
  
  //#region TimePanel
  public void setTimePanelWidth(int w)
  {
    // Changes only the width and keeps the ruler's current preferred height.
    timePanel.setPreferredSize(new Dimension(w, (int) timePanel.getPreferredSize().getHeight()));
  }
  
  public Event<EventHandler<ValueEventArgs<WhenDate>>> timespanChanged()
  {
    return timePanel.timespanChanged();
  }

  //#endregion
  
  public VisitDisplayMode getVisitDisplayMode()
  {
    return visitDisplayMode;
  }
  
  public ControlPanelMode getMode()
  {
    return mode;
  }
  
  public void setMode(ControlPanelMode mode)
  {
    this.mode = mode;
  }
  
  //#region Status and data updates
  public void showNone()
  {
    // Mode None builds no columns and removes the existing ones.
    this.mode = ControlPanelMode.None;
    setupPanel(false);
  }
  
  public void showRouteGroup(RouteSelectionList selection, boolean keepTimespan)
  {
    this.mode = ControlPanelMode.Group;
    this.routeGroupSelection = selection;
    this.singleRouteId = null;
    setupPanel(keepTimespan);
  }
  
  public void showWeek(RouteSelectionList selection, boolean keepTimespan)
  {
    this.mode = ControlPanelMode.RouteWeek;
    this.routeGroupSelection = selection; 
    // Takes the first route id of the first selection. An empty selection list makes get(0) throw,
    // and a first selection without routes leaves singleRouteId null.
    this.singleRouteId = selection.getList().get(0).getRoutes().stream().findFirst().orElse(null);
    
    setupPanel(keepTimespan);
  }
  
  public void showDay(Route dayRoute) 
  {
    this.mode = ControlPanelMode.RouteDay;
    this.singleRouteId = dayRoute.getId();
    // Passing false restores the stored timespan for this route's day view.
    setupPanel(false);
  }
  
  public void showEmployee(Employee e, boolean keepTimespan)
  {
    this.mode = ControlPanelMode.Employee;
    this.employee = e;
    // A null employee removes the columns but leaves the mode at Employee.
    if (employee != null)
      setupPanel(keepTimespan);
    else
      clearPanels();
  }

  public void showCustomer(Customer c, boolean keepTimespan)
  {
    // Computed before the mode is overwritten, so a switch from another mode always rebuilds.
    boolean modeChanged = this.mode != ControlPanelMode.Customer;
    this.mode = ControlPanelMode.Customer;
    // Internal customers are treated like no customer. Showing the customer already shown in
    // customer mode leaves the panels as they are.
    if (c == null || c.getType() == Customer.Type.Internal)
    {
      this.customer = null;
      clearPanels();
    }
    else if (modeChanged || this.customer == null || !c.getId().equals(customer.getId()))
    {
      this.customer = c;
      setupPanel(keepTimespan);
    }
  }
  
  public void setDateAndUpdatePanel(LocalDate date, boolean force)
  {
    // Skips the work when the day is unchanged, unless forced; setupPanel forces it so that new
    // columns are dated.
    if (!force && Objects.equals(date, currentDay))
      return;
 
    timePanel.setDate(date);
    boolean mergeTitles = false;
    this.currentDay = date;
    
    switch (mode)
    {
    case Group:
      for (DayPanel p : dayPanels.values())
        p.setDate(currentDay);
      break;
    // Falls through into the Employee and Customer case after setting mergeTitles, so a route week
    // is dated the same way.
    case RouteWeek:
      // a single route's week shows day name and date on one title line
      mergeTitles = true;
    case Employee:
    case Customer:
    {
      // Each weekday panel gets the date of that weekday in currentDay's week; a weekday without a
      // panel is skipped.
      DayOfWeek[] days = {
        DayOfWeek.Monday, DayOfWeek.Tuesday, DayOfWeek.Wednesday, DayOfWeek.Thursday,
        DayOfWeek.Friday, DayOfWeek.Saturday, DayOfWeek.Sunday};
      
      for (DayOfWeek day : days)
      {
        DayPanel p = dayPanels.get(day);
        if (p == null)
          continue;
        
        LocalDate d = getDateInWeek(day);
        String title = LocaleTerms.getDayName(day, false);
        // The subtitle is day/month in TimeOfDay mode and empty otherwise; when merged, the title
        // becomes the day name, a space and that text, and the subtitle becomes null.
        String subTitle = visitDisplayMode == VisitDisplayMode.TimeOfDay ? d.format(DateTimeFormatter.ofPattern("dd/MM")) : ""; 
        if (mergeTitles)
        {
          title += " " + subTitle;
          subTitle = null;
        }
        p.setDate(d);
        p.setTitle(title, subTitle);
      }
      break;
    }
    case RouteDay:
      dayPanels.values().forEach(x -> x.setDate(currentDay));
      break;
    default:
      break;
    }
    
    {
      // Repaints every ancestor up the container chain so that surrounding components show the new
      // dates.
      Container p = this;
      while ((p = p.getParent()) != null)
        p.repaint();
    }
  }
  
  public When getTimespan()
  { 
    return this.timePanel.getTimespan(); 
  }

  public When getFocusInterval()
  {
    // Returns whatever TimePanel.setFocusInterval yields, the same value paintComponent draws as
    // the red band.
    return timePanel.setFocusInterval();
  }
  
  public void setTimespan(When when)
  {
    // Only hands the timespan on when it differs from the one the ruler holds.
    if (!timePanel.getTimespan().equals(when))
      this.timePanel.setTimespan(when);
  }

  public void setOffline(boolean offline)
  {
    this.offline = offline;
    for (DayPanel p : dayPanels.values())
      p.setOffline(offline);
  }
  //#endregion

  //#region Creating and destroying panels
  private String getPrefId()
  {
    // Example: TimeOfDay display, prefix "#", Group mode and selection id "g1" give
    // "TimeOfDay#Group:g1". Group mode needs routeGroupSelection to be non-null.
    String n = visitDisplayMode.name() + rotaVisitPrefix;
    switch (this.mode)
    {
    case Group:
      n += this.mode.name() + ":" + this.routeGroupSelection.getId();
      break;
    case RouteWeek:
    case RouteDay:
      n += this.mode.name() + ":" + this.singleRouteId;
      break;
    case Customer:
      n += this.mode.name() + (this.customer != null ? ":" + this.customer.getId() : "");
      break;
    default:
      n += this.mode.name();
      break;
    }
    return n;
  }
  
  /**
   * Undoes the registration setupPanel makes, both as a display component and, where the panel
   * implements it, as an action listener.
   */
  private void deactivate(Collection<DayPanel> panels)
  {
    for (DayPanel p : panels)
    {
      p.deactivate();
      visitController.removeVisitDisplayComponent(p);
      if (p instanceof VisitActionListener)
        visitController.removeVisitActionListener((VisitActionListener) p);
    }
  }
  
  /**
   * Deactivates the panels before forgetting them so that the controller holds none of them.
   */
  private void clearPanels()
  {
    deactivate(dayPanels.values());
    dayPanels.clear();
    groupPanel.removeAll();
    routePanel.removeAll();
  }
  
  private When getTimeSpan(boolean keepTimespan)
  {
    // With keepTimespan, the ruler's current span is returned unchanged.
    When timespan = this.timePanel.getTimespan();
    
    if (!keepTimespan)
    {
      // restore the stored timespan of this view, duration kept between 2 and 48 hours
      String prefId = getPrefId();
      // Without a stored value, the current from and to are used. Example: stored 360 and 1200
      // give a duration of 840, which is within range; 360 and 400 give 40, which is raised to
      // 120; a duration over 2880 is cut to 2880.
      int from = pref.getInt(prefId + "@from", timespan.getFrom());
      int to = pref.getInt(prefId + "@to", timespan.getTo());
      setTimespan(new When(from, Math.min(Math.max(120, to - from), 60 * 48)));
      // Read back from the ruler so that the caller gets the span it actually holds.
      timespan = this.timePanel.getTimespan();
    }
    
    return timespan;
  }
  
  private void setupPanel(boolean keepTimespan)
  {
    // Group mode takes reused panels out of this copy; whatever remains is deactivated once the
    // new set is built.
    Map<Object, DayPanel> currentPanels = new HashMap<>(dayPanels);
    Map<Object, DayPanel> newPanels = new HashMap<>();
    // Key order is column order, since the TreeMap sorts its string keys.
    SortedMap<String, DayPanel> sortedByTitle = new TreeMap<>();
    SortedMap<String, RouteSelection> sortedRouteGroupSelection = new TreeMap<>();
    When timespan = getTimeSpan(keepTimespan);
    
    // Number of columns per selection id, later used as each header's grid width.
    Map<String, Integer> groupCount = new TreeMap<>();
    
    switch (mode)
    {
    case Group:
      for (RouteSelection selection : routeGroupSelection.getList())
      {
        // Ids that resolve to no route are dropped, and a route listed in several selections
        // becomes a column only under the first one, where it is also counted.
        selection.getRoutes().stream().map(serviceManager.getRouteService()::getResource).filter(Objects::nonNull).forEach(groupRoute -> {
          if (!newPanels.containsKey(groupRoute.getId()))
          {
            // Reuses the existing panel for the same route id, so that its state survives a
            // regroup; otherwise a new DayRoutePanel is built.
            DayPanel panel = Optional.ofNullable(currentPanels.remove(groupRoute.getId())).orElseGet(() -> new DayRoutePanel(groupRoute, serviceManager, visitDisplayMode, workMode, mode, group));

            newPanels.put(groupRoute.getId(), panel);
            
            groupCount.put(selection.getId(), groupCount.getOrDefault(selection.getId(), 0) + 1);
            
            // Example: selection "North" with id "7", parent route titled "Van 2" with id "r5"
            // gives "North#7#Van 2 #0#r5", and its sub route "Van 2" with id "r6" gives
            // "North#7#Van 2#r6". A space sorts before "#", so the parent comes first.
            String groupSortKey = selection.getName() + "#" + selection.getId();
            String routeSortKey = panel.getTitle();
            // parent routes sort before their sub routes
            if (RouteFamilyUtil.isParent(groupRoute))
              routeSortKey += " #0";
            routeSortKey += "#" + groupRoute.getId(); 
            
            sortedByTitle.put(groupSortKey + "#" + routeSortKey, panel);
            sortedRouteGroupSelection.put(groupSortKey, selection);
          }
        });
      }

      break;
    case RouteWeek:
    {
      Route singleRoute = serviceManager.getRouteService().getResource(this.singleRouteId);
      // One new panel per DayOfWeek value, keyed by the day and sorted by the day's index written
      // as a string.
      for (DayOfWeek day : DayOfWeek.values())
      {
        DayRoutePanel p = new DayRoutePanel(singleRoute, serviceManager, visitDisplayMode, workMode, mode, group);

        newPanels.put(day, p);
        sortedByTitle.put(Integer.toString(DayOfWeek.getDayOfWeekIndex(day)), p);
      }
      break;
    }
    case Employee:
      for (DayOfWeek day : DayOfWeek.values())
      {
        DayPanel p = new EmployeeDayPanel(employee, serviceManager, visitDisplayMode, workMode, mode, group);
        p.setShowHeader(showHeaders);
        newPanels.put(day, p);
        sortedByTitle.put(Integer.toString(DayOfWeek.getDayOfWeekIndex(day)), p);
      }
      break;
    case Customer:
      for (DayOfWeek day : DayOfWeek.values())
      {
        DayPanel p = new CustomerDayPanel(customer, serviceManager, visitDisplayMode, workMode, mode, group);
        p.setShowHeader(showHeaders);
        newPanels.put(day, p);
        sortedByTitle.put(Integer.toString(DayOfWeek.getDayOfWeekIndex(day)), p);
      }
      break;
    case RouteDay:
    {
      Route route = serviceManager.getRouteService().getResource(this.singleRouteId);
      DayRoutePanel p = new DayRoutePanel(route, serviceManager, visitDisplayMode, workMode, mode, group);
      newPanels.put(this.singleRouteId, p);
      // The single column is sorted by its title followed by its route.
      sortedByTitle.put(p.getTitle() + p.getRoute(), p);
      break;
    }
    default:
      break;
    }
    
    // Only panels that were not reused are left here; in every mode other than Group, that means
    // all the old ones.
    deactivate(currentPanels.values());

    groupPanel.removeAll();
    routePanel.removeAll();

    dayPanels.clear();
    dayPanels.putAll(newPanels);
    // Every column starts with the timespan restored or kept above.
    sortedByTitle.values().forEach(panel -> {
      panel.setHours(timespan);
    });
    
    // routeGroupSelection is checked first, then customer, then employee; each keeps its value
    // across mode changes.
    if (routeGroupSelection != null)
    {
      if (singleRouteId != null)
      {
        Route route = serviceManager.getRouteService().getResource(this.singleRouteId);
        JLabel label = getGroupHeader(route.getName());
        // The route name spans all columns. Anchor 10 is GridBagConstraints.CENTER and fill 1 is
        // BOTH.
        groupPanel.add(label, new GridBagConstraints(0, 0, sortedByTitle.size(), 1, 1, 1, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
      }
      else
      {
        int x = 0;
        int n = sortedByTitle.size();
        for (RouteSelection s : sortedRouteGroupSelection.values())
        {
          JLabel label = getGroupHeader(s.getName());
          int w = groupCount.getOrDefault(s.getId(), 0);
          if (w > 0)
          {
            // A preferred width of only w pixels stops the label text from setting the widths, so
            // weight w/n shares the row. Example: 2, 1 and 3 columns with n = 6 give x = 0, 2 and
            // 3 and weights 1/3, 1/6 and 1/2.
            label.setPreferredSize(new Dimension(w, (int) label.getPreferredSize().getHeight()));
            
            groupPanel.add(label, new GridBagConstraints(x, 0, w, 1, (double) w / n, 1, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
            x += w;
          }
          
        }
      }
    }
    else if (customer != null)
    {
      JLabel label = getGroupHeader(CustomerFactory.getResourceAsString(customer, true, false, false));
      groupPanel.add(label, new GridBagConstraints(0, 0, sortedByTitle.size(), 1, 1, 1, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    }
    else if (employee != null)
    {
      JLabel label = getGroupHeader(EmployeeFactory.getName(employee));
      groupPanel.add(label, new GridBagConstraints(0, 0, sortedByTitle.size(), 1, 1, 1, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    }
    // Records the route of each column in the sorted order that getRouteIds reports.
    dayPanelsOrder = sortedByTitle.values().stream().map(VisitDisplayComponent::getRoute).collect(Collectors.toList());
    for (DayPanel p : newPanels.values())
    {
      // Reused panels are also registered again here.
      visitController.addVisitDisplayComponent(p);
      if (p instanceof VisitActionListener)
        visitController.addVisitActionListener((VisitActionListener) p);
      p.setVisitActionListener(visitController);
      p.setAlternativeVisitListener(this);
    }

    for (DayPanel p : sortedByTitle.values())
    {
      p.setShowHeader(showHeaders);
      routePanel.add((Component) p);
      // A newly built column shows the alternative already active for the view.
      if (alternativeRouteType != null)
        p.showAlternative(alternativeRouteType);
    }

    if (controlPanel != null)
      controlPanel.setMode(mode);

    // Forcing the update dates and titles the new columns even when the day is unchanged.
    setDateAndUpdatePanel(currentDay, true);
    setOffline(offline);
  }
  
  private JLabel getGroupHeader(String name)
  {
    // Bold, centred text on light grey with a black one-pixel border; it is used for group headers
    // and for the blank header above the ruler.
    JLabel label = new JLabel(name);
    label.setOpaque(true);
    label.setBorder(new LineBorder(Color.BLACK, 1));
    label.setBackground(Color.LIGHT_GRAY);
    label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize()));
    label.setHorizontalAlignment(JLabel.CENTER);
    return label;
  }
  //#endregion
  
  private LocalDate getDateInWeek(DayOfWeek day)
  {
    // Example: if currentDay's weekday has index 2 and day has index 4, the result is currentDay
    // plus 2 days; a lower index gives an earlier date in the same week.
    DayOfWeek d = DayOfWeek.getDayOfWeek(currentDay);
    int i = DayOfWeek.getDayOfWeekIndex(d);
    int j = DayOfWeek.getDayOfWeekIndex(day);
    return currentDay.plusDays(j - i);
  }

  @Override
  public void paintComponent(Graphics g)
  {
    // Draws the minute grid and hour labels on this panel, visible through the non-opaque columns,
    // and then the focus band.
    final int padding = 3;
    final Color schedulecolor = Color.BLACK;
    final Color schedulelinecolor = Color.LIGHT_GRAY;

    int width = getWidth();
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(schedulecolor);
    // At the coarsest level, interval and subinterval are both 60, so no line is faded.
    int interval = 60, subinterval = 60, changeAt = 50;
    float fadefactor = 1f;

    // the more space per minute, the finer the grid; the sub lines fade in
    if (timePanel.getYfromDuration(subinterval) > changeAt)
    {
      interval = subinterval;
      subinterval = 30;
      changeAt = 50;
      if (timePanel.getYfromDuration(subinterval) > changeAt)
      {
        interval = subinterval;
        subinterval = 15;
        changeAt = 70;
        if (timePanel.getYfromDuration(subinterval) > changeAt)
        {
          interval = subinterval;
          subinterval = 5;
          changeAt = 100;
          if (timePanel.getYfromDuration(subinterval) > changeAt)
          {
            interval = subinterval;
            subinterval = 1;
          }
        }
      }
      // Example: 30 minutes at 100 px and 15 minutes at 50 px (not over 70) stop at interval 30
      // with subinterval 15. Then (100 - 70) / 10 = 3, which is capped at 0.7, so the 15-minute
      // lines use alpha 0.7.
      fadefactor = Math.max(0f, Math.min(0.7f, (timePanel.getYfromDuration(interval) - changeAt) / 10f));
    }

    When timespan = getTimespan();
    // The start is rounded down to a multiple of subinterval; for example, from 367 with
    // subinterval 15 begins at 360.
    for (int i = timespan.getFrom() / subinterval * subinterval; i <= timespan.getTo(); i += subinterval)
    {
      Composite old = g2.getComposite();
      // Lines that are not on an interval boundary use the fade alpha; the old composite is
      // restored at the end of each pass.
      if (i % interval != 0)
      {
        final int type = AlphaComposite.SRC_OVER;
	      AlphaComposite composite = AlphaComposite.getInstance(type, fadefactor);
	      g2.setComposite(composite);
      }
      int y = timePanel.getYfromTime(i);
      
      g2.setColor(schedulecolor);

      if (this.visitDisplayMode == VisitDisplayMode.TimeOfDay)
      {
        // Hour labels appear only in TimeOfDay mode, with their baseline on the grid line.
        g2.drawString(When.toHourStringLeadingZero(i), padding, y);
      }
      
      g2.setColor(schedulelinecolor);
      
      Stroke s = g2.getStroke();
      g2.setStroke(new BasicStroke(2));
      // A 2 px line one pixel below y, with the previous stroke restored afterwards.
      g2.drawLine(padding, y + 1, width, y + 1);
      g2.setStroke(s);
      
      g2.setComposite(old);
    }
    
    float alpha = 0.82f;
    final int type = AlphaComposite.SRC_OVER;
    // The focus interval is drawn as a red band at alpha 0.82, from its start for its duration in
    // pixels.
    AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
    Composite old = g2.getComposite();
    g2.setComposite(composite);
    When focus = timePanel.setFocusInterval();
    if (focus != null)
    {
      int y = timePanel.getYfromTime(focus.getFrom());
      int yh = timePanel.getYfromDuration(focus.getDuration());
      g2.setColor(Color.RED);
      g2.fillRect(padding, y, width, yh);
    }
    g2.setComposite(old);
  }
  
  @Override
  public void alternativeVisitLink(ServiceVisit v)
  {
    // The repaint reaches the overlay child, which draws the line for this visit.
    this.linkVisit = v;
    repaint();
  }
  
  @Override
  public void alternativeVisitSelected(DayPanel panel, ServiceVisit v, When when)
  {
    // Acts only when the selected visit has the same id as the linked visit.
    if (linkVisit != null && linkVisit.getId().equals(v.getId()))
    {
      String onRoute = panel.getRoute();
      LocalDate date = panel.getCurrentDayLocal();
      // A rota-owned visit becomes a calendar visit tied to the linked visit's origin id, on this
      // panel's route and date at the chosen time, and the link stays in place. Any other owner
      // gets a calendar visit built from v, and the link is cleared.
      if (linkVisit.getCurrentOwner() == ServiceVisit.Origin.Rota)
      {
        Version version = linkVisit.getVersion();
        VersionModifier vm = serviceManager.getVersionModifier(version, false);
        ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, linkVisit.getOriginId(), v, onRoute, new WhenDate(date, when), new TreeMap<>());
        routeCalendar.setResource(updated, vm);
      }
      else
      {
        VersionModifier vm = serviceManager.getVersionModifier(linkVisit.getVersion());
        ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, v, onRoute, new WhenDate(date, when), new TreeMap<>());
        routeCalendar.setResource(updated, vm);
        clearLink();
      }
    }
  }

  private Rectangle getVisitRectangle(ServiceVisit v, boolean findAlternative)
  {
    // The first panel that reports a rectangle for the visit wins; if none does, the result is
    // null.
    for (DayPanel p : dayPanels.values())
    {
      Rectangle to = p.getDisplayedRectangle(v.getId(), findAlternative);
      if (to != null)
      {
        // translate into the coordinates of the overlay, below the group headers
        Rectangle r = new Rectangle(to);
        r.translate(p.getX(), p.getY() + groupPanel.getHeight());
        return r;
      }
    }
    
    return null;
  }
  
  private void clearLink()
  {
    this.linkVisit = null;
    repaint();
  }
  
  /**
   * Transparent layer over the columns that draws a 3 px red line from the centre of the linked
   * visit's normal rectangle to the centre of its alternative. Without an alternative, the line
   * has zero length.
   */
  JPanel overlayPanel = new JPanel() {
    @Override
    public void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      
      if (linkVisit != null)
      {
        Rectangle linkVisitFrom = getVisitRectangle(linkVisit, false);
        Rectangle linkVisitTo = getVisitRectangle(linkVisit, true);
        if (linkVisitFrom != null)
        {
          if (linkVisitTo == null)
            linkVisitTo = linkVisitFrom;
          
          double x1 = linkVisitFrom.getCenterX();
          double y1 = linkVisitFrom.getCenterY();
          double x2 = linkVisitTo.getCenterX();
          double y2 = linkVisitTo.getCenterY();
          g2.setStroke(new BasicStroke(3));
          g2.setColor(Color.RED);
          g2.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
        }
      }
    };
  };
  
  @Override
  public void alternativeVisitLinkClear()
  {
    clearLink();
  }

  public void setShowHeaders(boolean show)
  {
    // Kept for columns built later; the group header row is hidden or shown along with the column
    // headers.
    this.showHeaders = show;
    for (DayPanel p : dayPanels.values())
      p.setShowHeader(show);
    groupPanel.setVisible(show);
  }

  @Override
  public void handle(Object sender, ValueEventArgs<WhenDate> timeEvent)
  {
    // Applies the new span to every column and stores it under the current view's key, where
    // getTimeSpan reads it back; for example, "TimeOfDay#Group:g1@from".
    When when = timeEvent.getValue();
    for (DayPanel p : dayPanels.values())
      p.setHours(when);
    repaint();
    
    String prefId = getPrefId();
    pref.putInt(prefId + "@from", when.getFrom());
    pref.putInt(prefId + "@to", when.getTo());
  }

  public void setWorkMode(WorkMode mode)
  {
    // Kept so that setupPanel builds new columns with this work mode.
    this.workMode = mode;
    for (DayPanel p : dayPanels.values())
    {
      p.setWorkMode(mode);
    }
  }
  
  //#region  Alternative
  @Override
  public void hideExtraColumns()
  {
    // A null type removes the alternative display from all columns and from future setupPanel
    // builds, and the comment is cleared.
    showAlternative(null, dayPanels.values());
    if (controlPanel != null)
      controlPanel.setComment(null);
  }

  @Override
  public void showRota()
  {
    // Applies to all current columns and labels the control panel comment.
    showAlternative(AlternativeRouteType.Rota, dayPanels.values());
    controlPanel.setComment("Grundplan");
  }

  @Override
  public void showHistory(Version untilVersion)
  {
    showAlternative(AlternativeRouteType.History, dayPanels.values());
    // The comment shows the version's modification time, formatted as date and hour.
    controlPanel.setComment(DateFormatter.formatDateHour(untilVersion.getModified()));
  }

  private void showPlanning(Set<DayRouteHeaderId> set)
  {
    // Finds the first column whose day route header has the given id; columns without a header are
    // skipped.
    Function<DayRouteHeaderId, DayPanel> findPanel = id -> dayPanels.values()
                                                                    .stream()
                                                                    .filter(dp -> dp.getDayRouteHeader() != null)
                                                                    .filter(dp -> dp.getDayRouteHeader().getDayRouteHeaderId().equals(id))
                                                                    .findFirst()
                                                                    .orElse(null);
    // Ids without a matching column are dropped. Only these columns get the planning view, but the
    // type is still remembered for columns built later.
    Collection<DayPanel> planning = set.stream().map(findPanel::apply).filter(Objects::nonNull).toList();

    showAlternative(AlternativeRouteType.PlanningSuggestion, planning);
    if (controlPanel != null)
      controlPanel.setComment("Planlægning");
  }

  @Override
  public AlternativeRouteType getCurrentAlternativeRouteType()
  {
    return alternativeRouteType;
  }
  
  private void showAlternative(AlternativeRouteType type, Collection<DayPanel> panels)
  {
    // Stored before applying, so that the next setupPanel and getCurrentAlternativeRouteType see
    // it.
    this.alternativeRouteType = type;
    for (DayPanel p : panels)
      p.showAlternative(type);
  }

  @Override
  public List<String> getRouteIds()
  {
    // distinct keeps the first occurrence of each id, so the column order is preserved.
    return dayPanelsOrder.stream().distinct().collect(Collectors.toList());
  }
}
//#endregion
