/*
 * Builds a tab that joins a layered map of position measurements and KML polygons, a route plan
 * panel and a tabbed set of measurement panels, all driven by a shared toolbar. Selecting an
 * employee works out sensor ids from the employee's device and sensor type, pushes them into the
 * measurement layer and every panel, loads the employee's KML geofence, and gives the toolbar the
 * dates that have measurements. Selecting a route or a date refreshes the route plan. The route
 * plan's timespan events then pass the time and focus intervals on to every panel and to the
 * measurement layer. Customer updates add that customer's KML polygons to the same polygon layer.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.combobox.ResourceSelectionListener;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionControllerDummy;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.proximity.AbstractMeasurementPanel;
import dk.jalrolix.dispatch.gui.proximity.ActualVisitTimePredectionPanel;
import dk.jalrolix.dispatch.gui.proximity.GardeningActivityPanel;
import dk.jalrolix.dispatch.gui.proximity.MeasurementTagPanel;
import dk.jalrolix.dispatch.gui.proximity.ProximityTracePanel;
import dk.jalrolix.dispatch.gui.proximity.TransportationModePanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.map.JMapper;
import dk.jalrolix.dispatch.map.LayeredMapper;
import dk.jalrolix.dispatch.map.layers.PolygonMapLayer;
import dk.jalrolix.dispatch.map.layers.PositionMeasurementMapLayer;
import dk.jalrolix.dispatch.map.layers.RTKModePanel;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.activity.GardeningActivityPredictionProvider;
import dk.jalrolix.sensing.locationanalysis.ActualVisittimePredictionProvider;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.webservice.UrlTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class PositionTagMapTab extends JPanel {

	// Map layer for position measurements; the employee handler sets its sensor id and the
	// timespan handler sets its time and focus intervals.
	PositionMeasurementMapLayer pml;
	
	RoutePlanPanel routePlanPanel;
	MapTabToolbar toolbar;
	// Holds every panel added through addTagTab, in tab order; the employee and timespan handlers
	// walk this list, so a panel put into tabbedPane any other way gets no sensor id or intervals.
	List<AbstractMeasurementPanel<?>> panels= new LinkedList<AbstractMeasurementPanel<?>>();
	AbstractMeasurementPanel<?> transportationModePanel;
	// Polygon layer shared by the employee geofence and customer KML maps; it is cleared only when
	// an employee with a non-null map type is selected.
	PolygonMapLayer pl;
	JTabbedPane tabbedPane;
	
	// Adds the panel to both panels and tabbedPane, then replaces the tab's title with a JLabel at
	// index getTabCount()-1, which is the tab just added.
	private void addTagTab(String name, AbstractMeasurementPanel<?> panel) {
		panels.add(panel);
		tabbedPane.add(panel);
		JLabel l = new JLabel(name);
		tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, l);
		// The tab label has its own mouse listener and takes the clicks, so a single click selects
		// the tab here and a double click runs doPrediction; other panels get a label with no
		// listener.
		if( panel instanceof MeasurementTagPanel ) {
			l.addMouseListener(new MouseAdapter()  {

				@Override
				public void mouseClicked(MouseEvent e) {
					if( e.getClickCount() == 2) {
						((MeasurementTagPanel) panel).doPrediction();
					}
					else {
						tabbedPane.setSelectedComponent(panel);
					}
				}
				
			});
		}
	}
	
	// Builds the layout first, then registers the toolbar, route plan and customer listeners,
	// which use the fields assigned above.
	public PositionTagMapTab(ServiceManager serviceManager) {
		super(new BorderLayout());
		
		// The same settings object is given to the map and the toolbar.
		JMapper.Settings mapSettings = new JMapper.Settings(serviceManager.getPropertyService());
		LayeredMapper map = new LayeredMapper(mapSettings);
		pml = new PositionMeasurementMapLayer(map, serviceManager.getMeasurementService(), serviceManager.getPropertyService());
		map.addLayer(pml);
		pl = new PolygonMapLayer(map);
		map.addLayer(pl);
		
		routePlanPanel = new RoutePlanPanel(serviceManager, null, new VisitActionControllerDummy(), VisitDisplayMode.TimeOfDay, WorkMode.Calendar, "positionTagMap");
		toolbar = new MapTabToolbar(map, serviceManager, mapSettings);
		tabbedPane = new JTabbedPane();
		// Tab order and the order of panels both follow these calls.
		addTagTab("Transportation", new TransportationModePanel(serviceManager));
		addTagTab("Gardening", new GardeningActivityPanel(serviceManager, new GardeningActivityPredictionProvider()));
		addTagTab("RTK", new RTKModePanel(serviceManager));
		addTagTab("Proximity", new ProximityTracePanel(serviceManager));
		addTagTab("Besøgstid", new ActualVisitTimePredectionPanel(serviceManager, new ActualVisittimePredictionProvider()));
		
		map.setPreferredSize(new Dimension(600, 600));
		// In BorderLayout.EAST only the preferred width of 200 counts; the height is stretched to
		// fill, so the 1 has no effect.
		routePlanPanel.setPreferredSize(new Dimension(200,1));
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(map, BorderLayout.CENTER);
		leftPanel.add(routePlanPanel, BorderLayout.EAST);
		JComponent rightPanel = new JScrollPane(tabbedPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		JSplitPane centerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		// Puts the split 800 pixels from the left, which leaves room for the 600-wide map plus the
		// 200-wide route plan.
		centerPanel.setDividerLocation(800);
		
		add(toolbar, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		
		//Update route plan for the selected route
		toolbar.addRouteSelectionListener(new ResourceSelectionListener<Route>() {
			@Override
			public void resourceSelected(Route route) {
				//Determine which visits are visible
				routePlanPanel.setDateAndUpdatePanel(toolbar.getDate(), true);
				
				// The date is applied before the route is chosen; a null route clears the plan
				// with showNone.
				if( route != null) {
					routePlanPanel.showDay(route);
				}
				else {
					routePlanPanel.showNone();
				}
			}
		});
		//Set monitors
		PropertySetValueMonitor<String> tagMapProximityTypeId = PropertySetValueMonitor.getStringValueMonitor(serviceManager.getPropertyService(),
				"gui_config", "tagMapProximityTypeId", "position");
		// Both monitors read the "gui_config" property set and fall back to "position" as their
		// default.
		PropertySetValueMonitor<String> positionMapLocationTypeId = PropertySetValueMonitor.getStringValueMonitor(serviceManager.getPropertyService(),
				"gui_config", "positionMapLocationTypeId", "position");
		
		//Update sensors and dates for the selected employee
		toolbar.addEmployeeSelectionListener(new ResourceSelectionListener<Employee>() {
			@Override
			public void resourceSelected(Employee employee) {
				// A null employee returns at once, leaving the previous sensor ids, polygons and
				// dates as they were.
				if( employee == null) {
					return;
				}
				
				String tagType;
				// The employee's "positionSensorType" property, when set, is used for both the tag
				// type and the map type; otherwise each falls back to its own monitor, so with no
				// property and default settings both are "position".
				if(employee.getProperty("positionSensorType") != null) {
					tagType = employee.getProperty("positionSensorType");
				} else {
					tagType = tagMapProximityTypeId.getValue();
				}
				String mapType;
				if(employee.getProperty("positionSensorType") != null) {
					mapType = employee.getProperty("positionSensorType");
				} else {
					mapType = positionMapLocationTypeId.getValue();
				}
				
				if(mapType != null
						&& employee != null) {
					
					// One device id per employee, combined with each type into a sensor id; pid
					// and tid are equal whenever mapType equals tagType.
					String id = PositionMapTab.getDeviceId(employee);
					
					String pid = PositionMapTab.getSensorId(id, mapType);
					String tid = PositionMapTab.getSensorId(id, tagType);
					
					//Update sensor ids
					pml.setSensorId(pid);					
					// Every panel gets the employee together with the tag sensor id, while the map
					// layer uses the map sensor id.
					panels.forEach(p -> p.setSensorId(employee, tid));
					
					//Set geofence
					pl.clearPolygons();
					// If the "kmlmap" property is absent or the stream fails, the layer stays
					// empty after the clear above; an IOException is only printed.
					try {
						String s = employee.getProperty("kmlmap");
						if( s!= null) {
							URL map = UrlTools.toURL(s);
							pl.addKmlPolygons(map.openStream());
						}
					} catch (IOException e) {						
						e.printStackTrace();
					}
					
					
					//Get dates with measurements
					Map<LocalDate,String> measurementCount
					= serviceManager.getMeasurementService()
					.getMeasurementCountByDate(pid)
					.entrySet()
					.stream()
					.collect(Collectors.toMap(e -> e.getKey(), e-> Long.toString(e.getValue())));					
				
					// Per-date measurement counts for the map sensor are turned into strings for
					// the toolbar, so a count of 42 on a date becomes "42".
					toolbar.setSelectedDates(measurementCount);
				} else {					
					// With no map type, the layer and the panels lose their sensors and the
					// toolbar gets an empty date map; the polygon layer is left as it is.
					pml.setSensorId(null);
					
					panels.forEach(p -> p.setSensorId(null, null));
				
					//Set no dates
					toolbar.setSelectedDates(new TreeMap<LocalDate, String>());
				}						
			}					
		});
		
		//Update route plan for the selected date
		toolbar.addDateSelectionListener(new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent event) {								
				// Applies the newly selected date to the route plan with the same call that route
				// selection uses.
				routePlanPanel.setDateAndUpdatePanel(toolbar.getDate(), true);
			}
		});
		
		
		// Reads the focus interval once per event and applies it, with the event's interval, to
		// each panel and then to the map layer.
		EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<ValueEventArgs<WhenDate>>() {

			@Override
			public void handle(Object source, ValueEventArgs<WhenDate> e) {
				When focusTime = routePlanPanel.getFocusInterval();
				panels.forEach(p -> {
					p.setTimeInterval(e.getValue());
					p.setFocusInterval(focusTime);	
					
					// getLocationOnScreen throws if a component is not showing, hence the check;
					// with the tabbed pane at y=100 and the panel at y=160, the panel gets -60.
					if(tabbedPane.isShowing() && p.isShowing()) {
						p.setTranslateY((int)(tabbedPane.getLocationOnScreen().getY()-p.getLocationOnScreen().getY()));
					}
				});
				pml.setTimeInterval(e.getValue());
				pml.setFocusInterval(focusTime);
			}
		};
		
		// Time intervals reach the panels and the map only through this route plan event.
		routePlanPanel.timespanChanged().addHandler(timespanHandler);
		
		// Customer polygons are added without clearing, so they remain until the next employee
		// selection clears the layer.
		serviceManager.getCustomerService().resourceUpdated().addRefreshHandler((source, event) -> {
			Customer p = event.getValue().getResource();
			String m = p.getProperty("kmlmap");
			if( m != null) {
				try {
					URL url = UrlTools.toURL(m);
					pl.addKmlPolygons (url.openStream());
				} catch (IOException e) {					
					e.printStackTrace();
				}					
			}
		});	
	}
}
