/*
 * Edits or creates a route. The constructor stores the route and a service-center feature monitor,
 * then setupGui registers one property handler per route attribute, plus a default-employee combo
 * that sits outside the property handlers, and ties that combo to the stash checkbox. isInputValid
 * enforces the same stash rule. createAction and saveAction build the route with RouteFactory from
 * the selected employee's id and the collected properties, then pass it to the route service.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeDayGroup;
import dk.jalrolix.dispatch.gui.attributes.AttributeHourSchedule;
import dk.jalrolix.dispatch.gui.attributes.AttributeHoursMultiple;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.attributes.AttributeQualificationReferences;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.LocationComboBox;
import dk.jalrolix.dispatch.gui.combobox.QualificationComboBox;
import dk.jalrolix.dispatch.gui.combobox.RouteGroupComboBox;
import dk.jalrolix.dispatch.gui.combobox.TaskComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.route.RouteLocationBeforeAndAfter;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;

/**
 * Dialog for editing and creating {@link Route}s.
 *
 */
public class RouteDialog extends ResourceDialog<Route> {
	/**
	 * Kept so that setupGui, which runs later in the constructor, can pass it to
	 * AttributeDayGroup; it is null when a route is being created.
	 */
	private Route route;

	private EmployeeComboBox defaultEmployeeField;
	/**
	 * Shared by the stash rule in setupGui and by isInputValid.
	 */
	private AttributeCheckbox stash;

	private FeatureConfigurationMonitor monitor;

	/**
	 * RouteChildDialog overrides this to replace the single "editor" tab.
	 */
	protected List<String> getEditorTabs() {
		return Arrays.asList("editor");
	}

	public RouteDialog(ServiceManager serviceManager, JComponent mainPanel, String title) {
		this(serviceManager, null, mainPanel, title);
	}

	public RouteDialog(ServiceManager serviceManager, Route route, JComponent mainPanel, String title) {
		super(mainPanel, Route.class, title, serviceManager, route);

		// Both fields must be set before setupGui runs: it calls monitor.isEnabled() and passes
		// route to AttributeDayGroup.
		this.route = route;
		this.monitor = RouteUtil.getServiceCenterFeatureMonitor(serviceManager.getPropertyService());

		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);

		defaultEmployeeField = new EmployeeComboBox (serviceManager, false) {
			@Override
			protected boolean showAdditionalInformation() {
				return true;
			}
			
			@Override
			protected String asyncGetAddtionalInformation(Employee e) {
				// Runs for each listed employee; for example, routes named North and East give
				// "(North,East)", and no routes give an empty string.
				List<Route> assignedTo = serviceManager.getRouteService().getResourcesBySource(Employee.class, e.getId());
				String s = assignedTo.isEmpty()? "": "("+ assignedTo.stream().map(Route::getName).collect(Collectors.joining(",")) + ")";
				return s;
			}
		};
		// Null selection lets a route have no default employee, which the stash rule needs.
		defaultEmployeeField.allowNullSelection();

		stash = new AttributeCheckbox();
		
		// The multi-hour editor's mode follows whether the service-center feature is enabled at
		// the moment the dialog is built.
		setPropertyHandler(/*key*/ 		"when",
				new AttributeHoursMultiple(monitor.isEnabled()));
		
		setPropertyHandler(/*key*/ 	"whenSchedule",
				new AttributeHourSchedule(false));

		setPropertyHandler(/*key*/ 	"bookableSchedule",
				new AttributeHourSchedule(false));

		// Only "1" and "2" are offered; because null selection is allowed, the property can also
		// stay unset.
		LinkedList<String> options = new LinkedList<>();
		options.addAll(Arrays.asList("1", "2"));
		AttributeCombobox activteChildren = new AttributeCombobox(options, "activeChildren");
		activteChildren.allowNullSelection();
 		setPropertyHandler(/*key*/ 		"activeChildren", activteChildren);
		
		// This value is read directly in createAction and saveAction and passed to RouteFactory as
		// the employee id.
		addAttributeInputField("defaultemployee", defaultEmployeeField);
		
		setPropertyHandler(/*key*/ 		"shared",
				new AttributeCheckbox());
		
		setPropertyHandler(/*key*/ 		"stash",
				stash);
		
		setPropertyHandler(/*key*/ 		"ActiveOnDayGroups",
				new AttributeDayGroup(route));
		
