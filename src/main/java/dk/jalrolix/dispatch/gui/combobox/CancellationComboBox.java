package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.attributes.CancellationName;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

/**
 * Comboboks for Cancellation resources and subclasses
 *
 *
 */
public class CancellationComboBox extends ResourceComboBox<Cancellation> {
	/**
	 *
	 * @param sm
	 *            Service manager
	 * @param addHandler
	 *            True, if the combo should add a default change handler.
	 */
	public CancellationComboBox(ServiceManager sm, boolean addHandler) {
		super(sm, new CancellationName(), sm.getCancellationService(), addHandler);
		// Cancellations are listed without filtering by resource group.
		setFilterByResourceGroup(false);
		// An empty selection is allowed, so no cancellation need be chosen.
		allowNullSelection();
	}
}
