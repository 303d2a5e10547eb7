/*
 * Builds a tab that shows one employee's position measurements together with a route's day plan on
 * a layered map. A toolbar drives everything. Its route selection feeds the day-route layer and
 * the plan panel, its employee selection sets the sensor read by the measurement layer, and its
 * date feeds both the panel and the day-route layer. Timespan changes in the plan panel are passed
 * on to the measurement layer as its time and focus intervals.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.combobox.ResourceSelectionListener;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionControllerDummy;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.map.JMapper;
import dk.jalrolix.dispatch.map.LayeredMapper;
import dk.jalrolix.dispatch.map.layers.DayRouteMapLayer;
import dk.jalrolix.dispatch.map.layers.PositionMeasurementMapLayer;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class PositionMapTab extends JPanel {

    PositionMeasurementMapLayer pml;

    RoutePlanPanel routePlanPanel;

    MapTabToolbar toolbar;

    DayRouteMapLayer dl;

    /**
     * A blank or missing "devices" property falls back to the employee id, so every employee
     * yields some device id.
     */
    public static String getDeviceId(Employee employee) {
        String id = employee.getProperty("devices");
        if ( id == null || id.trim().isEmpty() ) {
            id = employee.getId();
        }
        return id;
    }

    /**
     * Example: device "E7" and type "gps" give "E7#gps". A null type becomes the text "null"
     * through string concatenation.
     */
    public static String getSensorId(String deviceId, String sensorType) {
        return deviceId + "#" + sensorType;
    }

    public PositionMapTab(ServiceManager serviceManager) {
        super(new BorderLayout());

        JMapper.Settings settings = new JMapper.Settings(serviceManager.getPropertyService());

        final LayeredMapper map = new LayeredMapper(settings);

        pml = new PositionMeasurementMapLayer(map, serviceManager.getMeasurementService(), serviceManager.getPropertyService());

        dl = new DayRouteMapLayer(map, serviceManager);

        // The day-route layer is added to the map before the measurement layer.
        map.addLayer(dl);
        map.addLayer(pml);

        routePlanPanel = new RoutePlanPanel(
            serviceManager, //serviceManager
            null, // Dimension dim, 
            new VisitActionControllerDummy(), // VisitActionController controller, 
            VisitDisplayMode.TimeOfDay, // VisitDisplayMode displayMode, 
            WorkMode.Calendar, // WorkMode workMode,
            "positionMap"                     // String prefix
        );

        toolbar = new MapTabToolbar(map, serviceManager, settings);

        map.setPreferredSize(new Dimension(600, 600));
        // In BorderLayout's east slot only the preferred width of 200 counts, and the height
        // stretches to fill the center panel.
        routePlanPanel.setPreferredSize(new Dimension(200, 1));

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(map, BorderLayout.CENTER);
        centerPanel.add(routePlanPanel, BorderLayout.EAST);

        this.add(toolbar, BorderLayout.NORTH);
        this.add(centerPanel, BorderLayout.CENTER);

        toolbar.addRouteSelectionListener(new ResourceSelectionListener<Route>() {
            @Override
            public void resourceSelected(Route route) {
                // The plan panel is brought to the toolbar's date before a route is shown. A null
                // route clears both the layer and the panel.
                routePlanPanel.setDateAndUpdatePanel(toolbar.getDate(), true);

                if ( route != null ) {
                    dl.setRouteGroup(new RouteSelection(route, serviceManager.getResourceService(Route.class)));
                    routePlanPanel.showDay(route);
                } else {
                    dl.setRoutes(null);
                    routePlanPanel.showNone();
                }
            }
        });

        // Read from the gui_config property set with no default. It is used only for employees
        // without their own sensor type.
        PropertySetValueMonitor<String> positionMapLocationTypeId = PropertySetValueMonitor.getStringValueMonitor(serviceManager.getPropertyService(), "gui_config", "positionMapLocationTypeId", null);

        toolbar.addEmployeeSelectionListener(new ResourceSelectionListener<Employee>() {
            @Override
            public void resourceSelected(Employee employee) {
                if ( employee != null ) {
                    String mapType;
                    // An employee's own positionSensorType wins over the configured type. Clearing
                    // the employee clears the measurement layer's sensor.
                    if ( employee.getProperty("positionSensorType") != null ) {
                        mapType = employee.getProperty("positionSensorType");
                    } else {
                        mapType = positionMapLocationTypeId.getValue();
                    }
                    pml.setSensorId(getSensorId(getDeviceId(employee), mapType));
                } else {
                    pml.setSensorId(null);
                }
            }
        });

        toolbar.addDateSelectionListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                routePlanPanel.setDateAndUpdatePanel(toolbar.getDate(), true);
                dl.setDate(toolbar.getDate());
            }
        });

        EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<>() {
            @Override
            public void handle(Object source, ValueEventArgs<WhenDate> e) {
                // The measurement layer gets the new timespan, then the panel's focus interval,
                // read at the time of the event.
                pml.setTimeInterval(e.getValue());
                When focusTime = routePlanPanel.getFocusInterval();
                pml.setFocusInterval(focusTime);
            }
        };
        routePlanPanel.timespanChanged().addHandler(timespanHandler);
    }
}
