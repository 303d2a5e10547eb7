/*
 * Shows one customer's service agreements in a table and keeps it in step with the application's
 * focused resource. The user picks a customer type and then a customer in an auto-complete combo,
 * and that pick goes to serviceManager.focusOn. The context listener handleFocusOn, registered in
 * setup, then loads the customer into the model and syncs both combos. The focusOnEvent and
 * typeShiftEvent flags stop those programmatic combo changes from being sent back as new focus
 * requests. Family-highlight listeners from ResourceTable highlight Child family members, and
 * optional buttons open the view editor or show the customer on an external web page.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.actions.showdialog.ShowCustomerInExternalWeb;
import dk.jalrolix.dispatch.gui.attributes.editor.AttributeSelectionPanel;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.tabs.ResourceFilterByProperty;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelByCustomer;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.AutoCompleteCombobox;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.ExternalWebClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Bottom table with all service agreements for a customer.
 *
 */
public class ServiceAgreementBottomTable extends JPanel {

    /**
     * Label shown for the Internal type in the type combo.
     */
    private static final String INTERN_TID = "Intern tid";
	// Report used for the table
	private static final String REPORT_ID = "dayroute";
    private ServiceManager serviceManager;

    private ServiceAgreementTableModelByCustomer model;
    private ServiceAgreementTable table;
    private CustomerComboBox customerCombo;
    // Type combo to switch between external and internal customers
    private JComboBox<Customer.Type> typeComboBox;
    /**
     * True while handleFocusOn updates the combos, so focusOn ignores the selection events this
     * causes.
     */
    boolean focusOnEvent = false;
    /**
     * True while setCustomerType changes the customer combo's filter, with the same effect on
     * focusOn.
     */
    boolean typeShiftEvent = false;
	/**
	 * Stays null unless the external-web feature was enabled when the panel was built; every use
	 * checks for that.
	 */
	private JButton showInWeb;
	private ShowCustomerInExternalWeb showInWebAction;

    public ServiceAgreementBottomTable(ServiceManager serviceManager) {
        super(new BorderLayout());
        this.serviceManager = serviceManager;
        setup();
    }

