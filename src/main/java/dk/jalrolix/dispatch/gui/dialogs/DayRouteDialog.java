/*
 * Shows a dialog for editing one day's instance of a route. The form has read-only name, date,
 * default-employee and calendar-lock fields, plus editable hours, transport mode, qualifications
 * and an optional substitute employee. The constructor captures the route, the header and the
 * service-center feature monitor before setupGui builds the form, because the form reads all
 * three. The substitute checkbox gates the employee combo. Stash routes refuse any employee, both
 * in the form and in isInputValid. saveAction rebuilds the header from the form and stores it
 * against the header's current version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteHeaderFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.gui.attributes.AttributeCheckbox;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeHoursMultiple;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeQualificationReferences;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.QualificationComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DayRouteDialog extends ResourceDialog<DayRouteHeader>{

    private Route route ;
    private DayRouteHeader dayroute;
    private EmployeeComboBox todaysEmployeeField;
    private AttributeCheckbox defaultEmployeeBox;
    private AttributeCheckbox lockedToCalendarBox;
    /**
     * Static, so one instance serves every dialog; it formats the header date as
     * day/month/four-digit year.
     */
    private static final ThreadLocalSimpleDateFormat formatter = new ThreadLocalSimpleDateFormat("dd/MM/yyyy");
    private FeatureConfigurationMonitor monitor;

    public DayRouteDialog(JComponent owner, DayRouteHeader dayroute, ServiceManager serviceManager) {
	// The title depends on whether the route is a service-center route; the header must be
	// non-null because its route is read before any check.
	super(owner, DayRouteHeader.class, RouteUtil.isServiceCenter(dayroute.getRoute())?GuiConstants.editServiceCenterRoute():GuiConstants.editRoute(), serviceManager,dayroute);
	route  = dayroute.getRoute();
	this.dayroute = dayroute;
	// Set before setupGui, which reads monitor.isEnabled() for the agreed-hours field.
	monitor = RouteUtil.getServiceCenterFeatureMonitor(serviceManager.getPropertyService());

	setupGui();
	setAsyncRequestEnabled(true);
	setVisible(true);
    }

    protected void setupGui() {
	JTextField field = new JTextField();
	field.setText(route.getName());
	field.setEditable(false);
	addInputField(GuiConstants.name(), field);

	field = new JTextField();
	field.setText(formatter.format(dayroute.getDate()));
	field.setEditable(false);
	addInputField(GuiConstants.date(), field);

	field = new JTextField();
	boolean activeOn = route.isActiveOn(dayroute.getDate());
	// The default employee is looked up only when the route is active on this date; otherwise null
	// is passed on, with "-" as the other argument for the name text.
	Employee employee = activeOn? serviceManager.getEmployeeService().getResource(route.getDefaultEmployee()):null;
	field.setText(EmployeeFactory.getNameWithLogin(employee, "-"));
	field.setEditable(false);
	addInputField(GuiConstants.defaultEmployee(), field);

	// Agreed hours take the service-center feature flag, while bookable hours below always pass
	// true.
	AttributeHoursMultiple agreed = new AttributeHoursMultiple(monitor.isEnabled());
	setPropertyHandler("when", agreed);

	AttributeHoursMultiple bookable = new AttributeHoursMultiple(true);
	setPropertyHandler("bookableWhen", bookable);

	defaultEmployeeBox = new AttributeCheckbox();
	// Ticked means a substitute replaces the default employee, so the box is the inverse of
	// isAssignedEmployeeDefault.
	defaultEmployeeBox.setSelected(!dayroute.isAssignedEmployeeDefault());
	defaultEmployeeBox.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent event) {
		todaysEmployeeField.setEnabled(defaultEmployeeBox.isSelected());
	    }
	});
	addInputField("Benyt afløser", defaultEmployeeBox);

	todaysEmployeeField = new EmployeeComboBox(serviceManager, false);
	todaysEmployeeField.setDutyDate(dayroute.getDate());
        todaysEmployeeField.allowNullSelection();
	final String emp = dayroute.getAssignedEmployeeId();
	// The stored employee is preselected only for a non-default assignment; otherwise the combo
	// starts empty, which allowNullSelection permits.
	if (!dayroute.isAssignedEmployeeDefault()) {
	    todaysEmployeeField.setSelectedResource(emp);
	}

	todaysEmployeeField.setEnabled(defaultEmployeeBox.isSelected());
	//Hack for stash; dont allow employee ever
	defaultEmployeeBox.setEnabled(!RouteUtil.isStash(route));
	todaysEmployeeField.setEnabled(defaultEmployeeBox.isSelected() && !RouteUtil.isStash(route));
	addInputField(GuiConstants.todaysEmployee(), todaysEmployeeField);

	// Make a checkbox that indicates if the route is involved in synch-ing
	// with the calendar service
	lockedToCalendarBox = new AttributeCheckbox();
	lockedToCalendarBox.setSelected(dayroute.isLockToCalendar());
	lockedToCalendarBox.setEnabled(false);
	addInputField(GuiConstants.lockedToCalendar(), lockedToCalendarBox);

	setPropertyHandler("transportMode", getTransportModeCombo());

	AttributeMultipleResourceReferences<Qualification> q = new AttributeQualificationReferences(serviceManager, this, new QualificationComboBox(serviceManager, false), factory.getAttributeSetId(), "qualifications");
	setPropertyHandler("qualifications", q);
	
	addPropertyFields();
    }

    protected AttributeCombobox getTransportModeCombo() {
	final AttributeCombobox transportMode = new AttributeCombobox(TransportMode.values());
	transportMode.allowNullSelection();
	transportMode.setNullText(GuiConstants.sameAsRoute());
	return transportMode;
    }

    @Override
    protected boolean isInputValid() {
        // For a stash route, input is valid only with no employee selected, so a stash route with
        // any employee chosen fails even when the base checks pass; other routes depend only on
        // base validation.
        return super.isInputValid() && ( ! RouteUtil.isStash(route) || (todaysEmployeeField.getSelectedResource() == null));

    }

    @Override
    protected boolean saveAction() {
	Employee e = null;
	// An unticked box leaves e null and passes true as the default flag; a ticked box takes the
	// combo's selection, which may still be null when nothing is chosen.
	if(defaultEmployeeBox.isSelected()){
	    e = todaysEmployeeField.getSelectedResource();
	}
	final DayRouteHeader drh = DayRouteHeaderFactory.createDayRouteHeader(dayroute, e, !defaultEmployeeBox.isSelected(), getProperties(),  Version.getNullVersion());

	// The new header carries the null version while the modifier is built from the loaded header's
	// version, tying the write to the version that was read.
	final VersionModifier vm = serviceManager.getVersionModifier(dayroute.getVersion());
	serviceManager.getDayRouteService().setResource(drh, vm);
	return true;
    }
}
