package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.Customer.Type;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeOfDay;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeRelationReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitMode;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.combobox.RouteComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.combobox.TaskComboBox;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.BorderLayout;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

/**
 * Creates or edits a rota visit, or a task visit for internal customers. A visit with more than
 * one child is stored as a family parent.
 */
public class RotaVisitDialog extends ResourceDialog<RotaVisit> {
	private static final long serialVersionUID = 1L;

	/**
	 * External customers get rota visit titles, and every other type gets task visit titles.
	 */
	private static String getTitle(Customer.Type type, Action a) {
		if(type == Customer.Type.External) {
			return a == Action.Create ? GuiConstants.createRotaVisit() : GuiConstants.editRotaVisit();
		} else {
			return a == Action.Create ? GuiConstants.createTaskVisit() : GuiConstants.editTaskVisit();
		}
	}

	// Widgets
	private RouteComboBox routeCombo;
	private CustomerComboBox customerCombo;
	private WhenDate when;
	private String routeId;
	private String customerId;
	private AttributeTimeOfDay fromField;
	private DeviationPanel deviationPanel;
	private AttributeTextField descriptionField;
	private AttributeVisitMode visitModeAttribute;

	private RotaVisitFamilyPanel visitFamilyPanel;

	private ServiceAgreementComboBox timeRelationCombo;

	/**
	 * Meant for creating a new single RotaVisit
	 * @param parent the parent components
	 * @param sm service manager
	 * @param when when the visit takes place
	 * @param route route id
	 */
	public RotaVisitDialog(JComponent parent, ServiceManager sm, WhenDate when, String route) {
		this(parent, sm, when, route, null);
	}

	/**
	 * Meant for creating a new set of RotaVisits. If the parameters customer is set to null, then
	 * a customer dropdown will be visible. If a customerId is provided, this customer will be
	 * preselected and the customer combobox will be disabled
	 * 
	 * @param parent component parent
	 * @param sm service manager
	 * @param when when the visit takes place
	 * @param route route id
	 * @param customerId customer id, may be null
	 */
	public RotaVisitDialog(JComponent parent, ServiceManager sm, WhenDate when, String route, String customerId) {
		super(parent, RotaVisit.class, getTitle(sm.getCustomerType(customerId), Action.Create), sm, null);

		this.when = when;
		this.routeId = route;
		this.customerId = customerId;
		setupGui();

		setVisible(true);
	}

	/**
	 * Meant for editing a rota visit
	 */
	public RotaVisitDialog(JComponent parent, ServiceManager sm, RotaVisit rotaVisit) {
		super(parent, RotaVisit.class, getTitle(sm.getCustomerType(rotaVisit.getCustomerId()), Action.Update), sm, rotaVisit);

		this.when = new WhenDate(rotaVisit.getAnchorDate(), rotaVisit.when());
		this.routeId = rotaVisit.getRoute();
		this.customerId = rotaVisit.getCustomerId();
		setupGui();

		setModalityType(ModalityType.MODELESS);
		setVisible(true);
	}

	private void presetCustomer(String customerId) {

		// A fixed customer locks the combo; its details are built by the showDetails call at the
		// end of setupGui.
		customerCombo.addSelectionListener(this::customerSelected);
		if(customerId != null) {
			customerCombo.setSelectedResource(customerId );
			customerCombo.setEnabled(false);
		} else {
			// No customer given, so fall back to the customer in the current context; the combo
			// stays editable.
			this.customerId = serviceManager.getCurrentContext(Customer.class);
			if(this.customerId != null) {
				customerCombo.setSelectedResource(this.customerId);
				showDetails();
			}
			customerCombo.setEnabled(true);
		}
	}

	private void showDetails() {
		// Rebuilt on every customer change, which discards the previous family panel and its
		// edits.
		middlePanel.removeAll();
		middlePanel.setLayout(new BorderLayout());
		middlePanel.add(new JSeparator(), BorderLayout.NORTH); // Separator between
		// top combo box panel and the details for the selected customer

		if(customerId != null) {
			visitFamilyPanel = new RotaVisitFamilyPanel(
					customerId, serviceManager, when, resource, isNonChildVisit());
			visitFamilyPanel.setFamilySizeConsumer(numberOfChildren -> {
				// Two children means the visit has just turned from single into family; existing
				// parents keep their description.
				if(numberOfChildren == 2 && !isParentVisit()) {
					// Clear description when changing from single rotavisit to familyvisit
					descriptionField.setValue(null);
				}
				descriptionField.setActive(willBeFamilyVisit(numberOfChildren));
			});
			middlePanel.add(visitFamilyPanel, BorderLayout.CENTER);
		}

		middlePanel.repaint();
	}

	private boolean willBeFamilyVisit(int numberOfChildren) {
		// An existing parent stays a family visit even with one child, e.g. 1 child on a parent
		// resource gives true.
		return numberOfChildren > 1 || 
				(resource != null && RotaVisitFamilyUtil.isParent(resource));
	}

	private boolean isNonChildVisit() {
		// New visits (resource null) count as non-child.
		return resource == null || !RotaVisitFamilyUtil.isChild(resource);
	}
	
