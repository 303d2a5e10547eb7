/*
 * Lets a system administrator make the day-route panel touch all its visits; the header passed in
 * is never read.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayRoutePanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

public class TouchAllVisitsAction extends
		AbstractAction<DayRouteHeader> {

	public static final String ID = "touchAllVisitsAction";
	
	public TouchAllVisitsAction(ServiceManager sm) {
		super(ID, sm);
	}


	@Override
	public void performAction(DayRouteHeader v, JComponent component, LocalDate day) {
		// The component must be a DayRoutePanel; any other component raises a ClassCastException
		// here.
		DayRoutePanel panel = (DayRoutePanel)component;
		panel.touchVisits();
	}

	@Override
	public boolean isEligible(DayRouteHeader resource, LocalDate day) {
		return sm.isSystemAdmin();
	}
}
