/*
 * Fixes the shared violation-state action to Accepted, so it is offered for any violation not yet
 * accepted.
 */
package dk.jalrolix.dispatch.gui.actions.violation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.ViolationState;

public class SetViolationStateApproved extends SetViolationStateAbstractAction {

	public static final String ID = "violatonAccepted";

	public SetViolationStateApproved(ServiceManager sm) {
		super(ID, sm, ViolationState.Accepted);
	}
}
