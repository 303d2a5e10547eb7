/*
 * Builds the editor dialog for one customer and saves or creates it through the customer service.
 * A static reference to the latest dialog lets each new one close the previous one, after asking
 * first when that one is visible with unsaved changes. The constructor fills attribute inputs and
 * property handlers in setupGui. For an existing customer it then loads the first two addresses
 * and builds the service agreement tables; a new customer gets those tables only once createAction
 * has stored and reloaded it. When parent agreements are enabled, the parent chosen in the upper
 * table filters which agreements the lower table shows.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.PrintableJPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.attributes.AttributeHourSchedule;
import dk.jalrolix.dispatch.gui.attributes.AttributeInactivePeriods;
import dk.jalrolix.dispatch.gui.attributes.AttributeInactivePeriodsCustomer;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.combobox.DebtorComboBox;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.GeoLocationComboBox;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionControllerDummy;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ActiveResourceTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelByCustomer;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

public class CustomerDialog extends ResourceDialog<Customer> {

	/**
	 * Most recently opened dialog. It is set at the end of the constructor and closed when the
	 * next dialog is constructed.
	 */
	private static CustomerDialog currentDialog = null;
    /**
     * Id of the parent agreement whose children the child table shows; null shows all of them. It
     * is toggled by clicks in the parent table.
     */
    protected String currentServiceAgreementParentFocus = null;
	private AttributeTextField nameField;
	private List<AttributeGeoLocation> geoLocationFields = new LinkedList<>();
	private DebtorComboBox debtorCombo;
	/**
	 * The parent toolbar's click handler dereferences this field to re-run the child filter, so it
	 * has to be assigned before a parent row can be clicked.
	 */
	private ServiceAgreementToolbar childToolbar;

    /**
     * Every toolbar built for the agreement tables, kept so removeEventHandlers can dispose of
     * them.
     */
    protected List<ServiceAgreementToolbar> toolbars = new LinkedList<>();
	private RoutePlanPanel rp;

	
	public CustomerDialog(JComponent owner, ServiceManager serviceManager) {
		this(owner, serviceManager, null);
	}

	protected void setupGui() {
		// Customer tab
		nameField = new AttributeTextField(".+");
		debtorCombo = new DebtorComboBox(serviceManager, false);
		
		// Each of the four employee lists gets its own combo box and is stored under its own
		// property key within the factory's attribute set.
		AttributeMultipleResources<Employee> m1 =new AttributeMultipleResources<>(this, new EmployeeComboBox(serviceManager, false), factory.getAttributeSetId(), "avoidEmployees");
		setPropertyHandler("avoidEmployees", m1);
		AttributeMultipleResources<Employee> m2 =new AttributeMultipleResources<>(this, new EmployeeComboBox(serviceManager, false), factory.getAttributeSetId(), "contactEmployees");
		setPropertyHandler("contactEmployees", m2);
		AttributeMultipleResources<Employee> m3 =new AttributeMultipleResources<>(this, new EmployeeComboBox(serviceManager, false), factory.getAttributeSetId(), "coordinatorEmployees");
		setPropertyHandler("coordinatorEmployees", m3);
		AttributeMultipleResources<Employee> m4 =new AttributeMultipleResources<>(this, new EmployeeComboBox(serviceManager, false), factory.getAttributeSetId(), "negativeConsentEmployees");
		setPropertyHandler("negativeConsentEmployees", m4);

		AttributeDurationField parkingTimeField = new AttributeDurationField(60);
		parkingTimeField.setHorizontalAlignment(SwingConstants.LEFT);
		setPropertyHandler("parking", parkingTimeField);
		
		
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		addAttributeInputField("name", nameField);
		setPropertyHandler("invoice.std-deptor", debtorCombo);
		setPropertyHandler("preferredHours", new AttributeHourSchedule(false));
		setPropertyHandler("inactivePeriods", new AttributeInactivePeriodsCustomer(serviceManager, resource));		
		setPropertyHandler("geolocations", new AdressPeriods());
		
		
		addPropertyFields();

		// The two address fields are attribute inputs rather than property handlers; their
		// locations are read directly by getGeoLocations when saving.
		geoLocationFields.add(new AttributeGeoLocation(serviceManager));
		geoLocationFields.add(new AttributeGeoLocation(serviceManager));
		addAttributeInputField("address1", geoLocationFields.get(0));
		addAttributeInputField("address2", geoLocationFields.get(1));
		
		// The calendar tab is only added when a customer is loaded and a tabbed pane exists.
		// invokeLater queues building it to run later on the Swing event thread.
		if (resource != null && tabbedPane != null) {
			// Calendar tab
			SwingUtilities.invokeLater(() -> tabbedPane.addTab(GuiConstants.customer_calendar(), getCalendarView()));
		}
	}

	private Component getCalendarView() {
		PrintableJPanel p1 = new PrintableJPanel(new BorderLayout());

		ControlPanel controlPanel = new ControlPanel(serviceManager, WorkMode.Calendar, ControlPanel.Focus.Customer, p1);
		rp = new RoutePlanPanel(serviceManager, controlPanel, new VisitActionControllerDummy(),  VisitDisplayMode.TimeOfDay, WorkMode.Calendar, "customerDialog");
		
		// In time-of-day mode the requested span is applied unchanged. In the other branch a span
		// starting at 0 is set whose length is never below 30, so a computed 12 becomes 30.
		EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<ValueEventArgs<WhenDate>>() {

			@Override
			public void handle(Object source, ValueEventArgs<WhenDate> e) {
				When w = e.getValue();
				double h = 0;
				if (rp.getVisitDisplayMode() == VisitDisplayMode.TimeOfDay) {
					h = rp.getHeight();
					rp.setTimespan(w);
				}
				if (rp.getVisitDisplayMode() != VisitDisplayMode.TimeOfDay) {
					int d = (int) (w.getDuration() * (rp.getHeight() / h));
					rp.setTimespan(new When(0, Math.max(d, 30)));
				}
			}
		};

		rp.setDateAndUpdatePanel(LocalDate.now(), true);
		rp.timespanChanged().addHandler(timespanHandler);
		
		// Loading the customer into the plan runs on a separate thread, so building the tab does
		// not wait for it.
		new Thread(() -> rp.showCustomer(resource, false)).start();
		
		// Picking a date in the control panel reloads the plan for that day and repaints the
		// dialog.
		controlPanel.dateSelected().addHandler((source, args) -> {
			LocalDate d = args.getValue();
			rp.setDateAndUpdatePanel(d, true); 
			repaint();
		});
		controlPanel.enableResourceSelection(false);
		controlPanel.hideWorkModeSelection(true);
		
		p1.setBorder(null);
		p1.setBackground(Color.WHITE);
		p1.add(controlPanel, BorderLayout.NORTH);
		p1.add(rp, BorderLayout.CENTER);
		
		return p1;
	}

	protected String getServiceAgreementTableReportId() {
		return "customerdialog";
	}

	/**
	 * Called from the constructor for an existing customer and from createAction once a new
	 * customer is stored. Both tables are built for resourceId.
	 */
	protected void setupServiceAgreementTable() {
        middlePanel.setLayout(new BorderLayout());
        middlePanel.add(new JSeparator(), BorderLayout.NORTH);

		if (serviceManager.isServiceAgreementParentsEnabled()) {
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            Component parentPanel = getServiceAgreementParentTable();
			Component childPanel = getServiceAgreemenChildTable();

            split.setTopComponent(parentPanel);
            split.setBottomComponent(childPanel);
            // A resize weight of 0.5 gives each table half of any extra height when the split is
            // resized.
            split.setPreferredSize(new Dimension(200, 700));
            split.setResizeWeight(0.5);

            middlePanel.add(split, BorderLayout.CENTER);
        }
        else {
	        // Without parent support the child table is shown alone, and its filter still hides
	        // parent agreements.
	        Component childPanel = getServiceAgreemenChildTable();
			middlePanel.add(childPanel, BorderLayout.CENTER);
        }
	}

	private Component getServiceAgreementParentTable() {
		// Keeps only parent agreements. The child table uses the opposite test, so when both
		// tables are shown each agreement appears in exactly one of them.
		ResourceAcceptFilter<ServiceAgreement> grantsFilter = ServiceAgreementFamilyUtil::isParent;

        JPanel parentPanel = new JPanel(new BorderLayout());
        // The suffix keeps the two tables' report ids apart: with the default id this one is
        // customerdialogParent and the child's is customerdialogChild.
        ServiceAgreementTableModelByCustomer tableModel = new ServiceAgreementTableModelByCustomer(serviceManager, resourceId, getServiceAgreementTableReportId() + "Parent");
        tableModel.setFilters(Arrays.asList(grantsFilter));
        ResourceTable<ServiceAgreement> parentTable = new ResourceTable<>(tableModel);
        ServiceAgreementToolbar parentToolbar = new CustomerDialogServiceAgreementToolbar(parentTable, tableModel, serviceManager) {
            @Override
            protected void resourceSelected(ServiceAgreement parent, MouseEvent e) {
                // Clicking the focused parent again clears both the selection and the focus, which
                // shows all children. Clicking another parent moves the focus to it. Either way
                // the child filter is re-run.
                if (Objects.equals(parent.getId(), currentServiceAgreementParentFocus)) {
                    parentTable.clearSelection();
                    currentServiceAgreementParentFocus = null;
                }
                else {
                    currentServiceAgreementParentFocus = parent.getId();
                }
                childToolbar.updateFilter();
            }
        };
        toolbars.add(parentToolbar);
        parentPanel.setBorder(new TitledBorder(GuiConstants.serviceAgreementParents()));
        parentPanel.add(parentToolbar, BorderLayout.NORTH);
        parentPanel.add(new JScrollPane(parentTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        return parentPanel;
    }

	private Component getServiceAgreemenChildTable() {
		ResourceAcceptFilter<ServiceAgreement> childFilter = g -> !ServiceAgreementFamilyUtil.isParent(g);
        JPanel childPanel = new JPanel(new BorderLayout());
        ServiceAgreementTableModelByCustomer tableModel = new ServiceAgreementTableModelByCustomer(serviceManager, resourceId, getServiceAgreementTableReportId() + "Child");
        tableModel.setFilters(Arrays.asList(childFilter));
        ResourceTable<ServiceAgreement> childTable = new ResourceTable<>(tableModel);
		childToolbar = new CustomerDialogServiceAgreementToolbar(childTable, tableModel, serviceManager) {
			@Override
			protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
				ServiceAgreement child = model.getResource(entry.getIdentifier());
				// A child passes only when no parent is focused or it belongs to the focused
				// parent, and then only if the superclass filter also accepts it. With the focus
				// on P1, a child of another parent is hidden whatever the superclass says.
				boolean show = currentServiceAgreementParentFocus == null || ServiceAgreementFamilyUtil.isChildOf(child, currentServiceAgreementParentFocus);
				return (show && super.sortFilter(entry));
			}
        };
		toolbars.add(childToolbar);
        childPanel.setBorder(new TitledBorder(GuiConstants.serviceAgreements()));
        childPanel.add(childToolbar, BorderLayout.NORTH);
        childPanel.add(new JScrollPane(childTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        return childPanel;
    }

	@Override
	protected void removeEventHandlers() {
		super.removeEventHandlers();
		// Disposes every agreement toolbar and, if the calendar tab was built, clears the customer
		// from the plan.
		toolbars.forEach(ActiveResourceTableToolbar::dispose);
		if (rp != null) {
			rp.showCustomer(null, true);
		}
	}

	@Override
	protected List<String> getEditorTabs() {
		return Arrays.asList("editor", "editor2", "editor3");
	}

	private static String getTitle(Customer customer) {
		// A null customer gives just the customer label. Otherwise the label is followed by a
		// space and the full name in parentheses.
		return GuiConstants.customer() + Optional.ofNullable(customer).map(c -> " ("+c.getFullName()+")").orElse("");
	}
	
	public CustomerDialog(JComponent owner, ServiceManager serviceManager, Customer customer) {
		super(owner, Customer.class, getTitle(customer), serviceManager, customer);
		
		// Make sure only one customer dialog is open at a time
		if (currentDialog != null && currentDialog.isVisible() && currentDialog.hasInputChanged()) {
			currentDialog.setVisible(true);
			int r = JOptionPane.showOptionDialog(currentDialog, 
					"Der er ændringer i dialog, som ikke er gemt. Fortsæt med at åbne ny dialog?", "Advarsel",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, new String[] {"Fortsæt", "Fortryd"}, null);
			// The first option returns 0, which equals YES_OPTION. The second option, or closing
			// the prompt, returns from this constructor early: the new dialog is left without its
			// GUI and is never shown, while the previous one stays open.
			if (r != JOptionPane.YES_OPTION)
				return;
		}
		
		setupGui();
		// Only the first two stored locations fit in the fields, and a customer with no locations
		// leaves both fields empty.
		if (customer != null) {
			List<GeoLocation> locations = customer.getGeoLocations();
			IntStream.range(0, Math.min(locations.size(), geoLocationFields.size()))
				.forEach(i -> geoLocationFields.get(i).setGeoLocation(locations.get(i)));
			
			setupServiceAgreementTable();
		}
		setModalityType(ModalityType.MODELESS);
		// The previous dialog is closed whether or not the question above was asked.
		if (currentDialog != null)
			currentDialog.closeDialog();
		currentDialog = this;
		setVisible(true);
	}

	
	/**
	 * Empty fields drop out, so the order follows the fields. If only the second address is
	 * filled, it becomes the first and only entry.
	 */
	private List<GeoLocation> getGeoLocations() {
		return geoLocationFields.stream()
				.map(AttributeGeoLocation::getGeoLocation)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());		
	}
	
	private void createOrUpdateGeoLocations() {
		geoLocationFields.forEach(AttributeGeoLocation::createOrUpdateGeoLocation);		
	}
	
	@Override
	protected Map<String, String> getProperties() {
		Map<String, String> prop = super.getProperties();
		
		return prop;
	}

	@Override
	protected boolean saveAction() {
		// Runs first so that getGeoLocations reads the fields after their locations are created or
		// updated.
		createOrUpdateGeoLocations();
		
		Map<String, String> prop = getProperties();
		// The modifier is derived from the loaded customer's version. The rebuilt customer keeps
		// that customer's id and takes its name from the name field.
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		Customer c = CustomerFactory.createCustomer(resource.getId(), nameField.getText(), getGeoLocations(), prop);
		serviceManager.getCustomerService().setResource(c, versionModifier);
		
		return true;
	}

	@Override
	protected boolean createAction() {
		// The modifier is obtained without a version, unlike in saveAction.
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		Map<String, String> prop = getProperties();
		
		createOrUpdateGeoLocations();
		Customer c = CustomerFactory.createCustomer(resourceId, nameField.getText(), getGeoLocations(), prop);
		serviceManager.getCustomerService().setResource(c, versionModifier);
		
		// The customer is read back by resourceId. If it is found, the dialog switches to update
		// mode, relabels its action button and builds the agreement tables the constructor
		// skipped. false is returned in both cases.
		resource = serviceManager.getCustomerService().getResource(resourceId);
		if (resource != null) {
			action = Action.Update;
			actionButton.setText(getActionMessage(action));
			setupServiceAgreementTable();
		}
		
		return false;
	}

	/**
	 * Period editor for the geolocations property, labelled Adresse. Each period's reason is
	 * picked from a GeoLocationComboBox built for the dialog's current resource.
	 */
	private class AdressPeriods extends AttributeInactivePeriods {
		public AdressPeriods() {
			super("Adresse");
		}

		@Override
		public AttributeInput getReasonAttributeInput() {
			return new GeoLocationComboBox(serviceManager, resource);
		}
	}

    /**
     * Toolbar for both agreement tables that passes the dialog's resource to setCustomer when
     * constructed. These tables are built only when a customer was given or createAction found the
     * stored one.
     */
    class CustomerDialogServiceAgreementToolbar extends ServiceAgreementToolbar {

        public CustomerDialogServiceAgreementToolbar(ResourceTable<ServiceAgreement> table, ServiceAgreementTableModel tableModel, ServiceManager serviceManager) {
            super(table, tableModel, serviceManager);
            setCustomer(resource);
        }
	}
}
