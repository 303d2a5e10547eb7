/*
 * Toolbar for the planning command statistics table, with "from" and "to" date selectors. A change
 * to either date calls applyDateFilter, which by default passes both dates to the model.
 * Subclasses can override applyDateFilter to filter more models, and getToolbarComponents to
 * choose the controls.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Component;
import java.time.LocalDate;
import java.util.List;

public class PlanningStatisticsTabToolbar extends ResourceByDateTableToolbar<ActivityLog> {

	/**
	 * Kept with its specific type so applyFilter can be called on it.
	 */
	private PlanningStatisticsTableModel myModel;

	public PlanningStatisticsTabToolbar(ResourceTable<ActivityLog> table, PlanningStatisticsTableModel model,
			ServiceManager serviceManager) {
		super(table, model, serviceManager);
		this.myModel = model;

		// by default there is no "to" date in this toolbar
		dateSelectorTo.setDate((LocalDate) null);

		// This runs after the "to" date is cleared and calls an overridable method, so a
		// subclass's component list is used.
		setComponentList(getToolbarComponents());
	}
	
	protected List<Component> getToolbarComponents() { // may be overridden by subclass
		return List.of(dateSelectorLabel, dateSelector, dateSelectorToLabel, dateSelectorTo, filterLabel, filterText,
				reportCombo, reportButton, exportButton);
	}

	@Override
	protected void dateChanged(LocalDate date) {
		applyDateFilter();
	}

	@Override
	protected void dateToChanged(LocalDate date) {
		applyDateFilter();
	}

	protected void applyDateFilter() {
		// Either date may be null; the "to" date starts out null.
		myModel.applyFilter(dateSelector.getLocalDate(), dateSelectorTo.getLocalDate());
	}

}