	private boolean isNonSlaveVisit() {
		return resource == null || !SlaveVisitRule.isSlaveVisit(resource);
	}
	
	private boolean isParentVisit() {
		return resource != null && ServiceVisitFamilyUtil.isParent(resource);
	}

	/**
	 * customerCombo must be set up before getTimeRelationEditor reads its selection, and
	 * descriptionField must exist before showDetails runs.
	 */
	protected void setupGui() {
		// Attributes
		fromField = new AttributeTimeOfDay();
		fromField.setValue(When.toHourString(when.getFrom()));
		// Visits without a fixed time leave the start field empty.
		fromField.setValue(when.isFixed() ? When.toHourString(when.getFrom()) : "");
		// The start time is editable only for visits that are neither family children nor slave
		// visits.
		fromField.setEnabled(isNonChildVisit() && isNonSlaveVisit());

		descriptionField = new AttributeTextField();
		descriptionField.setEmptyStringAllowed(true);

		// Setup route combo box
		routeCombo = new RouteComboBox(serviceManager, false);
		routeCombo.addSelectionListener(e -> {
			Route r = routeCombo.getSelectedResource();
			// Valid start times follow the selected route's time window.
			fromField.setValidityInterval(RouteUtil.getRouteWhen(r));
		});

		// Set the route - if customer is being changed 
		// it may happen that the route is not in range
		// TODO What should be done in this case, 
		// Should a popup show which route is chosen? Or
		// should the route field be emptied?
		routeCombo.setSelectedResource(routeId);
		// Family child visits cannot change route.
		routeCombo.setEnabled(isNonChildVisit());

		customerCombo = getCustomerComboBox();
		// Disabled here; presetCustomer re-enables it unless a customer id was given.
		customerCombo.setEnabled(false);
		presetCustomer(customerId);

		AttributeMultipleResourceReferences<ServiceAgreement> tr = getTimeRelationEditor();
		setPropertyHandler("timerelationconstraint", tr);

		deviationPanel = new DeviationPanel(resource, null, true, false, false);

		JPanel timePanel = new JPanel(new BorderLayout());
		timePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		timePanel.add(fromField, BorderLayout.WEST);

		// Add fields to page
		addInputField(getCustomerType() == Customer.Type.External ? GuiConstants.customer() : GuiConstants.resourceGroupUnit(), customerCombo);
		addInputField(GuiConstants.route(), routeCombo);
		addInputField(GuiConstants.calendarVisitTime(), timePanel);
		addInputField(GuiConstants.deviations(), deviationPanel);
		setPropertyHandler("adhocDesc", descriptionField);
		
		visitModeAttribute = new AttributeVisitMode(serviceManager.getPropertyService());
		setPropertyHandler("visitMode", visitModeAttribute);

		descriptionField.setActive(
				resource == null ? false : ResourceFamilyUtil.isParent(resource));

		showDetails();
	}
	
	@Override
	protected void addPropertyFieldForced(String attributeId, String propertyId, String pattern) {
		// Enable visitMode attribute for external customers
		if("visitMode".equals(attributeId) && getCustomerType() == Customer.Type.Internal) {
			// Internal customers get no visit-mode field.
			return;
		}

		super.addPropertyFieldForced(attributeId, propertyId, pattern);
	}

	protected Customer.Type getCustomerType() {
		return serviceManager.getCustomerType(customerId);
	}

	protected CustomerComboBox getCustomerComboBox() {
		if(getCustomerType() == Customer.Type.Internal) {
			// Internal customers are chosen through a task combo box.
			return new TaskComboBox(serviceManager, false);
		} else {
			return new CustomerComboBox(serviceManager, false);
		}
	}

	private AttributeMultipleResourceReferences<ServiceAgreement> getTimeRelationEditor() {
		ServiceAgreementComboBox combo = 
				new ServiceAgreementComboBox(serviceManager, false);
		// The agreement filter starts from the customer selected when the editor is built, and
		// customerSelected updates it.
		if(customerCombo.getSelectedResource() != null) {
			combo.setCustomer(customerCombo.getSelectedResource().getId());
		}
		timeRelationCombo = combo;

		AttributeTimeRelationReferences m =
				new AttributeTimeRelationReferences(serviceManager,
						this,
						combo,
						factory.getAttributeSetId(),
						"timerelationconstraint");
		return m;
	}

	private void customerSelected(Customer selectedCustomer) {
		customerId = selectedCustomer != null ? selectedCustomer.getId() : null;
		showDetails();
		if (timeRelationCombo != null) {
			timeRelationCombo.setCustomer(customerId);
		}
	}

	@Override
	protected boolean isInputValid() {
		return super.isInputValid() && routeCombo.isInputValid() 
				&& deviationPanel.isInputValid() && fromField.isInputValid() 
				&& isFamilyPanelValid();
	}

	/**
	 * Two types of input changes are tracked:
	 * 
	 * 1) Changes to the pattern, e.g. from, deviations, timerelationconstraint, etc.
	 * 2) Changes to the rota family
	 * 
	 * If either one has changed the rota visit(s) must be updated
	 */
	@Override
	protected boolean hasInputChanged() {
		return hasPatternInputChanged() || (visitFamilyPanel != null && visitFamilyPanel.hasInputChanged());
	}

