package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.panel.DayRoutePanel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;

import javax.swing.JComponent;

/**
 * An action for canceling all ongoing tentative changes. Performs a
 * {@link DayRoutePanel#rollbackTentativeVisits()} on the component, which
 * must be a {@link DayRoutePanel}.
 *
 */
public class CancelAllTentativeChangesAction extends AbstractAction<DayRouteHeader> {

	public static final String ID = "cancelAllTentativeChangesAction";

	public CancelAllTentativeChangesAction(ServiceManager sm) {
		super(ID, sm);
	}

	/**
	 * The header argument is not used; all tentative changes on the panel are rolled back.
	 */
	@Override
	public void performAction(DayRouteHeader v, JComponent component, LocalDate day) {
		// Throws ClassCastException if the component is not a DayRoutePanel.
		DayRoutePanel panel = (DayRoutePanel) component;
		panel.rollbackTentativeVisits();
	}
}
