/*
 * Toolbar for the per-employee duty roster. The employee combo box and the from/to selectors drive
 * DutyRosterTableModel: selecting an employee calls setEmployee, and date changes call
 * applyFilter. The to-date is kept within 40 days of the from-date. Bulk buttons move selected
 * logs between approval statuses or request a recalculation, each running off the event thread
 * with the refresh state switched on and off around it. The constructor also installs a worktime
 * formatter built from the gui_config property.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogApprovalStatus;
import dk.jalrolix.dispatch.activity.ActivityLogFactory;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.attributes.ActivityLogTime;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.actions.DeleteActivityLogAction;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DutyRosterDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * ResourceTableToolbar for duty roster table. This toolbar is extended because
 * bulk operations should be available when a certain employee is selected and a
 * from - to - date range is set.
 * 
 * Also, filtering on date range only may result in the list of resources
 * becomming huge - so this should be avoided.
 *
 */
public class DutyRosterTabToolbar extends ResourceByDateTableToolbar<ActivityLog> {
	/**
	 * The same object as the base model, kept under its concrete type so that applyFilter and
	 * setEmployee can be called on it.
	 */
	private DutyRosterTableModel myModel;
	protected JButton markSubmittedButton;
	protected JButton markUnSubmittedButton;
	protected JButton approveAllButton;
	protected JButton refreshButton;
	/**
	 * getPopupMenu uses this to leave out the status and reset items for logs on external
	 * worktime.
	 */
	private WorktimeAgreedUtil workTimeUtil;

	protected EmployeeComboBox employeeComboBox;

	public DutyRosterTabToolbar(ResourceTable<ActivityLog> table, DutyRosterTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);

		// The employee combo box already scopes the table, so the resource group filter is turned
		// off.
		enableResourceGroupFilter(false);

		this.myModel = model;

		workTimeUtil = new WorktimeAgreedUtil((ResourceProvider) serviceManager.getEmployeeService(),
				serviceManager.getActivityService());

		// The callback installs an ActivityLogTime formatter whenever it receives the configured
		// worktimeFormat value.
		PropertySetValueMonitor.getStringValueMonitor(serviceManager.getPropertyService(), "gui_config",
				"worktimeFormat", null).setAndFireCallback(format -> {
					if (format != null) {
						try {
							// Validates the configured format before installing it
							String.format(format, 60.0, 15);

							// The formatter passes the minutes as fractional hours and then as
							// whole hours. For example, 90 minutes gives 1.5 and 1, so "%.2f"
							// renders "1.50".
							ActivityLogTime
									.setFormatter(time -> String.format(format, time.intValue() / 60.0, time.intValue() / 60));
						} catch (IllegalFormatException ex) {
							// A format that fails the trial call, such as "%d" applied to the
							// double 60.0, falls back to the null formatter, the same as an absent
							// value.
							ActivityLogTime.setFormatter(null);
						}
					} else {
						ActivityLogTime.setFormatter(null);
					}
				});

