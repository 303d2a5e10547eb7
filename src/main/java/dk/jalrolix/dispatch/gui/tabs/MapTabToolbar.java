/*
 * Builds the toolbar above a layered map and wires its controls to the map layers it finds. The
 * constructor picks out the employee, day-route and position layers. With an employee layer, it
 * shows an alarm button and a route-group selector and opens a visit dialog on a double-clicked
 * employee; otherwise it shows a route selector and an employee selector that follows the route.
 * The date selector pushes its date to the route and position layers, and the map-source list and
 * greyscale box change the shared settings and reload the tiles. The customer chosen in the alarm
 * dialog is kept in a field that the double-click handler reads.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceSelectionListener;
import dk.jalrolix.dispatch.gui.combobox.RouteComboBox;
import dk.jalrolix.dispatch.gui.dialogs.AlarmDialog;
import dk.jalrolix.dispatch.gui.dialogs.VisitDialogFactoryInterface;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionComboBox;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.map.JMapper;
import dk.jalrolix.dispatch.map.LayeredMapper;
import dk.jalrolix.dispatch.map.MapperLayer;
import dk.jalrolix.dispatch.map.layers.DayRouteMapLayer;
import dk.jalrolix.dispatch.map.layers.EmployeeMapLayer;
import dk.jalrolix.dispatch.map.layers.PositionMeasurementMapLayer;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MapTabToolbar extends JPanel {
    private ServiceManager serviceManager;
    private AttributeDate dateSelector;
    private RouteSelectionComboBox groupComboBox;
    private RouteComboBox routeComboBox;
    private EmployeeComboBox employeeComboBox;
    private DayRouteMapLayer routeLayer;
    private JButton alarmButton;
    private EmployeeMapLayer employeeLayer;
    private PositionMeasurementMapLayer positionLayer;
    private Customer alarmCustomer;

    public MapTabToolbar(LayeredMapper mapper, ServiceManager serviceManager, JMapper.Settings settings) {

        // The layers found here decide which controls are built. If the mapper holds several
        // layers of one type, the last one wins, and an absent type leaves its field null.
        for (MapperLayer l : mapper.getLayers()) {
            if (l instanceof EmployeeMapLayer) {
                employeeLayer = (EmployeeMapLayer) l;
            }
            if (l instanceof DayRouteMapLayer) {
                routeLayer = (DayRouteMapLayer) l;
            }
            if (l instanceof PositionMeasurementMapLayer) {
                positionLayer = (PositionMeasurementMapLayer) l;
            }
        }

        this.serviceManager = serviceManager;
        setLayout(new FlowLayout(FlowLayout.LEFT));
        dateSelector = new AttributeDate();
        // The date is set before dateListener is attached, so this first value does not reach it.
        dateSelector.setDate(LocalDate.now());
        dateSelector.setPreferredSize(new Dimension(180, 30));
        // dateListener and the other handler fields are instance initializers. They run before
        // this constructor body, so they are already set here even though they are declared below.
        dateSelector.addPropertyChangeListener(dateListener);

        if (employeeLayer != null) {
            groupComboBox = new RouteSelectionComboBox(serviceManager, groupSelectedAction);
            groupComboBox.setSelectedItem(null);

            alarmButton = new JButton("Alarm");
            alarmButton.addActionListener(alarmAction);
            add(alarmButton);


            add(new JLabel(GuiConstants.routesTab() + ": "));
            add(groupComboBox);
            add(new JLabel(GuiConstants.date() + ": "));
            add(dateSelector);
        } else {

            // The route and employee selectors exist only in this branch. So
            // addRouteSelectionListener and addEmployeeSelectionListener may only be called on a
            // toolbar whose mapper has no employee layer.
            routeComboBox = new RouteComboBox(serviceManager, true);
            routeComboBox.allowNullSelection();
            employeeComboBox = new EmployeeComboBox(serviceManager, true);

            add(new JLabel(GuiConstants.routesTab() + ": "));
            add(routeComboBox);
            add(new JLabel(GuiConstants.date() + ": "));
            add(dateSelector);
            add(employeeComboBox);

            //Update employee selection if the route is changed.
            routeComboBox.addSelectionListener(route -> {
                // Looks up the day route for the chosen route on the toolbar's current date and
                // selects its assigned employee. Clearing the route leaves the employee selection
                // as it is.
                if (route != null) {

                    DayRouteHeader emp = serviceManager.getDayRouteService().getDayRouteHeader(route.getId(), getDate());
                    String assigned = emp.getAssignedEmployeeId();
                    employeeComboBox.setSelectedResource(assigned);
                }
            });
        }

        // Double-click handling needs the employee layer, since assignEmployeeAction finds
        // employees and their routes through it.
        if (employeeLayer != null) {
            mapper.addMouseListener(assignEmployeeAction);
        }

        JComboBox<JMapper.Settings.MapSource> mapSource = new JComboBox<>(JMapper.Settings.MapSource.values());
        mapSource.setSelectedItem(settings.mapSource);
        mapSource.addItemListener(event -> {
            // A change of item also fires an event for the item being deselected; acting only on
            // SELECTED reloads the tiles once per change.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                JMapper.Settings.MapSource item = (JMapper.Settings.MapSource) event.getItem();
                settings.mapSource = item;
                mapper.loadTiles();
                mapper.scroll(0, 0);
            }
        });
        add(mapSource);

        JCheckBox greyscale = new JCheckBox("Greyscale");
        // The box starts unticked whatever settings.useGreyscale holds. Each click copies the tick
        // state into the settings and reloads the tiles.
        greyscale.setSelected(false);
        greyscale.addActionListener(e -> {
            settings.useGreyscale = greyscale.isSelected();
            mapper.loadTiles();
            mapper.scroll(0, 0);
        });
        add(greyscale);
    }

    /**
     * Reacts to every property change on the date selector, not only date changes, and ignores a
     * null date. The position layer's focus time is set only when a route layer exists as well.
     */
    PropertyChangeListener dateListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent arg0) {
            LocalDate d = dateSelector.getLocalDate();
            if (d != null && routeLayer != null) {
                routeLayer.setDate(d);

                if (positionLayer != null) {
                    positionLayer.setFocusTime(TimeUtility.asDate(d));
                }
            }
            //Update employee selection when the date is changed.
            if (d != null && routeComboBox != null) {
                Route r = routeComboBox.getSelectedResource();
                if (r != null) {
                    routeComboBox.setSelectedResource(r.getId());
                }
            }
        }
    };
    /**
     * Passes the chosen group to both the route layer and the employee layer. A null selection
     * changes neither, and a missing layer is skipped.
     */
    ActionListener groupSelectedAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            RouteSelection g = groupComboBox.getSelectedGroup();
            if (g != null) {
                if (routeLayer != null) {
                    routeLayer.setRouteGroup(g);
                }
                if (employeeLayer != null) {
                    employeeLayer.setRouteGroup(g);
                }
            }
        }
    };

    /**
     * Stores the customer chosen in the alarm dialog in alarmCustomer, where the double-click
     * handler uses it as the visit's customer. With no customer chosen, the employee layer hides
     * its customer. employeeLayer is non-null here because the alarm button is built only when
     * that layer exists.
     */
    private ActionListener alarmAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent arg0) {
            AlarmDialog ad = new AlarmDialog(MapTabToolbar.this, "Alarm", "Find medarbejder", "Cancel", serviceManager);
            alarmCustomer = ad.getSelectedCustomer();

            if (alarmCustomer != null) {
                employeeLayer.showCustomerAndCandidates(alarmCustomer, 3);
            } else {
                employeeLayer.hideCustomer();
            }
        }
    };

    private MouseListener assignEmployeeAction = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only double clicks count, and a click that hits no employee does nothing.
            if (e.getClickCount() == 2) {
                String id = employeeLayer.getEmployeeAt(e.getX(), e.getY());
                if (id != null) {


                    //Find the route that is assigned to this employee and add to it.
                    //Optimally we should allow the operator to choose a route.
                    String routeId = employeeLayer.getRouteAssignedToEmployee(id);


                    // The visit time uses today's date and the current clock time, not the date
                    // chosen in the selector.
                    Date d = new Date();
                    //This should be rounded to the nearest 15 minuttes
                    WhenDate when = new WhenDate(LocalDate.now(), WhenDate.minutesOnThisDay(d), 15);

                    // The visit dialog implementation comes from ConfigurationManager. It receives
                    // the route assigned to the clicked employee and the customer last chosen in
                    // the alarm dialog; with none chosen, the customer is picked in the dialog.
                    ConfigurationManager.getElement(VisitDialogFactoryInterface.class).showVisitDialog(
                            MapTabToolbar.this, serviceManager, when,
                            routeId, alarmCustomer != null ? alarmCustomer.getId() : null,
                            ServiceVisit.Origin.Calendar);
                }
            }
        }
    };

    /**
     * Read by the route selection listener to look up the day route for the selected date.
     */
    public LocalDate getDate() {
        return dateSelector.getLocalDate();
    }

    public void addRouteSelectionListener(ResourceSelectionListener<Route> resourceSelectionListener) {
        routeComboBox.addSelectionListener(resourceSelectionListener);
    }

    public void addEmployeeSelectionListener(ResourceSelectionListener<Employee> resourceSelectionListener) {
        employeeComboBox.addSelectionListener(resourceSelectionListener);
    }

    /**
     * External date listeners are added to the same selector as dateListener and receive the same
     * events.
     */
    public void addDateSelectionListener(PropertyChangeListener dateListener) {
        dateSelector.addPropertyChangeListener(dateListener);
    }

    public void setSelectedDates(Map<LocalDate, String> selectedDates) {
        dateSelector.setSelectedDates(selectedDates);
    }
}
