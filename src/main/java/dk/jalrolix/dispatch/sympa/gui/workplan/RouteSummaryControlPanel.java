/*
 * Builds the control bar above a route summary. It has a customer combo, a trip combo, a sort
 * combo, a filter field with a hide checkbox, and from/to date choosers. Customer and trip choices
 * are sent as focus changes to the ServiceManager. Its context listener then rebuilds or selects
 * the combos, with the trip listener detached so that the rebuild does not fire focus again. Trip
 * and sort changes reapply sort parameters on the RouteSummary, and filter input goes straight to
 * it. The date choosers write the span to the DateSpanController and are set back from it.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import com.toedter.calendar.JDateChooser;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceSelectionListener;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RouteSummaryControlPanel extends JPanel {


    private CustomerComboBox customerCombo;
    private JComboBox<String> tripComboBox;
    private RouteSummary workplan;
    private TripUtil util;
    private ServiceManager serviceManager;
    private DateSpanController dateSpanController;
    private JTextField filterText;
    private JCheckBox filterHide;
    private JDateChooser dateSelectorFrom;
    private JDateChooser dateSelectorTo;

    /**
     * Runs on every trip combo action. It focuses the first agreement of the selected trip, or
     * focuses nothing when no trip or agreement is found. It then reapplies sorting, because
     * competence sorting depends on the selected agreements.
     */
    private ActionListener listener=new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            //update service agreement if singular....
            List<ServiceAgreement> sas;
            sas=getSelectedServiceAgreements();
            if (sas!=null && !sas.isEmpty()) {
                serviceManager.focusOn(sas.get(0));
            } else {
                serviceManager.focusOn((AbstractResource)null);
            }
            updateWorkPlan();
        }
    };

    private JComboBox<String> sortComboBox;
    private final String SORT_OFF = "Ingen sortering";
    private final String SORT_BY_COMPENTENCIES= "Sorter på kompetencer";
    private final String SORT_BY_AVAILABILITY= "Sorter på rådighed";


    public RouteSummaryControlPanel(ServiceManager serviceManager, RouteSummary workPlan, DateSpanController dateSpanController) {
        super(new BorderLayout());
        this.serviceManager = serviceManager;
        // Used only to turn a selected trip name and customer id into service agreements.
        util=new TripUtil(serviceManager.getServiceAgreementService());
        this.workplan=workPlan;
        this.dateSpanController=dateSpanController;

        // Must run before the east panel is built, because it creates the two date choosers added
        // there.
        setupDateSelectors();

        customerCombo=new CustomerComboBox(serviceManager, true);
        customerCombo.setTextCutOff(40);
        customerCombo.addSelectionListener(new ResourceSelectionListener<Customer>() {
            @Override
            public void resourceSelected(Customer resource) {
                // Clearing the trip fires the trip listener, which focuses on no agreement.
                // Focusing the customer afterwards makes the customer the final focus.
                tripComboBox.setSelectedItem(null);
                serviceManager.focusOn(resource);
            }
        });

        // Filled only by setCustomerFocus. Its listener is detached while it is filled or selected
        // programmatically.
        tripComboBox=new JComboBox<>();
        tripComboBox.addActionListener(listener);
        sortComboBox = new JComboBox<String>(new Vector<String>(Arrays.asList(SORT_OFF, SORT_BY_COMPENTENCIES, SORT_BY_AVAILABILITY)));
        // Any sort choice change reapplies sort parameters. The trip selection is read again each
        // time.
        sortComboBox.addActionListener( (e)-> {updateWorkPlan();});


        //Add components
        JPanel west = new JPanel();
        west.add(new JLabel("Projekt: "));
        west.add(customerCombo);
        west.add(new JLabel("Tur: "));
        west.add(tripComboBox);
        west.add(sortComboBox);
        west.add(new JLabel(" Filtrér: "));
        west.add(getFilter());
        west.add(getFilterHide());

        JPanel east  = new JPanel();

        east.add(new JLabel(" fra: "));
        east.add(dateSelectorFrom);
        east.add(new JLabel(" til: "));
        east.add(dateSelectorTo);

        add(east, BorderLayout.EAST);
        add(west, BorderLayout.WEST);



        // Keeps the combos in step with focus changes from anywhere, including those this panel
        // starts. Resources that are neither agreements nor customers, and null, leave the combos
        // unchanged.
        serviceManager.addContextListener(new ContextListener() {
            @Override
            public void focusOn(AbstractResource r, LocalDate date) {
                if (r instanceof ServiceAgreement) {
                    setServiceAgreementFocus((ServiceAgreement)r);
                }
                if (r instanceof Customer) {
                    setCustomerFocus((Customer)r);
                }

            }

        });




    }

    /**
     * Returns an empty list when no trip is selected. Otherwise it asks TripUtil for the
     * agreements under that trip and the selected customer's id.
     */
    protected List<ServiceAgreement> getSelectedServiceAgreements() {
        List<ServiceAgreement> sas=new LinkedList<>();
        if (tripComboBox.getSelectedItem()!=null) {
            String trip = (String) tripComboBox.getSelectedItem();
            if (trip != null) {
                sas = util.getServiceAgreementByTrip(trip, customerCombo.getSelectedResource().getId());
            }
        }
        return sas;
    }

    /**
     * Both choosers start at today. The shared listener reacts only to the "date" property and
     * sends both dates, converted to LocalDate, with this panel as the source.
     */
    private void setupDateSelectors() {
        dateSelectorFrom = new JDateChooser(new Date(), GuiConstants.dateMonthLongYearFormat());
        dateSelectorTo = new JDateChooser(new Date(),GuiConstants.dateMonthLongYearFormat());

        dateSelectorFrom.setPreferredSize(new Dimension(150,30));
        dateSelectorTo.setPreferredSize(new Dimension(150,30));

        PropertyChangeListener pcl = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Check for the correct trigger
                if (event.getPropertyName().equals("date")) {
                    Date from = dateSelectorFrom.getDate();
                    Date to = dateSelectorTo.getDate();

                    LocalDate f = TimeUtility.asLocalDate(from);
                    LocalDate t = TimeUtility.asLocalDate(to);
                    dateSpanController.setDateSpan(f,t,RouteSummaryControlPanel.this);
                }
            }
        };
        dateSelectorFrom.addPropertyChangeListener(pcl);
        dateSelectorTo.addPropertyChangeListener(pcl);
        // Detaching the listener while both dates are written keeps setDate from echoing back.
        // Without it, setting "from" would push a span of the new start and the old end to the
        // controller before "to" is updated.
        dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
            @Override
            public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
                dateSelectorFrom.removePropertyChangeListener(pcl);
                dateSelectorTo.removePropertyChangeListener(pcl);
                dateSelectorFrom.setDate(TimeUtility.asDate(from));
                dateSelectorTo.setDate(TimeUtility.asDate(to));
                dateSelectorFrom.addPropertyChangeListener(pcl);
                dateSelectorTo.addPropertyChangeListener(pcl);
            }
        });

    }


    /**
     * The combo is changed only when the id differs, so refocusing the current customer does not
     * select it again.
     */
    private void setCustomerFocus(Customer c) {
        Customer current = customerCombo.getSelectedResource();
        if (c!=null && (current==null || !c.getId().equals(current.getId()))) {
            customerCombo.setSelectedResource(c.getId());
        }
        // Removing and adding items fires action events. The listener is detached so that a
        // rebuild does not change focus or re-sort.
        tripComboBox.removeActionListener(listener);
        tripComboBox.removeAllItems();
        // A leading null entry stands for "no trip". A null customer leaves only this entry.
        tripComboBox.addItem(null);
        if (c!=null) {
            // A TreeSet removes the duplicates that arise when several agreements share a trip,
            // and it lists trips in sorted order.
            Set<String> trips=new TreeSet<>();
            for (ServiceAgreement sa : serviceManager.getServiceAgreementService().getResourcesBySource(Customer.class, c.getId())) {
                if (sa.isActive() && !sa.getVersion().isDeleted()) {
                    String trip = TripUtil.getTrip(sa);
                    if (trip!=null) {
                        trips.add(trip);
                    }
                }
            }
            for (String trip : trips) {
                tripComboBox.addItem(trip);
            }
        }
        tripComboBox.addActionListener(listener);

    }

    /**
     * Rebuilds the trips for the agreement's customer, then selects its trip without firing the
     * listener. Otherwise the listener would refocus on the first agreement of that trip, which
     * may differ from this one.
     */
    private void setServiceAgreementFocus(ServiceAgreement sa) {
        if (sa!=null) {
            setCustomerFocus(sa.getCustomer());
            String trip=TripUtil.getTrip(sa);
            tripComboBox.removeActionListener(listener);
            tripComboBox.setSelectedItem(trip);
            tripComboBox.addActionListener(listener);
        } else {
            setCustomerFocus(null);
        }
    }
    /**
     * Update the layout of the workplan. Fx sort by competences. 
     */
    private void updateWorkPlan() {
        // Compares by reference against the same constant strings the combo was built from.
        // Competence sorting uses the selected agreements, availability sorting passes true with
        // no agreements, and "off" passes neither.
        if(sortComboBox.getSelectedItem() == SORT_BY_COMPENTENCIES ) {
            List<ServiceAgreement> sas =getSelectedServiceAgreements();
            workplan.setSortParameters(sas, false);
        }
        else if(sortComboBox.getSelectedItem() == SORT_BY_AVAILABILITY) {
            workplan.setSortParameters(Collections.EMPTY_LIST, true);
        }
        else {
            workplan.setSortParameters(Collections.EMPTY_LIST, false);
        }
        
    }

    /**
     * Creates a new field and stores it in filterText on each call. The constructor calls it once.
     * The width is fixed at 250 and the default height is kept.
     */
    protected JTextField getFilter() {
        filterText = new JTextField("");
        // set size so that text is shown completely if possible
        filterText.setPreferredSize(new Dimension(250, (int) filterText.getPreferredSize().getHeight()));
        filterText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Sends the whole current text after every key release, so the filter follows each
                // keystroke.
                workplan.setFilterText(filterText.getText());
            }
        });
        return filterText;
    }

    protected JCheckBox getFilterHide() {
        filterHide = new JCheckBox(GuiConstants.onlyShowFilteredTrips());
        // Sends the checkbox state to the workplan each time it is toggled.
        filterHide.addActionListener(e -> workplan.setFilterHide(filterHide.isSelected()));
        return filterHide;
    }
}
