/*
 * Edits an employee's activity log for one duty. The constructor resolves the employee from the
 * log's source id and then that employee's contract, which setupGui needs to derive the activity
 * profile shown in the delta table. Worktime fields are bound by property key, with scheduled
 * worktime read-only. saveAction builds a new log from the resource and the edited properties and
 * stores it against the loaded version.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogApprovalStatus;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.ActivityProfile;
import dk.jalrolix.dispatch.activity.ActivityProfileUtil;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.ActivityProfileTable;
import dk.jalrolix.dispatch.gui.attributes.AttributeHoursMultiple;
import dk.jalrolix.dispatch.gui.combobox.ActivityTypeComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Map;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class DutyRosterDialog extends ResourceDialog<ActivityLog> {

	private Contract contract;
	private Employee employee;
	private ActivityLog activityLog;

	public DutyRosterDialog(JComponent owner, ActivityLog dar, ServiceManager serviceManager, String dialogtitle) {
		super(owner, ActivityLog.class, dialogtitle, serviceManager, dar);
		this.activityLog = dar;
		this.employee = serviceManager.getEmployeeService().getResource(dar.getSourceId());
		// Must run before setupGui, since both profile calculations and the table take this
		// contract.
		this.contract = ContractUtil.getContract(serviceManager.getContractService(), employee);
		setupGui();
		setVisible(true);
	}

	protected void setupGui() {
		AttributeHoursMultiple when = new AttributeHoursMultiple(true);
		when.setEditable(false);
		setPropertyHandler("scheduledWorktime", when);
		AttributeHoursMultiple agreed = new AttributeHoursMultiple(true);
		setPropertyHandler("agreedWorktime", agreed);
		AttributeHoursMultiple external = new AttributeHoursMultiple(true);
		setPropertyHandler("externalWorktime", external);
		AttributeHoursMultiple reported = new AttributeHoursMultiple(true);
		ActivityProfile ap;
		// An approved-and-reported log shows its final profile and any other status shows the
		// calculated one; the same flag is also passed to the table.
		boolean isApprovedAndReported = ActivityLogApprovalStatus.getStatus(activityLog) == ActivityLogApprovalStatus.ApprovedAndReported;
		if (isApprovedAndReported) {
			ap = ActivityProfileUtil.getFinalActivityProfileFromActivityLog(activityLog, this.contract);
		}
		else {
			ap = ActivityProfileUtil.getCalculatedActivityProfileFromActivityLog(activityLog, this.contract);
		}
		setPropertyHandler("reportedWorktime", reported);
		ActivityTypeComboBox activityComboBox = new ActivityTypeComboBox(serviceManager, false) {

			@Override
			protected boolean acceptResource(ActivityType r) {
				// Only off-duty activity types that also pass the base filter are offered; a null
				// selection is shown with the scheduled-worktime text set below.
				return r.isOffDuty() && super.acceptResource(r);
			}
		};
		activityComboBox.allowNullSelection();
		activityComboBox.setNullText(GuiConstants.usingScheduledWorktime());
		setPropertyHandler("onDuty", activityComboBox);

		setPropertyHandler("apDelta", new ActivityProfileTable(ap, this.contract, serviceManager.getActivityTypeService(), isApprovedAndReported));
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		Version v = resource.getVersion();
		Map<String, String> propertyUpdateMap = getProperties();
		VersionModifier vm = serviceManager.getVersionModifier(v);
		// The modifier is built from the loaded version, and the new log is created from the
		// existing resource, the edited property map and that same version.
		ActivityLog dar = ActivityLogFactory.createActivityLog(resource, propertyUpdateMap, resource.getVersion());
		serviceManager.getActivityService().setResource(dar, vm);
		return true;
	}

}
