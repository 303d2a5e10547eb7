/*
 * Drives the day route table model and the route plan panel. Picking a route group or a date range
 * reloads the model and clears the panel, and selecting a row shows that route's day in the panel.
 * The toolbar also sums driving distance over visible rows and recalculates activity logs for
 * selected rows on a background thread. It can serve an HTML report of the selected day routes to
 * the default browser through a short-lived local HTTP server. It can also export phone lists of
 * assigned employees or visited customers.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.attributes.DayRouteTransportDistance;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteCenterDialog;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteChildDialog;
import dk.jalrolix.dispatch.gui.dialogs.DayRouteDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.login.DefaultBrowser;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionComboBox;
import dk.jalrolix.dispatch.gui.utils.LocalHttpServer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.reporting.ReportJSON;
import dk.jalrolix.dispatch.reporting.impl.SimpleDayRouteReport;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFamilyUtil;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayRouteTableToolbar extends ResourceByDateTableToolbar<DayRouteHeader>
{
   /**
    * Fixed path for the report template page; the JSON data path gets a random prefix for each
    * report.
    */
   private static final String PRINT_HTML = "/print.html";
   private static final String REPORT_JSON = "/report.json";

   // UI components
   private RouteSelectionComboBox groupComboBox;
   private JButton printButton;
   protected JCheckBox dateSelectorToEnabled;
   private JButton recalcActivityButton;
   private JButton totalKMbutton;
   /**
    * Shows the last computed distance sum; a change of route group blanks it.
    */
   private JTextField totalKMfield = new JTextField("");

   // We only need to send events to the model here
   private DayRouteTableModel myModel;
   private RoutePlanPanel panel;

   // Enables the print button only while a row is selected
   private ListSelectionListener selectionListener = arg -> printButton.setEnabled(table.getSelectedRow() != -1);

   public DayRouteTableToolbar(ResourceTable<DayRouteHeader> table, 
         DayRouteTableModel routeTableModel, RoutePlanPanel routePlanPanel, ServiceManager serviceManager)
   {
      super(table, routeTableModel, serviceManager);

      myModel = routeTableModel;
      panel = routePlanPanel;

      groupComboBox = new RouteSelectionComboBox(serviceManager, groupSelectedAction);
      // Starts with no group shown; the model has no selection until a group is chosen, so it
      // fetches nothing.
      groupComboBox.setSelectedItem(null);

      dateSelectorToEnabled = new JCheckBox(dateSelectorToLabel.getText());
      // Toggling the checkbox shows or hides the end-date picker and resets the end date to the
      // start date. Calling the listener once with null applies the initial unchecked state, which
      // hides the picker.
      ActionListener con = e -> {
         dateSelectorTo.setVisible(dateSelectorToEnabled.isSelected());
         dateSelectorTo.setDate(dateSelector.getDate());
      };
      dateSelectorToEnabled.addActionListener(con);
      con.actionPerformed (null);

      printButton = new JButton(GuiConstants.print());
      printButton.addActionListener(e -> printHtml());
      printButton.setEnabled(false);
      // The print button is visible only when the printFormat GUI property contains "Html"; the
      // default is "Html".
      printButton.setVisible(serviceManager.getGuiProperty("printFormat", "Html").contains("Html"));

      totalKMbutton = new JButton(GuiConstants.drivingTotal() + ": ");
      totalKMbutton.addActionListener(sumAction);

      // The distance field borrows the button's preferred height so the two line up; its width is
      // fixed at 90.
      totalKMfield.setPreferredSize(new Dimension(90, (int) totalKMbutton.getPreferredSize().getHeight()));

      // When the selection changes the print button is enabled or disabled
      table.getSelectionModel().addListSelectionListener(selectionListener);

      ActionListener recalcActivityProfilListener = getRecalcActivityProfileListener();
      recalcActivityButton = createButton(GuiConstants.update(), recalcActivityProfilListener);

      setComponentList(
            List.of(new JLabel(GuiConstants.routeGroup() + ": "), groupComboBox,
                  dateSelectorLabel, dateSelector, dateSelectorToEnabled, dateSelectorTo,
                  filterLabel, filterText, 
                  totalKMbutton, totalKMfield,
                  printButton, reportCombo, reportButton, exportButton,
                  recalcActivityButton));

      enableFiltering(false);
   }

   @Override
   protected void dateChanged(LocalDate d)
   {
      // When a range is shown, an end date more than 40 days after the new start is cleared, and
      // one before the start is moved up to it. The end picker is then capped at start plus 40
      // days. For example, a start of 1 March with an end of 15 April clears the end, so
      // applyFilter changes nothing until a new end is picked. Without a range, the end simply
      // follows the start.
      if (dateSelectorTo.isVisible()) 
      {
         if (dateSelectorTo.getLocalDate() != null && dateSelectorTo.getLocalDate().isAfter(d.plusDays(40)))
         {
            dateSelectorTo.setDate((LocalDate) null);
         }
         else if (dateSelectorTo.getLocalDate() != null && dateSelectorTo.getLocalDate().isBefore(d))
         {
            dateSelectorTo.setDate(d);
         }
         dateSelectorTo.setMaxSelectableDate(TimeUtility.asDate(d.plusDays(40))); 
      } else
      {
         dateSelectorTo.setDate(d);
      }
      applyFilter();
   }

   @Override
   protected void dateToChanged(LocalDate d)
   {
      applyFilter();
   }

   private void applyFilter()
   {
      // The model is updated only when both dates are set; a cleared end date leaves the previous
      // range loaded.
      if (dateSelector.getLocalDate()!=null && dateSelectorTo.getLocalDate()!=null)
      {
         myModel.setDate(dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
         panel.showNone(); // Clear route panel. Its no longer relevant
      }
   }

   @Override
   public void dispose()
   {
      super.dispose();
      // Detaches the listener that the constructor added to the table's selection model.
      table.getSelectionModel().removeListSelectionListener(selectionListener);
   }

   @SuppressWarnings("unchecked")
   @Override
   public Component add(Component comp)
   {
      Map<Object, String> map = new HashMap<>();
      map.put(totalKMbutton, "totalKMbutton");
      map.put(totalKMfield, "totalKMfield");
      map.put(printButton, "printButton");
      map.put(recalcActivityButton, "recalcActivityButton");
      // The four named components go through the three-argument add under their names; everything
      // else uses the inherited add.
      return (map.get(comp) != null) ? add(comp, map.get(comp), true) : super.add(comp);
   }

   /**
    * Listener - calculate activity profiles
    */
   public ActionListener getRecalcActivityProfileListener()
   {
      // A new thread runs the recalculation so the action returns immediately while the service
      // works through the selected rows.
      return e -> new Thread(this::recalcActivityProfiles).start();
   }

   protected void recalcActivityProfiles()
   {
      for (DayRouteHeader dh : getSelectedResources())
      {
         // Each call recalculates activity logs for one route on one date, one header at a time.
         serviceManager.getActivityService().recalcActivityLogBySourceId(Route.class, dh.getRouteId(), dh.getDate());
      }
   }

   /**
    * Listener - when route group has been selected
    */
   ActionListener groupSelectedAction = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent event)
      {
         // The new group is applied with the current date range. The route panel and the distance
         // sum are cleared because they described the old rows.
         RouteSelection g = groupComboBox.getSelectedGroup();
         myModel.setRouteGroup(g);
         panel.showNone(); // Clear route panel. Its no longer relevant
         totalKMfield.setText("");
      }
   };

   /**
    * Listener - when sum route has been clicked
    */
   ActionListener sumAction = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         double sumkm = 0;
         for (DayRouteHeader drh : getVisibleResources())
         {
            String p = new DayRouteTransportDistance(serviceManager.getActivityService()).getAttribute(drh);
            if (p != null)
            {
               // A comma decimal separator is turned into a dot before parsing.
               p = p.replace(",", ".");
            }
            // Only a digits-dot-digits string is parsed; null or any other text counts as 0. For
            // example, "12,5" becomes "12.5" and adds 12.5, while "n/a" adds 0.
            double d = (p != null && p.matches("\\d+?\\.\\d*")) ? Double.parseDouble(p) : 0;

            sumkm += d;
         }

         // The total is shown with two decimals followed by " km"; for example, 12.5 plus 7.25
         // shows 19.75.
         totalKMfield.setText(String.format("%.2f km", sumkm));
      }
   };

   /**
    * Opens an HTML report of the selected day routes in the browser
    */
   private void printHtml()
   {
      // Each selected header becomes one JSON entry; headers for which the calendar returns no day
      // route (tentatives excluded) are skipped.
      List<DayRouteHeader> routes = getSelectedResources();
      
      JSONArray a = new JSONArray();
      
      for (DayRouteHeader drh: routes)
      {
         final String routeId = drh.getRouteId();
         final Route route = serviceManager.getRouteService().getResource(routeId);
         final DayRoute dayRoute = serviceManager.getRouteCalendar().getDayRoute(routeId, drh.getDate(), TentativeFilter.exclude);
         if (dayRoute != null)
         {
            ReportJSON r = serviceManager.getReportService().generateReportJSON(dayRoute, route,
                  serviceManager.getCustomerService(),
                  serviceManager.getEmployeeService(),
                  serviceManager.getRouteService(),
                  serviceManager.getGeoDistanceService(),
                  serviceManager.getPropertyService(),
                  serviceManager.getActivityService(),
                  serviceManager.getLocationService());
            a.put(r.extractJSON());
         }

      }
      
      JSONObject routesJSON = new JSONObject();
      try
      {
         routesJSON.put("routes", a);
         
         // Template
         boolean success;
         // The template is read from the classpath beside SimpleDayRouteReport, and its
         // placeholder is replaced with the full URL of the JSON data.
         try (final Reader input = new InputStreamReader(SimpleDayRouteReport.class.getResourceAsStream("routereport.html")))
         {
            String reportPage = new BufferedReader(input).lines().collect(Collectors.joining("\n"));
   
            // Create local webserver
            try (final LocalHttpServer receiver = new LocalHttpServer())
            {
               String reportUri = receiver.getReportUri();
               // A random UUID in the JSON path gives each report its own data address.
               String path = "/" + UUID.randomUUID().toString() + REPORT_JSON;
               
               // Enter content into the server
               receiver.setContent(Map.of(
                  PRINT_HTML, reportPage.replace("$$$JSON_URL$$$", reportUri + path),
                  path, routesJSON.toString()
                     ));
   
               // Launch in a new browser tab
               new DefaultBrowser().browse(reportUri + "/print.html");
   
               // Wait and see if we get any downloads
               success = receiver.waitForRequest(Integer.parseInt(serviceManager
                     .getGuiProperty("printHtmlWait", "10")));
            }
         }
         catch (IOException e1)
         {               
            e1.printStackTrace();
            success = false;
         }
         
         // Both a failed wait and an IOException end in this warning dialog; a JSONException is
         // only printed.
         if (!success)
         {
            JOptionPane.showMessageDialog(this, "Kunne ikke åbne rapport i browser.", GuiConstants.warning(), JOptionPane.WARNING_MESSAGE);
         }
         
     } catch (JSONException e) {
         e.printStackTrace();
     } 
   }

   @Override
   protected void resourceClicked(DayRouteHeader dayroute, MouseEvent e)
   {
      // The child check runs first, so a route that is both a child and a service center opens the
      // child dialog.
      if (RouteFamilyUtil.isChild(dayroute.getRoute()))
      {
         new DayRouteChildDialog(table, dayroute, serviceManager);
      }
      else if (RouteUtil.isServiceCenter(dayroute.getRoute()))
      {
         new DayRouteCenterDialog(table, dayroute, serviceManager);
      }
      else
      {
         new DayRouteDialog(table, dayroute, serviceManager);
      }
   }

   @Override
   protected void resourceSelected(DayRouteHeader dayroute, MouseEvent e)
   {
      Route route = serviceManager.getRouteService().getResource(dayroute.getRouteId());
      // The panel is moved to the header's date before the route's day is shown.
      panel.setDateAndUpdatePanel(dayroute.getDate(), true);
      panel.showDay(route);
   }

   @Override
   protected JMenu getPopupMenu(DayRouteHeader al)
   {
      JMenu popupMenu = super.getPopupMenu(al);

      ActionUtil.popupAdd(popupMenu, "showDayRouteHeaderHistoryAction", al, GuiConstants.showHistory());

      JMenuItem phoneListMenu = new JMenuItem("Eksportér telefonliste - " + GuiConstants.employee());

      phoneListMenu.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent arg0)
         {
            // A TreeMap keyed by name plus "@" plus id sorts the list by name and keeps one entry
            // per employee. Two employees who share a name still stay separate.
            Map<String, Employee> employees = new TreeMap<>();
            for (DayRouteHeader header : getSelectedResources())
            {
               Employee e = header.getAssignedEmployee();
               if (e != null)
               {
                  employees.put(EmployeeFactory.getName(e) + "@" +e.getId(), e);
               }
            }

            ResourceReport<Employee> r = serviceManager.getFactory(Employee.class).getReport("phonelist");
            ResourceTableToolbar.exportResources(new LinkedList<>(employees.values()), r, serviceManager);
         }
      });
      popupMenu.add(phoneListMenu);

      phoneListMenu = new JMenuItem("Eksportér telefonliste - " + GuiConstants.customer());
      phoneListMenu.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent arg0)
         {
            Map<String, Customer> customers = new TreeMap<>();
            for (DayRouteHeader header : getSelectedResources())
            {
               // For each selected header, the non-deleted visits on that route and date
               // (tentatives excluded) are mapped to customers. Visits whose customer is not found
               // are dropped, and the same name-plus-id key removes duplicates.
               serviceManager.getRouteCalendar()
                     .getResourcesBySource(Route.class, header.getRouteId(), header.getDate(), header.getDate(), TentativeFilter.exclude)
                     .stream()
                     .filter(v -> !v.isDeleted())
                     .map(v -> serviceManager.getCustomerService().getResource(v.getCustomerId()))
                     .filter(Objects::nonNull)
                     .forEach(c -> customers.put(c.getFullName()+ "@" +c.getId(), c));               
            }
            
            String reportId = "phonelist";
            ResourceReport<Customer> r = serviceManager.getFactory(Customer.class).getReport(reportId);
            // When the customer factory has no "phonelist" report, one is created with that id as
            // both id and name and registered with the factory.
            if (r==null)
            {
               r = new ResourceReport<>(reportId, reportId, true);
               serviceManager.getFactory(Customer.class).addReport(r);
            } 
            else
            {
               ResourceTableToolbar.exportResources(new LinkedList<>(customers.values()), r, serviceManager);
            }
         }
      });
      popupMenu.add(phoneListMenu);

      return popupMenu;
   }
}
