/*
 * Provides the create/edit dialog for an employee on top of the generic resource dialog. setupGui
 * registers a handler for each editable property and adds the name, address, login and optional
 * access-text rows. The constructor then fills the address fields and looks up the login user
 * linked to the employee's id. Saving or creating first stores each address, then builds an
 * Employee from the name, the non-empty addresses and the property map, and hands it to the
 * employee service. For an existing employee, a calendar tab with a route plan panel is added
 * later on the event thread, and removeEventHandlers detaches that panel from the employee.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.attributes.EmployeePositionReportingState;
import dk.jalrolix.dispatch.gui.ControlPanel;
import dk.jalrolix.dispatch.gui.PrintableJPanel;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.attributes.AttributeCombobox;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.attributes.AttributeHourSchedule;
import dk.jalrolix.dispatch.gui.attributes.AttributeInactivePeriods;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeJButtom;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResourceReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.attributes.AttributeQualificationReferences;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.authentication.UserEditDialog;
import dk.jalrolix.dispatch.gui.combobox.ActivityTypeComboBox;
import dk.jalrolix.dispatch.gui.combobox.ContractComboBox;
import dk.jalrolix.dispatch.gui.combobox.QualificationComboBox;
import dk.jalrolix.dispatch.gui.combobox.RoleComboBox;
import dk.jalrolix.dispatch.gui.dayroute.RoutePlanPanel;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionControllerDummy;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitDisplayMode;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.userauthentication.User;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class EmployeeDialog extends ResourceDialog<Employee> {
	
	private AttributeTextField nameField;
	private List<AttributeGeoLocation> geoLocationFields = new LinkedList<AttributeGeoLocation>();
	private AttributeJButtom createUpdateUser;
	private User user;
	private RoutePlanPanel rp;
	
	/**
	 * Shared by every EmployeeDialog. setupGui reads it once, so it only affects dialogs built
	 * after the setter is called.
	 */
	private static Function<Employee,String> accessDescription;
	
	
	public static void setAccessDescription(Function<Employee,String> f) {accessDescription = f;}
	
	@Override
	protected List<String> getEditorTabs() {
		return Arrays.asList(new String[]{"editor", "editorWorkSchedule", "editor3"});
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes", "unlikely-arg-type" })
	protected void setupGui(){
		// The pattern .+ matches only text with at least one character and no line break.
		nameField  = new AttributeTextField(".+");
		
		AttributeMultipleResourceReferences<Qualification> m = new AttributeQualificationReferences(
				serviceManager, this, new QualificationComboBox(serviceManager, false),factory.getAttributeSetId(),"qualifications");
		setPropertyHandler("qualifications",m);
		
		AttributeMultipleResources<Role> rm = new AttributeMultipleResources(
				this, new RoleComboBox(serviceManager, false),factory.getAttributeSetId(),"roles");
		setPropertyHandler("roles",rm);
		
		addAttributeInputField("resourcegroup",resourceGroupCombo);
		
		setPropertyHandler("contract", new ContractComboBox(serviceManager, false));

		setPropertyHandler("inactivePeriods", new EmployeeAttributeInactivePeriods()); 
		addAttributeInputField("name", nameField);

        setPropertyHandler("useExternalDutyRoster", new AttributeDate());
		
		setPropertyHandler("positionReportingState", new AttributeCombobox(EmployeePositionReportingState.PositionReportingState.values(),"positionReportingState"));
		
		setPropertyHandler("workSchedule", new AttributeHourSchedule(true));
		addPropertyFields();
		
		
		// One address field is created per stored geo location of the employee, and at least one.
		// The constructor loads at most as many locations as there are fields.
		int addressCount = resource != null ? Math.max(1, resource.getGeoLocations().size()) : 1;
		// Every row is added under the same "address" key. For example, three stored locations
		// give three rows, and a new employee gets one empty row.
		for (int i = 0; i < addressCount; i++) {
			geoLocationFields.add(new AttributeGeoLocation(serviceManager));
			addAttributeInputField("address",geoLocationFields.get(i));
		}
				
		
		createUpdateUser = new AttributeJButtom();
		createUpdateUser.addActionListener(this::handleEmployee);
		addAttributeInputField("login",createUpdateUser);
		
		// The text is cut to 100 characters, with "..." appended when longer. A 150-character text
		// shows its first 100 characters followed by "...".
		if (accessDescription != null) {
			String access= accessDescription.apply(resource);
			JLabel lastRequest = new JLabel(access.substring(0, Math.min(access.length(), 100))+(access.length()>100?"...":""));
			addInputField("Sidste adgang",lastRequest);
		}
		
		// The calendar tab is built only for an existing employee. invokeLater defers both the tab
		// and the creation of rp until the current event-thread work has finished.
		if (resource != null && tabbedPane != null) {
			SwingUtilities.invokeLater(() -> {
				tabbedPane.addTab(GuiConstants.customer_calendar(), getCalendarView());
			});
		}
	}
	
	/**
	 * Opens the login editor in UPDATE mode when a user is already linked, and in CREATE mode
	 * otherwise. The result is read as soon as setVisible returns.
	 */
	private void handleEmployee(ActionEvent e) {
		
		UserEditDialog createUpdateUserDialog;
		if (resource != null && user != null) {
			createUpdateUserDialog = new UserEditDialog(UserEditDialog.UserDialogType.UPDATE,user,resource.getId(), serviceManager.getUserAuthenticationService());
		} else {
			createUpdateUserDialog = new UserEditDialog(UserEditDialog.UserDialogType.CREATE,user,resource.getId(), serviceManager.getUserAuthenticationService());
		}
		createUpdateUserDialog.setLocationRelativeTo(this);
		createUpdateUserDialog.setVisible(true);
		User newUser = createUpdateUserDialog.getUser();
		if (newUser != null) {
			this.user = newUser; 
			createUpdateUser.setValue(user.getId());
		} else {
			this.user = null;
			createUpdateUser.setValue("");
		}
	}

	
	public EmployeeDialog(JComponent owner, ServiceManager serviceManager){
		this(owner, serviceManager, null);
	}
	
	public EmployeeDialog(JComponent owner, ServiceManager serviceManager, Employee employee){
		// The title is chosen by whether an employee was passed. setupGui must run before the
		// address fields can be filled below.
		super(owner, Employee.class, employee!=null?GuiConstants.editEmployee():GuiConstants.createEmployee(), serviceManager,employee);
		setupGui();
		if (employee != null) {
			List<GeoLocation> locations = employee.getGeoLocations();
			// Only min(stored, fields) locations are copied. setupGui created one field per stored
			// location, so each location normally gets its own field.
			IntStream.range(0, Math.min(locations.size(), geoLocationFields.size()))
			   			.forEach(i -> geoLocationFields.get(i).setGeoLocation(locations.get(i)));
			// The login user is found by using the employee id as its external system id.
			user = serviceManager.getUserAuthenticationService().getUserFromExternalSystemId(employee.getId());
			if (user != null) {
				createUpdateUser.setValue(user.getId());
			}
		}
		
		// The login button is shown only when editing. createAction enables and clicks it once the
		// new employee exists.
		createUpdateUser.setVisible(employee != null);
		
		setAsyncRequestEnabled(true);
		setVisible(true);	 	  
	}
	
	
	@Override
	protected void removeEventHandlers(){
		super.removeEventHandlers();
		// rp stays null until the calendar tab has been built. Passing null makes the panel stop
		// showing this employee.
		if (rp != null) {
			rp.showEmployee(null, true);
		}
	}
	
	/**
	 * Empty address fields are dropped. The remaining locations keep their field order.
	 */
	private List<GeoLocation> getGeoLocations() {
		return geoLocationFields.stream()
			.map(AttributeGeoLocation::getGeoLocation)
			.filter(Objects::nonNull)
			.collect(Collectors.toList());
	}
	
	/**
	 * Each field stores or updates its own location. This must happen before getGeoLocations, so
	 * the values read there are the stored ones.
	 */
	private void createOrUpdateGeoLocations() {
		geoLocationFields.forEach(gf -> gf.createOrUpdateGeoLocation());
	}
	
	protected String getEmployeeName() {
		// Edited text takes priority. Otherwise the stored full name is used. A new employee with
		// an untouched field yields null.
		if(nameField.hasInputChanged()) {
			return this.nameField.getText();
		} else if(this.resource != null) {
			return this.resource.getFullName();
		} else {
			return null;
		}
	}
	
	private Component getCalendarView() {
		PrintableJPanel p1 = new PrintableJPanel(new BorderLayout());
		ControlPanel controlPanel = new ControlPanel(serviceManager, WorkMode.Calendar,ControlPanel.Focus.Employee,  p1);
		
		
		rp = new RoutePlanPanel(
   			 serviceManager,
   			 controlPanel,
   			 new VisitActionControllerDummy(),
   			 VisitDisplayMode.TimeOfDay,
   			 WorkMode.Calendar,
   			 "employeeDialog"
   			);
		
		// In TimeOfDay mode the panel height is recorded and the received span is applied
		// unchanged. In any other mode a span starting at 0 is set, and its length is never below
		// 30.
		EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<ValueEventArgs<WhenDate>>() {
			@Override
			public void handle(Object source, ValueEventArgs<WhenDate> e) {
				When w = (When) e.getValue();
				double h = 0d;
				if(rp.getVisitDisplayMode()==VisitDisplayMode.TimeOfDay) {
					h = rp.getHeight();
					rp.setTimespan(w);
				} 
				if(rp.getVisitDisplayMode() != VisitDisplayMode.TimeOfDay) {
					int d = (int) ((double) w.getDuration() * ( ((double)rp.getHeight()) / h  ) );
					rp.setTimespan(new When(0, Math.max(d, 30)));	
				}
			}
		};
		
		// The panel starts on today's date.
		rp.setDateAndUpdatePanel(LocalDate.now(), true);
		
		rp.timespanChanged().addHandler(timespanHandler);
		
		rp.showEmployee(resource, false);
		
		// Choosing a date in the control panel reloads the route panel for that day and repaints
		// the dialog.
		controlPanel.dateSelected().addHandler((source, e) -> {
			LocalDate d = e.getValue();
			rp.setDateAndUpdatePanel(d, true);
			super.repaint();
		});
		
		// Resource selection is turned off and the work-mode selector is hidden, because the panel
		// is fixed to this one employee.
		controlPanel.enableResourceSelection(false);
		controlPanel.hideWorkModeSelection(true);
		p1.setBorder(null);
		p1.setBackground(Color.WHITE);
		p1.add(controlPanel, BorderLayout.NORTH);
		p1.add(rp, BorderLayout.CENTER);
		return p1;
	}
	
	protected boolean saveAction(){
	
		// The addresses are stored before the Employee is built from them.
		createOrUpdateGeoLocations();
		Map<String,String> prop = getProperties();
		// The modifier is based on the loaded version, and the employee keeps its existing id.
		VersionModifier versionModifier = serviceManager.getVersionModifier(this.resource.getVersion());
        Employee e = EmployeeFactory.createEmployee(this.resource.getId(), getEmployeeName(), getGeoLocations(),prop);
        serviceManager.getEmployeeService().setResource(e,versionModifier);
		return true;
	}

	protected boolean createAction(){
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		// A fresh random UUID becomes the id of the new employee.
		String employeeID = UUID.randomUUID().toString();
		Map<String,String> prop = getProperties();
		createOrUpdateGeoLocations();
        Employee e = EmployeeFactory.createEmployee(employeeID, getEmployeeName(),getGeoLocations(),prop);
        serviceManager.getEmployeeService().setResource(e,versionModifier);
        createUpdateUser.setEnabled(true);
        
        // The stored employee is read back into resource so that handleEmployee has an id to link.
        // The programmatic click then opens the login editor straight away, in CREATE mode because
        // no user is linked yet.
        resource = serviceManager.getEmployeeService().getResource(employeeID);
        createUpdateUser.doClick();
        return true;
	}
	
	/*
	 * Inactive periods editor whose reasons are limited to off-duty activity types
	 */
	private class EmployeeAttributeInactivePeriods extends AttributeInactivePeriods {

		public EmployeeAttributeInactivePeriods() {
			// The reason editor is labelled with the translated INACTIVITYREASON text.
			super(GuiConstants.text("INACTIVITYREASON"));
		}

		@Override
		public AttributeInput getReasonAttributeInput() {
			return new ActivityTypeComboBox(serviceManager, false) {
				@Override
				protected boolean acceptResource(ActivityType r) {
					// A type is offered only when it is off-duty and the base combo box also
					// accepts it.
					return  r.isOffDuty() && super.acceptResource(r);				
				}
			};
		}


	}
	

}
