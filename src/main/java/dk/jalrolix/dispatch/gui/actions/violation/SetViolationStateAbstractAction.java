/*
 * Base action that moves a violation to one fixed target state, given by the subclass constructor
 * and kept in state.
 */
package dk.jalrolix.dispatch.gui.actions.violation;

import dk.jalrolix.dispatch.gui.actions.AbstractAction;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationFactory;
import dk.jalrolix.dispatch.validation.ViolationState;

import java.time.LocalDate;

import javax.swing.JComponent;

public abstract class SetViolationStateAbstractAction extends AbstractAction<Violation> {

	private ViolationState state;

	public SetViolationStateAbstractAction(String id, ServiceManager sm, ViolationState state) {
		super(id, sm);
		this.state = state;
	}

	/**
	 * Offered only when the violation is not already in the target state, so a violation never
	 * gets re-set to the state it has.
	 */
	@Override
	public boolean isEligible(Violation v, LocalDate day) {
		return v.getState() != state;
	}

	/**
	 * Builds an updated violation in the target state and stores it through the validation
	 * service, passing a version modifier derived from the original resource.
	 */
	@Override
	public void performAction(Violation resource, JComponent component, LocalDate day) {
		Violation updated = ViolationFactory.changeState(resource, state);
		sm.getValidationService().setResource(updated, getVersionModifier(resource));
	}
}
