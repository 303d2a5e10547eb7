/*
 * Drives the visits tab of the violation view from a date selector. Each date change applies a
 * one-day visit filter, so only violations on ServiceVisit or DayRouteHeader origins whose range
 * overlaps that day are fetched. The popup menu adds approve and reactivate actions.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.Violation;

import java.time.LocalDate;
import java.util.List;

import javax.swing.JMenu;

public class ViolationsForVisitsTableToolbar extends ResourceByDateTableToolbar<Violation> {
	
	private ViolationTableModel myModel;
	
	public ViolationsForVisitsTableToolbar(ResourceTable<Violation> table, ViolationTableModel violationTableModel,
											ServiceManager serviceManager) {
		super(table, violationTableModel, serviceManager);
		myModel = violationTableModel;
		setComponentList(
			List.of(
				dateSelectorLabel,
				dateSelector,
				filterLabel,
				filterText,
				reportLable,
				reportCombo,
				reportButton,
				exportButton));
	}

	@Override
	protected String getDefaultDateText() {
		return "Vis advarsler for";
	}
	
	@Override
	protected LocalDate getDefaultDate() {
		// If today is the 17th, the selector starts at day 1 of the current month.
		return LocalDate.now().withDayOfMonth(1);
	}
	
	@Override
	protected void dateChanged(LocalDate d) {
		// This calls applyVisitFilter(d, d), which ignores a null date. A violation with no from
		// or to date is open on that side, so it still overlaps the day.
		myModel.applyVisitFilter(d);
	}

	@Override
	protected JMenu getPopupMenu(Violation v) {
		JMenu popupMenu = super.getPopupMenu(v);
		ActionUtil.popupAdd(popupMenu, "violatonAccepted", v,
                GuiConstants.approve());
		ActionUtil.popupAdd(popupMenu, "violatonRaised", v,
                GuiConstants.reactivate());
		return popupMenu;
	}

}
