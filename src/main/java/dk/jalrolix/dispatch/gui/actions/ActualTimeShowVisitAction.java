/*
 * Menu action that turns the SHOW_ACTUAL_TIME filter on through the service manager. It is offered
 * only while the filter is off, so exactly one of it and the hide action is eligible at any time.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.dayroute.painters.VisitPainter;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

/**
 * Shows the visits on the planning board at their actual, registered time.
 */
public class ActualTimeShowVisitAction extends AbstractAction<ServiceVisit> {

	public static final String ID = "actualTimeShowVisitAction";

	public ActualTimeShowVisitAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public boolean isEligible(ServiceVisit v, LocalDate day) {
		return !sm.isFilterEnabled(VisitPainter.SHOW_ACTUAL_TIME);
	}

	@Override
	public void performAction(ServiceVisit v, JComponent component, LocalDate day) {
		// Only the filter flag changes; the visit, component and day arguments are not used.
		sm.setFilter(new Filter(VisitPainter.SHOW_ACTUAL_TIME, true));
	}

	@Override
	public String getTitle(ServiceVisit v) {
		return GuiConstants.showActualTime();
	}
}
