/*
 * Deletes the stored history of a resource through the resource service that matches its runtime
 * class. Only users with the "config" profile are offered the action.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JComponent;

public class ResourceDeleteHistory extends AbstractAction<AbstractResource> {

	public static final String ID = "deleteHistory";
	
	public ResourceDeleteHistory(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(AbstractResource r, JComponent component, LocalDate day) {
		// The service is looked up by the concrete class of r, so this one action serves any
		// resource type that ServiceManager maps to a service.
		ServiceManager.getResourceService(r.getClass(), sm).deleteResourceHistory(r.getId());
	}

	@Override
	public boolean isEligible(AbstractResource r, LocalDate day) {
		// Must have config as profile
		return sm.hasUserProfile(Arrays.asList(new String[] { "config" }));
	}

}
