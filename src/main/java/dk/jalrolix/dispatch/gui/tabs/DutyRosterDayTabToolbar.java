/*
 * Toolbar for the single-day duty roster. Choosing a date calls
 * DutyRosterDayTableModel.applyFilter, which refetches that day's logs. Row filtering applies the
 * resource group selection to each log's employee. Clicking a row opens a DutyRosterDialog with
 * one editor tab. The popup menu gains a status submenu that writes the "onDuty" property on every
 * selected log.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.dialogs.DutyRosterDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public class DutyRosterDayTabToolbar extends ResourceByDateTableToolbar<ActivityLog> {
	private DutyRosterDayTableModel myModel;

	public DutyRosterDayTabToolbar(ResourceTable<ActivityLog> table, DutyRosterDayTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		this.myModel = model;

		// Shows one date selector instead of a range, along with the text filter, report controls
		// and export.
		setComponentList(List.of(dateSelectorLabel, dateSelector, filterLabel, filterText, reportLable, reportCombo,
				reportButton, exportButton));
	}

	@Override
	protected LocalDate getDefaultDate() {
		// Any day of the current month yields the 1st of that month.
		return LocalDate.now().withDayOfMonth(1);
	}

	@Override
	protected void dateChanged(LocalDate d) {
		myModel.applyFilter(d);
	}

	@Override
	protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
		ActivityLog r = model.getResource(entry.getIdentifier());
		// When the log's source resolves to an employee, visibility follows the resource group
		// controller and the base filter is skipped; otherwise the base filter decides.
		Employee e = serviceManager.getEmployeeService().getResource(r.getSourceId());
		if (e != null) {
			return serviceManager.getResourceGroupController().isIncluded(e);
		}
		return super.sortFilter(entry);
	}

	@Override
	protected void resourceClicked(ActivityLog r, MouseEvent e) {
		Employee emp = serviceManager.getEmployeeService().getResource(r.getSourceId());

		String title = GuiConstants.editDutyRoster() + ": " + EmployeeFactory.getNameWithLogin(emp) + " - "
				+ GuiConstants.dateFormat(r.getDate());

		new DutyRosterDialog(table, r, serviceManager, title) {
			@Override
			protected List<String> getEditorTabs() {
				// Limits the dialog to the single editor tab named here.
				return Arrays.asList(new String[] { "vagtplan-editor" });
			}
		};
	}

	@Override
	protected JMenu getPopupMenu(ActivityLog al) {
		JMenu popupMenu = super.getPopupMenu(al);
		// The selection is captured when the menu is built, so the actions act on the rows
		// selected at that moment, not on any later selection.
		List<ActivityLog> selected = getSelectedResources();
		JMenu statusMenu = new JMenu("Sæt status");
		JMenuItem submenu = new JMenuItem(GuiConstants.usingScheduledWorktime());
		// Writing null to onDuty is the choice behind the scheduled-worktime label.
		submenu.addActionListener(x -> {
			for (ActivityLog log : selected) {
				// Each log gets a modifier for its own version, so every update is tied to the
				// version that was loaded.
				VersionModifier vm = serviceManager.getVersionModifier(log.getVersion());
				serviceManager.getActivityService().setResourceProperty(log.getId(), "onDuty",
						null, vm);
			}
		});
		statusMenu.add(submenu);

		// Adds one item per off-duty activity type, and each item stores that type's id in onDuty.
		for (ActivityType activity : serviceManager.getActivityTypeService().getResources()) {
			if (activity.isOffDuty()) {
				submenu = new JMenuItem(activity.getName());
				submenu.addActionListener(x -> {
					for (ActivityLog log : selected) {
						VersionModifier vm = serviceManager.getVersionModifier(log.getVersion());
						serviceManager.getActivityService().setResourceProperty(log.getId(),
								"onDuty", activity.getId(), vm);
					}
				});
				statusMenu.add(submenu);
			}
		}

		popupMenu.add(statusMenu);
		return popupMenu;
	}
}
