/*
 * Creates or edits a service agreement for one customer in a dialog. The constructor derives a
 * configuration context and a title from the agreement, then `setupDialog` registers the attribute
 * fields and picks a panel by the agreement's family type (parent, child or orphan). It then adds
 * rota visits for existing non-parent agreements, presets the dates and shows the dialog.
 * `resource` is null when creating and set when editing, and most branches test it. On create or
 * save, the base properties and the panel's own properties feed `buildServiceAgreement`, whose
 * result goes to the service agreement service with a version modifier.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementFrequency;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.attributes.AttributeInactivePeriods;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeRelationReferences;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.rota.RotaVisitByServiceAgreementPanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class ServiceAgreementDialog extends ResourceDialog<ServiceAgreement> {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the family-type panel whose frequency, hours, duration, delivery group and properties
	 * go into every built agreement. It stays null until `showServiceAgreement` runs.
	 */
	protected ServiceAgreementPanelAbstract saPanel;
	/**
	 * Stays null for new agreements and for parents, and the validity and change checks rely on
	 * that to skip it.
	 */
	protected RotaVisitByServiceAgreementPanel rotaVisitPanel;
	protected Customer customer;
	/**
	 * Both date fields exist from field initialisation, so `setupDialog` can register them and
	 * link them with its listener.
	 */
	protected AttributeDate firstDay = new AttributeDate();
	protected AttributeDate lastDay = new AttributeDate();
	protected AttributeTextField descriptionField;
	protected AttributeDurationField countField;
	protected AttributeDurationField repeatsField;
	/**
	 * `setupDialog` adds a single field here, but all reads and writes loop over the whole list.
	 */
	private List<AttributeGeoLocation> geoLocationFields = new LinkedList<>();
	/**
	 * Stays null until `showServiceAgreement` builds it, and `runLayoutPass` uses that null to
	 * decide whether to add the frequency row.
	 */
	private JTextField frequencyLabel;
	private DayTimeIntervalUtil dayTimeIntervalUtil;
	
	/**
	 * The title and context come from static helpers because they are needed before the super
	 * call. `setupDialog` runs last and ends with `setVisible(true)`, so overridden hooks it calls
	 * run before a subclass's own constructor body.
	 */
	protected ServiceAgreementDialog(JComponent owner, ServiceManager serviceManager, Customer customer, ServiceAgreement sa) {
		super(configurationContext(sa), owner, ServiceAgreement.class, extendedTitle(customer, sa), serviceManager, sa);
		this.customer = customer;
		// Must be set before `setupDialog`, because `showServiceAgreement` passes it to the parent
		// panel and to the frequency summary.
		this.dayTimeIntervalUtil = serviceManager.getDayTimeIntervalUtil();
		setupDialog();
	}
	
	/**
	 * Existing agreements build their panel from `resource`, new ones from `customer`. A parent
	 * panel is editable only if the agreement is active and `show("actionButton")` allows it,
	 * which it never does for completed agreements.
	 */
	protected void showServiceAgreement(ResourceFamilyMemberType type) {
		if (resource != null) {
			if (type == ResourceFamilyMemberType.Parent)
				saPanel = new ServiceAgreementPanelParent(resource, resource.isActive() && this.show("actionButton", true), this.dayTimeIntervalUtil);
			else if(type == ResourceFamilyMemberType.Child)
				saPanel = new ServiceAgreementPanelChild(serviceManager, resource);
			else saPanel = new ServiceAgreementPanelOrphan(serviceManager, resource);
			
			//GeoLocation:
			List<GeoLocation> locations = resource.getGeoLocations();
			// Copies locations pairwise up to the shorter list, e.g. 3 locations and 1 field fill
			// only the first field, and the other two are not shown.
			IntStream.range(0, Math.min(locations.size(), geoLocationFields.size()))
					.forEach(i -> geoLocationFields.get(i).setGeoLocation(locations.get(i)));
		}
		else if (type == ResourceFamilyMemberType.Parent)
			saPanel = new ServiceAgreementPanelParent(this.show("actionButton", true), this.dayTimeIntervalUtil);
		else if(type == ResourceFamilyMemberType.Child)
			saPanel = new ServiceAgreementPanelChild(serviceManager, customer);
		else saPanel = new ServiceAgreementPanelOrphan(serviceManager, customer);

		// One summary instance serves both the click handler and the initial text below.
		ServiceAgreementFrequency summary = new ServiceAgreementFrequency(dayTimeIntervalUtil);
		summary.setTranslater(GuiConstants.getInstance());

		frequencyLabel = new JTextField("-");
		frequencyLabel.setEditable(false);
		// Recomputes the frequency on click from the current, unsaved inputs, but only when the
		// panel reports valid input; otherwise it resets to "-".
		frequencyLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (saPanel.isInputValid()) {
					// The empty id is enough because the built agreement is only summarised, never
					// stored.
					frequencyLabel.setText(summary.getSummary(buildServiceAgreement("", getProperties()), false));
				} else {
					frequencyLabel.setText("-");
				}
			}
		});
		// A new agreement keeps "-" until the field is clicked.
		if (resource != null) {
			frequencyLabel.setText(summary.getAttribute(resource).toString());
		}
	}
	
	@Override
	protected void runLayoutPass() {
		// Read before the super call, so the frequency row and the panel are added only on the
		// first layout pass, and only when this class's showServiceAgreement prepared them (a
		// subclass that shows its own panel has placed it already).
		boolean wasLayoutDone = isLayoutDone();
		super.runLayoutPass();
		if (!wasLayoutDone && frequencyLabel != null){
			addInputField(GuiConstants.frequency(), frequencyLabel);
			addInputField("", saPanel);
		}
	}
	
	@Override
	public boolean show(String configurationPoint, boolean postfix) {
		// Completed agreements hide the action button whatever the configuration says. A null
		// `resource` falls through to the base rule.
		if ("actionButton".equals(configurationPoint) && Optional.ofNullable(resource).filter(ServiceAgreementOrderStatus::isCompleted).isPresent())
			return false;
		return super.show(configurationPoint, postfix);
	}
	
	/**
	 * Fields without a location are dropped, so the result can be shorter than the field list.
	 */
	private List<GeoLocation> getGeoLocations() {
		return geoLocationFields.stream()
				.map(AttributeGeoLocation::getGeoLocation)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	/**
	 * Runs before `buildServiceAgreement` in both create and update, so every field has created or
	 * updated its location before `getGeoLocations` reads them.
	 */
	private void createOrUpdateGeoLocations() {
		geoLocationFields.forEach(AttributeGeoLocation::createOrUpdateGeoLocation);
	}

	private void showRotaVisits() {
		// Only existing non-parent agreements get a rota panel. `removeAll` clears the extra panel
		// before the three rows are added.
		if (resource == null || ServiceAgreementFamilyUtil.isParent(resource))
			return;

		extraInputPanel.removeAll();
		rotaVisitPanel = getRotaVisitByServiceAgreementPanel();
		extraInputPanel.add(new JSeparator());
		extraInputPanel.add(new JLabel(GuiConstants.rotapanel()));
		extraInputPanel.add(rotaVisitPanel);
		extraInputPanel.repaint();

		// The 3 rows match the separator, label and rota panel added above.
		SpringUtilities.makeCompactGrid(extraInputPanel, 3, 1, // rows, cols
				6, 6, // initX, initY
				6, 6); // xPad, yPad
	}

	/**
	 * Overridable hook that supplies the rota panel for the current agreement.
	 */
	protected RotaVisitByServiceAgreementPanel getRotaVisitByServiceAgreementPanel() {
		return new RotaVisitByServiceAgreementPanel(resource, serviceManager);
	}

	private static String edit(Customer c) {
		return c.getType() == Customer.Type.External ? GuiConstants.editServiceAgreement() : GuiConstants.editInternalTime();
	}

	private static String create(Customer c) {
		return c.getType() == Customer.Type.External? GuiConstants.createServiceAgreement() : GuiConstants.createInternalTime();
	}
	
	/**
	 * An existing parent gets the parent title, and other existing agreements get the edit title.
	 * The suffix uses the agreement's own customer and at most 30 description characters, e.g. a
	 * 45-character description is cut to its first 30.
	 */
	private static String extendedTitle(Customer c, ServiceAgreement sa) {
		String title = create(c);
		if (sa != null) {
			title = ServiceAgreementFamilyUtil.isParent(sa) ?
					GuiConstants.serviceAgreementParent() : edit(c);
			String saTitle = sa.getDescription().substring(0, Math.min(sa.getDescription().length(), 30));
			title += " (" + sa.getCustomer().getFullName() + ": " + saTitle + ")";
		}
		else if (c != null) {
			title = create(c);
			title += " (" + c.getFullName() + ")";
		}
		return title;
	}
	
	/**
	 * New agreements get the bare class name; existing ones have their family type appended after
	 * a dot, so configuration can differ per type.
	 */
	private static String configurationContext(ServiceAgreement sa) {
		String context = ServiceAgreementDialog.class.getSimpleName();
		if (sa != null)
			context += "." + ServiceAgreementFamilyUtil.getType(sa);
		return context;
	}

	protected void setupDialog() {
		// Child agreements lock the resource group unless the user is a system admin.
		if (resource != null && ServiceAgreementFamilyUtil.isChild(resource) && !serviceManager.isSystemAdmin())
			resourceGroupCombo.setEnabled(false);

		/*
		 * Description field			
		 */
		descriptionField = new AttributeTextField(".+");
		descriptionField.setMultilineAllowed(true);
		addAttributeInputField("description", descriptionField);

		/*
		 * Repeat field
		 */
		repeatsField = new AttributeDurationField();
		repeatsField.setHorizontalAlignment(JTextField.LEFT);
		addAttributeInputField("repeats", repeatsField);

		/*
		 * Count field
		 */
		countField = new AttributeDurationField();
		countField.setHorizontalAlignment(JTextField.LEFT);
		addAttributeInputField("count", countField);
		
		{
			/*
			 * Parking time
			 */
			AttributeDurationField parkingTimeField = new AttributeDurationField(60);
			parkingTimeField.setHorizontalAlignment(JTextField.LEFT);
			setPropertyHandler("parking", parkingTimeField);
		}
		{
			/*
			 * Invoice payer
			 */
			setPropertyHandler("invoice.payer", new AttributeCheckbox());
		}
		{	/*
			 * Time Relation
			 */
			AttributeMultipleResourceReferences<ServiceAgreement> tr = getTimeRelationEditor();
			setPropertyHandler("timerelationconstraint", tr);
		}
		{
			/*
			 * AllottedTime (empty or a decimal number)
			 */
			AttributeTextField allottedField = new AttributeTextField("|\\d+([\\.,]\\d+)?");
			allottedField.setDefaultText("Den samme som planlagt");
			setPropertyHandler("allottedTime", allottedField);
		}
		{
			setPropertyHandler("inactivePeriods", new AttributeInactivePeriods(GuiConstants.text("INACTIVITYREASON")));
		}
	
		// The address field is kept in `geoLocationFields` as its only entry, at index 0.
		geoLocationFields.add(new AttributeGeoLocation(serviceManager));
		addAttributeInputField("address", geoLocationFields.get(0));
		
		/*
		 * DatePeriod start
		 */
		addAttributeInputField("dateperiodstart", firstDay);
		/*
		 * DatePeriod end
		 */
		addAttributeInputField("dateperiodend", lastDay);
		// Keeps the period ordered: a new start date becomes the end's minimum and a new end date
		// becomes the start's maximum. Any source other than `firstDay` is treated as `lastDay`.
		PropertyChangeListener pcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getPropertyName().equals("date")) {
					if (event.getSource().equals(firstDay)) {
						LocalDate d = firstDay.getLocalDate();
						lastDay.setMinSelectableDate(TimeUtility.asDate(d));
					} else {
						LocalDate d = lastDay.getLocalDate();
						firstDay.setMaxSelectableDate(TimeUtility.asDate(d));
					}
				}
			}	
		};
		firstDay.addPropertyChangeListener(pcl);
		lastDay.addPropertyChangeListener(pcl);
		// An empty end date is allowed, and `getEndDate` then yields null.
		lastDay.setEmptyDateAllowed(true);

		// A new agreement is shown as an orphan.
		showServiceAgreement(resource != null ? ServiceAgreementFamilyUtil.getType(resource) : ResourceFamilyMemberType.Orphan);
		showRotaVisits();
		// Runs after the panels exist and either loads the agreement's dates or clears both
		// fields.
		setPresetValues();
		
		setVisible(true);
	}
	
	private AttributeMultipleResourceReferences<ServiceAgreement> getTimeRelationEditor() {
		ServiceAgreementComboBox combo = new ServiceAgreementComboBox(serviceManager, false);
		// only records from current customer
		combo.setCustomer(customer.getId());

		AttributeTimeRelationReferences m = new AttributeTimeRelationReferences(
				serviceManager, this, combo, factory.getAttributeSetId(),
				"timerelationconstraint");
		return m;
	}

	protected void setPresetValues() {
		firstDay.setDate(resource != null ? resource.getStartDate() : null);
		lastDay.setDate(resource != null ? resource.getEndDate() : null);
	}
	
	@Override
	protected Map<String, String> getProperties() {
		// The panel writes its own entries into the same map the base class filled.
		Map<String, String> prop = super.getProperties();
		saPanel.setProperties(prop);
		return prop;
	}
	
	@Override
	protected List<String> getEditorTabs() {
		return Arrays.asList("editor", "editor2"); 
	}
	
	@Override
	protected boolean isInputValid() {
		// The rota panel is checked first, and the check stops at the first invalid part.
		if (rotaVisitPanel != null && !rotaVisitPanel.isInputValid())
			return false;
		if (saPanel != null && !saPanel.isInputValid())
			return false;
		return super.isInputValid();
	}
	
	@Override
	protected boolean hasInputChanged() {
		// The change check stops at the first part that reports a change.
		return hasRotaVisitsChanged() || hasServiceAgreementChanged();
	}
	
	protected boolean hasRotaVisitsChanged() {
		return (rotaVisitPanel != null && rotaVisitPanel.hasInputChanged());
	}
	
	protected boolean hasServiceAgreementChanged() {
		if (saPanel != null && saPanel.hasInputChanged())
			return true;
		return super.hasInputChanged();
	}

	@Override
	protected boolean createAction() {
		createServiceAgreement(saPanel, getProperties());
		return true;
	}
	
	@Override
	protected boolean saveAction() {
		// Rota visits are saved separately and before the agreement, each only if it changed.
		if (hasRotaVisitsChanged())
			rotaVisitPanel.save();
		if (hasServiceAgreementChanged()) 
			try {
				updateServiceAgreement(saPanel, getProperties());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		return true;
	}
	
	private LocalDate getStartDate() {
		// An empty start date falls back to today.
		return Optional.ofNullable(firstDay.getLocalDate())
				.orElse(LocalDate.now());
	}
	
	private LocalDate getEndDate() {
		return Optional.ofNullable(lastDay.getLocalDate())
				.orElse(null);
	}
	
	public void updateServiceAgreement(ServiceAgreementPanelAbstract saPanel, Map<String, String> properties) {
		createOrUpdateGeoLocations();
		ServiceAgreement sa = resource;
		// The modifier comes from the stored version, and the rebuilt agreement keeps the same id,
		// so it replaces the existing one.
		VersionModifier versionModifier = serviceManager.getVersionModifier(sa.getVersion());

		ServiceAgreement updated = buildServiceAgreement(sa.getId(), properties);
		serviceManager.getServiceAgreementService().setResource(updated, versionModifier);
	}

	private ServiceAgreement buildServiceAgreement(String id, Map<String, String> properties) {
		String desc = descriptionField.getText();
		int duration = saPanel.getDuration();
		return getUpdatedServiceAgreement(id, desc, duration, properties);
	}

	private ServiceAgreement getUpdatedServiceAgreement(String id, String desc, int duration, Map<String, String> properties){
		LocalDate start = getStartDate();
		LocalDate end = getEndDate();
		// `deliveryGroup` is added only when the panel's value differs from the current
		// agreement's. The map is copied first, so the caller's map stays unchanged.
		if (!Objects.equals( DeliveryGroupUtil.getDeliveryGroupId(resource), saPanel.getDeliveryGroup())){
			properties = new HashMap<>(properties);
			properties.put("deliveryGroup", saPanel.getDeliveryGroup());
		}
		VisitFrequency freq = saPanel.getVisitFrequency();
		Hours hours =saPanel.getHours();
		ServiceAgreement updated = ServiceAgreementFactory.createServiceAgreement( 
				id, start, end, customer, desc, 
				freq, hours, duration, 
				getGeoLocations(),
				properties, Version.getNullVersion());
		return updated;
	}

	private void createServiceAgreement(ServiceAgreementPanelAbstract saPanel, Map<String, String> properties) {
		createOrUpdateGeoLocations();

		// New agreements get a random UUID and the no-argument version modifier, unlike updates,
		// which use the stored version.
		String id = UUID.randomUUID().toString();
		ServiceAgreement updated = buildServiceAgreement(id, properties);
		serviceManager.getServiceAgreementService().setResource(updated, serviceManager.getVersionModifier());
	}
}