		// Route groups use the generic reference editor; qualifications below use the
		// qualification-specific subclass.
		AttributeMultipleResourceReferences<RouteGroup> m = new  AttributeMultipleResourceReferences<>(serviceManager, this, new RouteGroupComboBox(serviceManager,false), factory.getAttributeSetId(), "groups");
		setPropertyHandler(/*key*/ 		"groups",
				m);

		AttributeMultipleResources<Employee> cm = 			new AttributeMultipleResources<>(
				/* dialog */	this,
				/* combo */		new EmployeeComboBox(serviceManager,false),
				/* attrSetId */ factory.getAttributeSetId(),
				/* type */		"associatedEmployees");
		
		setPropertyHandler("associatedEmployees", cm);
		
		setPropertyHandler("routeCustomer", getCustomerCombo());
		
		setPropertyHandler("location", getLocationCombo());
		
		setPropertyHandler("transportMode", getTransportModeCombo());
		
		setPropertyHandler("locationBeforeRoute", getLocationBeforeCombo());
		
		setPropertyHandler("locationAfterRoute", getLocationAfterCombo());

		AttributeMultipleResourceReferences<Qualification> q = new  AttributeQualificationReferences(serviceManager, this, new QualificationComboBox(serviceManager,false), factory.getAttributeSetId(), "qualifications");
		setPropertyHandler(
				/* key */		"qualifications",
				q);
		
		addPropertyFields();
		
		// stash rule
		Runnable stashEmployeeRule = () -> {
			if (stash.isSelected())
				defaultEmployeeField.setSelectedResource(null);
			
			defaultEmployeeField.setEnabled(!stash.isSelected());
		};
		
		stash.addActionListener(e -> stashEmployeeRule.run());
		// Applied once right away, so the combo matches the checkbox's starting state before any
		// click.
		stashEmployeeRule.run();
	}
	
	protected boolean isInputValid() {
		// Valid only if the base checks pass and a stashed route has no default employee; an
		// unstashed route may have any employee or none.
		return super.isInputValid() && (!stash.isSelected() || defaultEmployeeField.getSelectedResource() == null);
	}
	
	/**
	 * This helper and the three below build combos that allow no selection and label that choice
	 * with GuiConstants.undefined(), so these route properties can stay empty.
	 */
	private CustomerComboBox getCustomerCombo() {
		TaskComboBox customerComboBox = new TaskComboBox(serviceManager, false);
		customerComboBox.allowNullSelection();
		customerComboBox.setNullText(GuiConstants.undefined());
		return customerComboBox;
	}
	
	private LocationComboBox getLocationCombo() {
		LocationComboBox comboBox = new LocationComboBox(serviceManager, false);
		comboBox.allowNullSelection();
		comboBox.setNullText(GuiConstants.undefined());
		return comboBox;
	}
	
	private AttributeInput getLocationBeforeCombo() {
		// The before and after combos offer the same RouteLocationBeforeAndAfter values, but each
		// property gets its own instance.
		AttributeCombobox locationBefore = new AttributeCombobox(RouteLocationBeforeAndAfter.values());
		locationBefore.allowNullSelection();
		locationBefore.setNullText(GuiConstants.undefined());
		return locationBefore;
	}
	
	private AttributeInput getLocationAfterCombo() {
		AttributeCombobox locationAfter = new AttributeCombobox(RouteLocationBeforeAndAfter.values());
		locationAfter.allowNullSelection();
		locationAfter.setNullText(GuiConstants.undefined());
		return locationAfter;
	}
	
	protected AttributeCombobox getTransportModeCombo() {
		AttributeCombobox transportMode = new AttributeCombobox(TransportMode.values());
		transportMode.allowNullSelection();
		transportMode.setNullText(GuiConstants.undefined());
		return transportMode;
	}

	@Override
	protected boolean createAction() {
		Route r;
		Employee emp = defaultEmployeeField.getSelectedResource();
		// With no employee selected, the factory gets a null employee id; no route id is passed
		// here, unlike in saveAction.
		r = RouteFactory.createRoute(emp!=null?emp.getId():null, getProperties());
		serviceManager.getRouteService().setResource(r, serviceManager.getVersionModifier());
		return true;
	}

	@Override
	protected boolean saveAction() {
		Route r;
		Employee emp = defaultEmployeeField.getSelectedResource();
		Version v = resource.getVersion();
		// The modifier is built from the loaded route's version, and the rebuilt route reuses
		// resource.getId().
		VersionModifier vm = serviceManager.getVersionModifier(v);
		r = RouteFactory.createRoute(resource.getId(), emp!=null?emp.getId():null, getProperties());
		serviceManager.getRouteService().setResource(r, vm);
		return true;
	}
}
