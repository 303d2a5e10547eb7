/*
 * A Swing dialog that creates a service visit for a customer or internal task unit on a route and
 * date, or edits an existing one. The constructors store the date, route and customer, then call
 * setupGui, which builds the input fields and binds them to visit properties. Once a customer is
 * known, showDetails puts a ServiceVisitFamilyPanel in the middle panel to manage the child
 * services. The ad hoc checkbox switches between a single visit with its own duration and
 * description and a family of child services, possibly under a parent visit. createAction and
 * saveAction gather the parent visit and child updates into one list and pass it to the route
 * calendar in a single setResources call.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeOfDay;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeRelationReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitMode;
import dk.jalrolix.dispatch.gui.attributes.AttributeWhen;
import dk.jalrolix.dispatch.gui.combobox.CancellationComboBox;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.combobox.RouteComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.combobox.TaskComboBox;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class ServiceVisitDialog extends ResourceDialog<ServiceVisit> {

	private static final long serialVersionUID = 1L;

	private JCheckBox adhoc;

	/**
	 * Route selection drives the valid time range of fromField, through the listener added in
	 * setupGui.
	 */
	private RouteComboBox routeCombo;

	private CustomerComboBox customerCombo;

	/**
	 * Start date, time and duration used to fill the date and time fields; on edit it is taken
	 * from the visit being edited.
	 */
	private WhenDate when;

	private String routeId;

	private String customerId;

	private AttributeDate dateField;

	private AttributeTimeOfDay fromField;

	private AttributeDurationField durationField;

	/**
	 * The visit being edited, or null when creating; saveAction builds the updated visit from it
	 * and reuses its version.
	 */
	private ServiceVisit pattern;

	/**
	 * Rebuilt by showDetails each time the customer changes, and null until a customer id is
	 * known; createAction and saveAction use it without a null check, so they rely on a customer
	 * having been chosen.
	 */
	private ServiceVisitFamilyPanel visitFamilyPanel;

	private AttributeWhen actualTimeField;

	private AttributeWhen requestedTimeField;

	private AttributeTextField descriptionField;

	private AttributeVisitMode visitModeAttribute;

	private ServiceAgreementComboBox timeRelationCombo;

	/**
	 * Kept together with timeRelationCombo so that customerSelected can later limit it to the new
	 * customer and enable it.
	 */
	private AttributeTimeRelationReferences timeRelationEditor;

	/**
	 * External customers get the plain visit titles; every other type gets the task visit titles.
	 */
	private static String getTitle(final Customer.Type type, final Action action) {

		if (type == Customer.Type.External) {
			return action == Action.Create ? GuiConstants.createVisit()
					: GuiConstants.editVisit();
		} else {
			return action == Action.Create ? GuiConstants.createTaskVisit()
					: GuiConstants.editTaskVisit();
		}
	}

	public ServiceVisitDialog(final JComponent owner, final ServiceManager sm,
			final WhenDate when, final String route) {
		this(owner, sm, when, route, null);
	}

	public ServiceVisitDialog(final JComponent owner, final ServiceManager sm,
			final WhenDate when, final String route, final String customerId) {

		super(owner, ServiceVisit.class, getTitle(sm.getCustomerType(customerId), Action.Create), sm,
				null);
		// These fields must be set before setupGui, which reads when, routeId and customerId to
		// fill and enable the fields.
		this.when = when;
		routeId = route;
		this.customerId = customerId;

		setupGui();
		setVisible(true);
	}

	public ServiceVisitDialog(final JComponent owner, final ServiceManager sm,
			final ServiceVisit serviceVisit) {
		super(owner, ServiceVisit.class,
				getTitle(sm.getCustomerType(serviceVisit.getCustomerId()), Action.Update), sm,
				serviceVisit);

		when = serviceVisit.when();
		routeId = serviceVisit.getRouteId();
		pattern = serviceVisit;
		customerId = serviceVisit.getCustomerId();

		setupGui();
		// Completed visits may only be updated with admin profile or if updates of completed visits are allowed
		if (!serviceManager.hasAdminProfile() && !VisitLifeCycleState
				.allowUpdateOfCompletedVisits(sm.getPropertyService())
				&& VisitLifeCycleState.isCompleted(serviceVisit)) {
			closeOptionOnly();
		}
		// The edit dialog is made modeless before it is shown; the create dialog keeps the base
		// dialog's modality.
		setModalityType(Dialog.ModalityType.MODELESS);
		setVisible(true);
	}

	/**
	 * A given customerId locks the combo to that customer. With null, the field is filled from the
	 * service manager's current Customer context (which may also be null), and the combo stays
	 * editable. The selection listener is registered first, before any preset selection.
	 */
	private void presetCustomer(final String customerId) {
		customerCombo.addSelectionListener(this::customerSelected);
		if (customerId != null) {
			customerCombo.setSelectedResource(customerId);
			customerCombo.setEnabled(false);
		} else {
			this.customerId = serviceManager.getCurrentContext(Customer.class);
			if (this.customerId != null) {
				customerCombo.setSelectedResource(this.customerId);
				showDetails();
			}
			customerCombo.setEnabled(true);
		}

	}

	private void showDetails() {
		middlePanel.removeAll();
		middlePanel.setLayout(new BorderLayout());
		middlePanel.add(new JSeparator(), BorderLayout.NORTH);
		if (customerId != null) {
			visitFamilyPanel = new ServiceVisitFamilyPanel(customerId, serviceManager, when, pattern,
					allowNewServices());
			visitFamilyPanel.setVisible(!adhoc.isSelected());
			// When the family grows to exactly two children and this visit is not already a
			// parent, the old description is cleared; the description field's active state is then
			// re-evaluated on every size change.
			visitFamilyPanel.setFamilySizeConsumer((numberOfChildren) -> {
				if (numberOfChildren == 2 && !isParentVisit())
					descriptionField.setValue(null);
				setupDescriptionField();
			});
			middlePanel.add(visitFamilyPanel, BorderLayout.CENTER);

			// Set customer type for visit mode panel
			Optional.ofNullable(serviceManager.getCustomerService().getResource(customerId))
					.map(Customer::getType)
					.ifPresent(visitModeAttribute::setCustomerType);
		}
		middlePanel.repaint();
	}

	/**
	 * Example: a new non ad hoc visit whose family panel reports three children gets an active
	 * description, because more than one child means a parent visit will carry it. A slave visit
	 * is only active through the family or parent conditions, never through the ad hoc box.
	 */
	private void setupDescriptionField() {
		final boolean willHaveMoreThanOneChild = visitFamilyPanel != null && visitFamilyPanel.getNumberOfChildren(false) > 1;
		final boolean isAlreadyParent = resource != null && RotaVisitFamilyUtil.isParent(resource);
		final boolean isSlave = resource != null && SlaveVisitRule.isSlaveVisit(resource);

		descriptionField.setActive(
				(!isSlave && adhoc.isSelected()) || willHaveMoreThanOneChild || isAlreadyParent);

	}

	/**
	 * A new visit (resource null) counts as non-child and non-slave, so all fields start editable.
	 */
	private boolean isNonChildVisit() {
		return resource == null || !ServiceVisitFamilyUtil.isChild(resource);
	}

	private boolean isNonSlaveVisit() {
		return resource == null || !SlaveVisitRule.isSlaveVisit(resource);
	}

	private boolean isParentVisit() {
		return resource != null && ServiceVisitFamilyUtil.isParent(resource);
	}

	private boolean allowNewServices() {
		// New visits, or existing non-child visits that are neither tentative nor completed
		return resource == null || (isNonChildVisit() &&
				!resource.isTentative() && !VisitLifeCycleState.isCompleted(resource));
	}

	/**
	 * Depends on customerId, so the result changes once a customer is selected or preset.
	 */
	protected Customer.Type getCustomerType() {
		return serviceManager.getCustomerType(customerId);
	}

	protected CustomerComboBox getCustomerComboBox() {
		if (getCustomerType() == Customer.Type.Internal)
			return new TaskComboBox(serviceManager, false);
		else
			return new CustomerComboBox(serviceManager, false);
	}

	protected void setupGui() {

		visitModeAttribute = new AttributeVisitMode(serviceManager.getPropertyService());

		fromField = new AttributeTimeOfDay();
		// Only a fixed time has an hour to show; otherwise the start field starts empty.
		fromField.setValue(when.isFixed() ? When.toHourString(when.getFrom()) : "");
		// Date and start time cannot be changed for child or slave visits; only the route stays
		// editable for slave visits.
		fromField.setEnabled(isNonChildVisit() && isNonSlaveVisit());

		routeCombo = new RouteComboBox(serviceManager, false);
		// Registered before the initial route is selected below.
		routeCombo.addSelectionListener(e -> {
			// Route change must accommodate fromField
			final Route r = routeCombo.getSelectedResource();
			fromField.setValidityInterval(RouteUtil.getRouteWhen(r));
		});
		routeCombo.setSelectedResource(routeId);
		routeCombo.setEnabled(isNonChildVisit());

		customerCombo = getCustomerComboBox();
		// Starts disabled; presetCustomer enables it again when no customer is forced.
		customerCombo.setEnabled(false);

		descriptionField = new AttributeTextField();
		descriptionField.setEmptyStringAllowed(true);

		dateField = new AttributeDate();
		dateField.setDate(when.getLocalDate());
		dateField.setEnabled(isNonChildVisit() && isNonSlaveVisit());

		final JPanel timePanel = new JPanel(new BorderLayout());
		timePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		timePanel.add(fromField, BorderLayout.WEST);

		durationField = new AttributeDurationField();
		actualTimeField = new AttributeWhen();
		requestedTimeField = new AttributeWhen();

		final JPanel adhocPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		adhoc = new JCheckBox();
		// Ticking ad hoc enables the own duration, hides the family panel and updates the
		// description field's state.
		adhoc.addActionListener(e -> {
			durationField.setEnabled(adhoc.isSelected());
			if (visitFamilyPanel != null)
				visitFamilyPanel.setVisible(!adhoc.isSelected());
			setupDescriptionField();
		});

		adhocPanel.add(adhoc);
		adhocPanel.add(durationField);

		// For an existing visit the ad hoc flag is fixed, the duration is editable only for ad hoc
		// visits, and a cancellation can be picked. New visits cannot set actual or requested
		// times yet.
		if (resource != null) {
			if (resource.isAdHoc())
				durationField.setDuration(resource.when().getDuration());
			adhoc.setSelected(resource.isAdHoc());
			adhoc.setEnabled(false);
			durationField.setEnabled(resource.isAdHoc());

			final CancellationComboBox cancellationCombo = new CancellationComboBox(serviceManager,
					false);
			cancellationCombo.setNullText("-");
			setPropertyHandler("cancellationId", cancellationCombo);
		} else {
			adhoc.setEnabled(true);
			durationField.setEnabled(false);
			actualTimeField.setEnabled(false);
			requestedTimeField.setEnabled(false);
		}

		// Must run before getTimeRelationEditor below, which reads the customer combo's selection
		// to filter agreements and decide whether the editor is enabled.
		presetCustomer(customerId);

		setPropertyHandler("actualWhen", actualTimeField);
		setPropertyHandler("requestedVisitHour", requestedTimeField);
		setPropertyHandler("adhocDesc", descriptionField);
		setPropertyHandler("visitMode", visitModeAttribute);
		setPropertyHandler("timerelationconstraint", getTimeRelationEditor());

		addInputField(getCustomerType() == Customer.Type.External ? GuiConstants.customer()
				: GuiConstants.resourceGroupUnit(), customerCombo);
		addInputField(GuiConstants.route(), routeCombo);
		addInputField(GuiConstants.date(), dateField);
		addInputField(GuiConstants.calendarVisitTime(), timePanel);
		addInputField(GuiConstants.adhocvisit(), adhocPanel);

		// Final evaluation once the ad hoc state, resource and family panel are all set.
		setupDescriptionField();
	}

	private AttributeMultipleResourceReferences<ServiceAgreement> getTimeRelationEditor() {
		final ServiceAgreementComboBox combo = new ServiceAgreementComboBox(serviceManager, false);

		// If a customer has already been selected, limit possibilities to that customer
		if (customerCombo.getSelectedResource() != null) {
			combo.setCustomer(customerCombo.getSelectedResource().getId());
		}

		final AttributeTimeRelationReferences m = new AttributeTimeRelationReferences(serviceManager, this, combo, factory.getAttributeSetId(), "timerelationconstraint");

		// Should be enabled if any customer has been selected and service is not a parent visit
		m.setEnabled(customerCombo.getSelectedResource() != null && !isParentVisit());
		timeRelationCombo = combo;
		timeRelationEditor = m;

		return m;
	}
	
	@Override
	protected void addPropertyFieldForced(final String attributeId, final String propertyId, final String pattern) {
		// If we are in context of the task calendar, do not show the visit mode field
		if ("visitMode".equals(attributeId) && getCustomerType() == Customer.Type.Internal) {
			return;
		}		
		super.addPropertyFieldForced(attributeId, propertyId, pattern);
	}

	/**
	 * Order of preference: the duration typed in, then the edited visit's duration, else 0.
	 * Example: a new ad hoc visit with an empty duration field gives 0.
	 */
	private int getDuration() {
		if (durationField.getDuration() != null)
			return durationField.getDuration();
		else if (resource != null)
			return resource.when().getDuration();
		else
			return 0;
	}

	/**
	 * A null selection is ignored, so customerId keeps its old value. timeRelationEditor can still
	 * be null here, because presetCustomer registers this listener before setupGui creates the
	 * editor.
	 */
	private void customerSelected(final Customer selectedCustomer) {
		if( selectedCustomer != null) {
			customerId = selectedCustomer.getId();
			showDetails();
			if (timeRelationEditor != null) {
				timeRelationCombo.setCustomer(customerId);
				timeRelationEditor.setEnabled(!isParentVisit());
			}
		}
	}

	@Override
	protected boolean isInputValid() {
		// The checks short-circuit, so a failing field stops the checks after it.
		return super.isInputValid() && routeCombo.isInputValid() && fromField.isInputValid()
				&& durationField.isInputValid() && actualTimeField.isInputValid()
				&& requestedTimeField.isInputValid() && isDescriptionValid() && isFamilyPanelValid();
	}

	/**
	 * Slave visits must have a blank description; new or existing ad hoc visits need a non-blank
	 * one; all other visits accept either.
	 */
	private boolean isDescriptionValid() {
		final boolean blank = descriptionField.getValue().isBlank();

		if (resource != null && SlaveVisitRule.isSlaveVisit(resource)) {
			return blank;
		}

		if (adhoc.isSelected()) {
			return !blank;
		}

		return true;
		
	}

	@Override
	protected boolean hasInputChanged() {
		return hasPatternInputChanged() || (visitFamilyPanel != null && visitFamilyPanel.hasInputChanged());
	}

	/**
	 * Covers the visit's own fields only, not the family panel; saveAction uses it to decide
	 * whether an existing parent needs rewriting.
	 */
	protected boolean hasPatternInputChanged() {
		return super.hasInputChanged() || routeCombo.hasInputChanged()
				|| fromField.hasInputChanged() || durationField.hasInputChanged()
				|| actualTimeField.hasInputChanged() || requestedTimeField.hasInputChanged()
				|| dateField.hasInputChanged();
	}

	@Override
	protected boolean createAction() {

		final TreeMap<String, String> prop = new TreeMap<>();
		getPropertyFields(prop);

		// With more than one child, the new visit becomes a parent with duration 0, and the
		// children carry the time. With one child, it takes the children's duration and only
		// serves as the template passed to the family panel's save. Ad hoc visits use their own
		// duration.
		final boolean asFamily = visitFamilyPanel.getNumberOfChildren(true) > 1;
		int duration;
		if (!adhoc.isSelected()) {

			if (asFamily) {
				ServiceVisitFamilyUtil.setAsParent(prop);
				duration = 0;
			} else
				duration = visitFamilyPanel.getChildrenDuration();
		} else
			duration = getDuration();

		// Every created visit gets a fresh random id and the null version.
		final String id = UUID.randomUUID().toString();
		final WhenDate w = new WhenDate(dateField.getLocalDate(), fromField.getTimeOfDay(), duration);
		final ServiceVisit myPattern = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id,
				customerCombo.getSelectedResource(), null, routeCombo.getSelectedResource().getId(),
				w, prop, Version.getNullVersion());

		final List<ResourceUpdate<ServiceVisit>> updates = new LinkedList<>();

		// Pattern is created if:
		// a) this is an ad hoc visit,
		// b) there is more than 1 child.
		if (adhoc.isSelected() || asFamily) {
			final VersionModifier vm = serviceManager.getVersionModifier(Version.getNullVersion());
			updates.add(ResourceUpdate.getResourceUpdate(myPattern, vm));
		}
		if (!adhoc.isSelected()) {
			updates.addAll(visitFamilyPanel.save(myPattern));
		}

		// Parent and child updates go to the calendar together in one call.
		serviceManager.getRouteCalendar().setResources(updates);
		return true;
	}

	@Override
	protected boolean saveAction() {

		// Ad hoc visits keep their own duration; otherwise the children's combined duration is
		// used, as in createAction.
		final int duration = adhoc.isSelected() ? getDuration() : visitFamilyPanel.getChildrenDuration();
		final WhenDate w = new WhenDate(dateField.getLocalDate(), fromField.getTimeOfDay(), duration);

		final boolean asFamily = visitFamilyPanel.getNumberOfChildren(true) > 1;
		final boolean patternIsParent = ServiceVisitFamilyUtil.isParent(pattern);

		// Starts from the old properties and overlays the field values, so properties without a
		// field are kept.
		final Map<String, String> propertyUpdate = new TreeMap<>(pattern.getProperties());
		getPropertyFields(propertyUpdate);
		// The children property is not taken over from the old pattern
		propertyUpdate.remove("children");

		ServiceVisit myPattern = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, pattern,
				routeCombo.getSelectedResource().getId(), w, propertyUpdate);

		final List<ResourceUpdate<ServiceVisit>> updates = new LinkedList<>();

		// Regular services, not ad hoc
		if (adhoc.isSelected() == false) {

			// An existing parent is rewritten only when its own fields changed or the rota
			// currently owns it, always against the old version. A visit that now has more than
			// one child is turned into a parent. A single-child visit gets no update of its own,
			// only the children's.
			if (patternIsParent) {

				// Still a parent, update parent if the pattern input has changed or the rota owns it
				if (hasPatternInputChanged() || pattern.getCurrentOwner() == ServiceVisit.Origin.Rota) {
					updates.add(ResourceUpdate.getResourceUpdate(myPattern,
							serviceManager.getVersionModifier(pattern.getVersion())));
				}
			} else if (asFamily) {

				// Not a parent yet, but should be made a parent service
				myPattern = ServiceVisitFamilyUtil.createParent(myPattern);
				final Map<String, String> props = myPattern.getProperties();
				getPropertyFields(props);
				// After the property fields are re-applied to the parent, the description is
				// written explicitly so the parent carries it.
				props.put("adhocDesc", descriptionField.getValue());
				updates.add(ResourceUpdate.getResourceUpdate(
						ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, myPattern, props),
						serviceManager.getVersionModifier()));
			}
			// Children are saved against the possibly converted parent, so they refer to it.
			updates.addAll(visitFamilyPanel.save(myPattern));
		} else {

			final VersionModifier vm = serviceManager
					.getVersionModifier(pattern.getVersion());
			// Ad hoc visits are always rewritten, even if nothing changed.
			updates.add(ResourceUpdate.getResourceUpdate(myPattern, vm));
		}

		serviceManager.getRouteCalendar().setResources(updates);
		return true;
	}

	private boolean isFamilyPanelValid() {
		// Valid when the middle panel is hidden or no family panel has been built yet, so the
		// family check only applies to a panel that is shown.
		return !middlePanel.isVisible() || visitFamilyPanel == null || visitFamilyPanel.isInputValid();
	}
}
