/*
 * Fixes the shared violation-state action to Raised, so it is offered for any violation not yet
 * raised.
 */
package dk.jalrolix.dispatch.gui.actions.violation;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.ViolationState;

public class SetViolationStateRaised extends SetViolationStateAbstractAction {

	public static final String ID = "violatonRaised";

	public SetViolationStateRaised(ServiceManager sm) {
		super(ID, sm, ViolationState.Raised);
	}
}