	protected boolean hasPatternInputChanged() {
		return super.hasInputChanged() || routeCombo.hasInputChanged() 
				|| deviationPanel.hasInputChanged() || fromField.hasInputChanged();
	}

	@Override
	protected boolean createAction() {
		// A family pattern is stored as parent with zero duration. A single visit takes the
		// children's duration, e.g. one 30-minute child gives When(from, 30).
		boolean asFamily =  visitFamilyPanel.getNumberOfChildren() > 1;

		// Create a pattern from the fields
		TreeMap<String, String> prop = new TreeMap<>();
		getPropertyFields(prop);
		RotaUtil.setWhenDeviations(prop, deviationPanel.getDeviations());

		int duration = 0;
		if(asFamily) {
			ServiceVisitFamilyUtil.setAsParent(prop);
		} else {
			duration = visitFamilyPanel.getChildrenDuration();
		}

		String id = UUID.randomUUID().toString();
		When w = new When(fromField.getTimeOfDay(), duration);

		Customer customer = serviceManager.getCustomerService().getResource(customerId);
		RotaVisit myPattern = RotaVisitFactory.createRotaVisit(
				id,
				customer,
				null,
				LocalDate.now(),
				routeCombo.getSelectedResource().getId(),
				w,
				prop,
				Version.getNullVersion());

		List<ResourceUpdate<RotaVisit>> updates = new LinkedList<>();
		if(asFamily) {
			// Persist the pattern if it is to be used as family pattern
			// otherwise it is only used for creating children/single visits
			VersionModifier vm = serviceManager.getVersionModifier(Version.getNullVersion());
			updates.add(ResourceUpdate.getResourceUpdate(myPattern, vm));
		}
		// Children or the single visit are always created from the pattern, even when the pattern
		// itself is not stored.
		updates.addAll(visitFamilyPanel.save(myPattern));

		serviceManager.getRota().setResources(updates);
		return true;
	}

	@Override
	protected boolean saveAction() {
		When w = new When(fromField.getTimeOfDay(), visitFamilyPanel.getChildrenDuration());
		boolean asFamily =  visitFamilyPanel.getNumberOfChildren() > 1;
		// Taken from the stored resource before any update, so it decides the branch below.
		boolean patternWasParent = RotaVisitFamilyUtil.isParent(resource);

		// Starts from the stored properties, so properties without a field in this dialog are
		// kept.
		TreeMap<String, String> propertyUpdate = new TreeMap<>(resource.getProperties());
		getPropertyFields(propertyUpdate);
		RotaUtil.setWhenDeviations(propertyUpdate, deviationPanel.getDeviations());
		propertyUpdate.remove("frequency"); // should not change from here on
		propertyUpdate.remove("children"); // created from scratch in RotaVisitFamilyPanel
		RotaVisit myPattern = RotaVisitFactory.createRotaVisit(
				resource.getId(),
				resource.getCustomer(),
				null,
				LocalDate.now(),
				routeCombo.getSelectedResource().getId(),
				w,
				propertyUpdate);

		List<ResourceUpdate<RotaVisit>> updates = new LinkedList<>();
		if(patternWasParent) {
			// The parent itself is rewritten only when its own fields changed. Family changes are
			// written by visitFamilyPanel.save.
			if(hasPatternInputChanged()) {
				// Update the rota family pattern
				updates.add(ResourceUpdate.getResourceUpdate(myPattern, 
						serviceManager.getVersionModifier(resource.getVersion())));
			}
		} else {
			if(SlaveVisitRule.isSlaveVisit(resource)) {
				// For a slave visit only the route is taken from the dialog.
				updates.add(ResourceUpdate.getResourceUpdate(
						RotaVisitFactory.createRotaVisit(resource, 
								routeCombo.getSelectedResource().getId()), 
								serviceManager.getVersionModifier(resource.getVersion())));				
			} else if(asFamily) {
				// visit will be a family parent, create new pattern
				myPattern = RotaVisitFamilyUtil.createParent(myPattern);

				// adhoc description ends up as property not connected to RotaVisitFamilyPanel,
				// update here
				Map<String, String> props = myPattern.getProperties();
				props.put("adhocDesc", descriptionField.getValue());
				updates.add(ResourceUpdate.getResourceUpdate(
						RotaVisitFactory.createRotaVisit(myPattern, props), 
						serviceManager.getVersionModifier()));
			}
		}
		// Runs in every branch, with myPattern already replaced by the new parent when the visit
		// became a family.
		updates.addAll(visitFamilyPanel.save(myPattern));

		// All updates are written to the rota in a single call.
		serviceManager.getRota().setResources(updates);
		return true;
	}

	private boolean isFamilyPanelValid() {
		// Valid when details are hidden or no customer is chosen yet, so no family panel exists.
		return !middlePanel.isVisible() || visitFamilyPanel == null || visitFamilyPanel.isInputValid();
	}
}