    private void setup() {

        // The model's only filter, built from the familyMember property and the Parent member
        // type.
        ResourceAcceptFilter<ServiceAgreement> typeFilter = new ResourceFilterByProperty<>("familyMember",ResourceFamilyMemberType.Parent.name(), false);
        model = new ServiceAgreementTableModelByCustomer(serviceManager,REPORT_ID);
        model.setFilters(Arrays
				.asList(new ResourceAcceptFilter[] {typeFilter}));
        table = new ServiceAgreementTable(serviceManager, model);
        // Only the toolbar's constructor effects matter; no reference to it is kept.
        new ServiceAgreementToolbar(table, model, serviceManager);
		/**
         * Focus on new customers when a new customer is selected
         */
        serviceManager.addContextListener(this::handleFocusOn);
        
		// One family helper feeds both the context listener and the new-resource monitor below, so
		// both highlight Child members the same way.
		ServiceAgreementFamilyUtil familyUtil = new ServiceAgreementFamilyUtil(
				(ResourceBySourceProvider) serviceManager.getServiceAgreementService());
		ContextListener listener = ResourceTable.getFamilyHighlightContextListener(
				serviceManager, (ResourceFamilyUtil) familyUtil,
				table, ResourceFamilyMemberType.Child);
        // Add to context listeners in service manager
        serviceManager.addContextListener(listener);
		// Add a context cleared listener
		ContextClearedListener clearedListener = ResourceTable.getFamilyHighlightContextClearedListener(table);
		// Removes the family highlight when the service manager's context is cleared.
		serviceManager.addContextClearedListener(clearedListener);
		// Applies the same Child highlighting through the model's new-resource hook.
		model.setNewResourceMonitor(ResourceTable.getFamilyHighlightHandler(serviceManager, (ResourceFamilyUtil) familyUtil, table, ResourceFamilyMemberType.Child));
		
		JScrollPane scrollpane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		customerCombo = new CustomerComboBox(serviceManager,true);
        // A selection in the customer combo becomes a focus request through focusOn.
        customerCombo.addSelectionListener(this::focusOn);

        JPanel north = new JPanel(new BorderLayout());
		typeComboBox = new JComboBox<>(new Customer.Type[] {Customer.Type.External,Customer.Type.Internal });
		typeComboBox.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
				// Only enum values are relabelled: External shows the in-focus wording and
				// Internal shows INTERN_TID.
				if (value instanceof Customer.Type) {
					value = (Customer.Type) value == Customer.Type.External ? GuiConstants.resourceInFocus() : INTERN_TID;
				}
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});
		// JComboBox also fires this listener when setSelectedItem is called from code, so
		// handleFocusOn switching the type also runs setCustomerType.
		typeComboBox.addActionListener(e -> setCustomerType((Customer.Type) typeComboBox.getSelectedItem()));
		north.add(typeComboBox, BorderLayout.WEST);
        north.add(getAutoCompleteCombo(customerCombo), BorderLayout.CENTER);

        // Add the edit views button
		JPanel p = new JPanel(new FlowLayout());
		north.add(p,BorderLayout.EAST);
		// The edit button is added only for users holding the "config" profile.
		if (serviceManager.hasUserProfile(List.of("config"))) {
			// FlowLayout ignores the EAST constraint, so buttons appear in the order they are
			// added.
			p.add(getReportEdit(), BorderLayout.EAST);
		}

		FeatureConfigurationMonitor externalWebFeature = ExternalWebClient
				.getFeatureConfigurationMonitor(serviceManager.getPropertyService());
		if (externalWebFeature.isEnabled()) {

			showInWebAction = new ShowCustomerInExternalWeb(serviceManager);
			showInWeb = new JButton(GuiConstants.showCustomerInExternalWeb());
			showInWeb.setVisible(true);
			// Starts disabled. handleFocusOn enables it when the focused customer is eligible, and
			// focusOn disables it again on each new pick.
			showInWeb.setEnabled(false);
			showInWeb.addActionListener(v -> {
				// Uses whatever customer the combo currently shows and today's date, not the date
				// carried by the last focus event.
				showInWebAction.performAction(customerCombo.getSelectedResource(), this, LocalDate.now());
			});
			p.add(showInWeb, BorderLayout.EAST);
		}
        
        add(north,BorderLayout.NORTH);
        add(scrollpane,BorderLayout.CENTER);
    }

	protected JButton getReportEdit() {
		JButton reportButton = new JButton(GuiConstants.edit_views());
		// Each click opens a new editor for the VIEW attributes of the same report the table model
		// uses.
		reportButton.addActionListener(e -> {
			AttributeSelectionPanel<ServiceAgreement> panel = new AttributeSelectionPanel<>(this, serviceManager,
					ServiceAgreement.class, ResourceAttributeType.VIEW);
			panel.setSelectedReport(REPORT_ID);
			panel.setVisible(true);
		});
		return reportButton;
	}

    public void focusOn(AbstractResource r) {
		if (showInWeb != null) {
			showInWeb.setEnabled(false);
		}
        // Changes made while either flag is set are not forwarded, so this panel's own combo
        // updates don't bounce back as focus requests.
        if(!focusOnEvent && !typeShiftEvent) {
            serviceManager.focusOn(r);
        }
    }

	/**
	 * Set internal and external customers
	 * 
	 * @param type
	 */
	private void setCustomerType(Customer.Type type) {
		// The flag covers only these two calls, so selection changes they trigger in the customer
		// combo are not forwarded by focusOn.
		typeShiftEvent  = true;
		customerCombo.setTypeFilter(type);
		serviceManager.setCustomerType(type);
		typeShiftEvent  = false;
	}

	private void handleFocusOn(AbstractResource r, LocalDate date) {

        // Resources that are not customers are ignored, leaving the table and combos as they were.
        if (r instanceof Customer) {
            Customer c = (Customer) r;
            // First disable focus-on listeners
            focusOnEvent = true;
            // Then set the customer and type combo box
            model.setCustomer(c.getId());
            // Selecting the type fires setCustomerType through the action listener before the
            // customer is selected, so the customer combo is already filtered to that customer's
            // type.
            typeComboBox.setSelectedItem(c.getType());
            customerCombo.setSelectedResource(c.getId());
            focusOnEvent = false;
			if (showInWeb != null) {
				// Eligibility is judged on the customer and the date that came with the focus
				// event.
				showInWeb.setEnabled(showInWebAction.isEligible(c, date));
			}
        }
    }

	private AutoCompleteCombobox<Customer> getAutoCompleteCombo(CustomerComboBox customerComboBox) {

		customerComboBox.setTypeFilter(null);
		AutoCompleteCombobox<Customer> combo = new AutoCompleteCombobox<>(customerComboBox,"");
		// For Swing's basic combo box UI, this property keeps arrow-key browsing in the popup from
		// committing a selection until Enter or a click, so scrolling past customers does not send
		// a focus request per item.
		combo.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		return combo;
	}
}