		setComponentList(getDutyRosterToolbarComponents());
	}

	/**
	 * Together with getDefaultDateTo this opens on the whole current month, which fits within the
	 * 40-day limit.
	 */
	@Override
	protected LocalDate getDefaultDate() {
		return LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
	}

	@Override
	protected LocalDate getDefaultDateTo() {
		return LocalDate.now().with(TemporalAdjusters.lastDayOfMonth());
	}

	@Override
	protected void dateChanged(LocalDate d) {
		LocalDate to = dateSelectorTo.getLocalDate();
		// If the old to-date is more than 40 days past the new from-date, it is cleared, and the
		// model's applyFilter then returns without fetching until a new to-date is chosen. If the
		// to-date falls before the from-date, it is moved up to the from-date.
		if (to != null && to.isAfter(d.plusDays(40))) {
			dateSelectorTo.setDate((LocalDate) null);
		} else if (to != null && to.isBefore(d)) {
			dateSelectorTo.setDate(d);
		}
		// Stops the picker from offering a to-date more than 40 days after the from-date.
		dateSelectorTo.setMaxSelectableDate(TimeUtility.asDate(d.plusDays(40)));

		applyFilter();
	}

	@Override
	protected void dateToChanged(LocalDate d) {
		applyFilter();
	}

	protected List<Component> getDutyRosterToolbarComponents() {
		// Each button action is wrapped by getActionListener, so the work runs asynchronously.
		ActionListener markSubmittedActionListener = getActionListener(() -> reportResource());
		ActionListener markUnSubmittedActionListener = getActionListener(() -> unreportResource());
		ActionListener approveActionListener = getActionListener(() -> approveResources());
		ActionListener refreshActionListener = getActionListener(() -> refreshResourceSource());
		markSubmittedButton = createButton(GuiConstants.markSentToBillingSystem(), markSubmittedActionListener);
		markUnSubmittedButton = createButton(GuiConstants.markUnSentToBillingSystem(), markUnSubmittedActionListener);
		approveAllButton = createButton(GuiConstants.approveSelected(), approveActionListener);
		refreshButton = createButton(GuiConstants.refreshInvoice(), refreshActionListener);

		// The three status buttons start hidden, and only the refresh button shows at first.
		markSubmittedButton.setVisible(false);
		markUnSubmittedButton.setVisible(false);
		approveAllButton.setVisible(false);
		

		employeeComboBox = new EmployeeComboBox(serviceManager, true);
		// Passes the current dates along. The model clears its list first and fetches only when
		// the employee and both dates are non-null.
		employeeComboBox.addSelectionListener(resource -> myModel.setEmployee(resource, dateSelector.getLocalDate(),
				dateSelectorTo.getLocalDate()));

		List<Component> list = new LinkedList<>();
		list.add(employeeComboBox);
		list.add(dateSelectorLabel);
		list.add(dateSelector);
		list.add(dateSelectorToLabel);
		list.add(dateSelectorTo);
		list.add(filterLabel);
		list.add(filterText);
		list.add(reportCombo);
		list.add(reportButton);
		list.add(exportButton);
		list.add(approveAllButton);
		list.add(markSubmittedButton);
		list.add(markUnSubmittedButton);
		list.add(refreshButton);
		return list;
	}

	protected void applyFilter() {
		myModel.applyFilter(dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
	}

	/**
	 * The work runs on a CompletableFuture worker. Exceptions are printed and swallowed so that
	 * refreshStateChanged(false) still runs after refreshStateChanged(true).
	 */
	private ActionListener getActionListener(Runnable r) {
		return e -> CompletableFuture.runAsync(() -> {
			refreshStateChanged(true);
			try {
				r.run();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			refreshStateChanged(false);
		});
	}

	protected void reportResource() {
		for (ActivityLog dar : getSelectedResources()) {
			// Only Approved logs become ApprovedAndReported. The copy is built with the null
			// version and saved through a modifier for the source log's version.
			if (ActivityLogApprovalStatus.getStatus(dar) == ActivityLogApprovalStatus.Approved) {
				Map<String, String> propUpdate = ActivityLogApprovalStatus
						.setStatus(null, ActivityLogApprovalStatus.ApprovedAndReported);
				ActivityLog r = ActivityLogFactory.createActivityLog(dar, propUpdate, Version.getNullVersion());
				serviceManager.getActivityService().setResource(r, serviceManager.getVersionModifier(dar.getVersion()));
			}
		}
	}

	protected void unreportResource() {
		for (ActivityLog dar : getSelectedResources()) {
			// Reverses reporting: only ApprovedAndReported logs go back to ReadyForApproval.
			if (ActivityLogApprovalStatus.getStatus(dar) == ActivityLogApprovalStatus.ApprovedAndReported) {
				Map<String, String> propUpdate = ActivityLogApprovalStatus
						.setStatus(null, ActivityLogApprovalStatus.ReadyForApproval);
				ActivityLog r = ActivityLogFactory.createActivityLog(dar, propUpdate, Version.getNullVersion());
				serviceManager.getActivityService().setResource(r, serviceManager.getVersionModifier(dar.getVersion()));
			}
		}
	}

	protected void approveResources() {
		for (ActivityLog dar : getSelectedResources()) {
			// ReadyForApproval and Pending logs become Approved; logs with any other status are
			// left unchanged.
			if (Arrays.asList(ActivityLogApprovalStatus.ReadyForApproval, ActivityLogApprovalStatus.Pending)
					.contains(ActivityLogApprovalStatus.getStatus(dar))) {
				Map<String, String> propUpdate = ActivityLogApprovalStatus.setStatus(null,
						ActivityLogApprovalStatus.Approved);
				ActivityLog r = ActivityLogFactory.createActivityLog(dar, propUpdate, Version.getNullVersion());
				serviceManager.getActivityService().setResource(r, serviceManager.getVersionModifier(dar.getVersion()));
			}
		}
	}

	protected void refreshResourceSource() {
		for (ActivityLog al : getSelectedResources()) {
			// Recalculates once per selected log, so two selected logs with the same employee and
			// date trigger two recalculations.
			serviceManager.getActivityService().recalcActivityLogBySourceId(Employee.class, al.getSourceId(),
					al.getDate());
		}
	}

	@Override
	protected void resourceClicked(ActivityLog r, MouseEvent e) {
		Employee emp = serviceManager.getEmployeeService().getResource(r.getSourceId());

		String title = GuiConstants.editDutyRoster() + ": " + EmployeeFactory.getNameWithLogin(emp) + " - "
				+ GuiConstants.dateFormat(r.getDate());

		new DutyRosterDialog(table, r, serviceManager, title) {
			@Override
			protected List<String> getEditorTabs() {
				return Arrays.asList(new String[] { "vagtplan-editor" });
			}
		};
	}

	@Override
	protected JMenu getPopupMenu(ActivityLog al) {
		JMenu popupMenu = super.getPopupMenu(al);

		// Logs on external worktime get only the base menu, without the status submenu or the
		// reset action.
		if(workTimeUtil.useExternalWorktime(al)) {
			return popupMenu;
		}
		
		// Captured now, so the menu actions apply to the rows selected when the menu opened.
		List<ActivityLog> selected = getSelectedResources();
		JMenu statusMenu = new JMenu("Sæt status");
		
		JMenuItem submenu = new JMenuItem(GuiConstants.usingScheduledWorktime());
		submenu.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent arg0) {
			for (ActivityLog log : selected) {
				VersionModifier vm =  serviceManager.getVersionModifier(log.getVersion());
				// A null onDuty is the choice behind the scheduled-worktime label.
				serviceManager.getActivityService().setResourceProperty(log.getId(), "onDuty", null, vm);
				}
			}
		});
		statusMenu.add(submenu);		
		// Separates the scheduled-worktime item from the off-duty activity types below it.
		statusMenu.addSeparator();

		for (ActivityType activity : serviceManager.getActivityTypeService().getResources()) {
			if (activity.isOffDuty()) {
				submenu = new JMenuItem(activity.getName());
				submenu.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						for (ActivityLog log : selected) {
							VersionModifier vm = serviceManager.getVersionModifier(log.getVersion());
							serviceManager.getActivityService().setResourceProperty(log.getId(), "onDuty", activity.getId(), vm);
						}
					}
				});
				statusMenu.add(submenu);
			}
		}
		
		
		popupMenu.add(statusMenu);

		// Adds a DeleteActivityLogAction for the clicked log under the label "nulstil".
		ActionUtil.popupAdd(popupMenu, new DeleteActivityLogAction(serviceManager),al, "nulstil");
		return popupMenu;
	}

}
