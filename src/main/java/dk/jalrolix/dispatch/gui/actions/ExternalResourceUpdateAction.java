/*
 * Requests a re-export of a resource by lowering its integer external version property by one. The
 * write goes through whichever resource service ServiceManager returns for the resource's runtime
 * class.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * An action for requesting an update of an external resource by decrementing
 * its external version property.
 *
 */
public class ExternalResourceUpdateAction extends AbstractAction<AbstractResource> {

	public static final String ID = "requestExternalResourceUpdate";
	
	private static final String EXPORTEXTERNALVERSION = "curaVersion";
	
	@SuppressWarnings("unchecked")
	public ExternalResourceUpdateAction(ServiceManager sm) {
		super(ID, sm);
	}

	@Override
	public void performAction(AbstractResource r, JComponent component, LocalDate day) {
		VersionModifier versionModifier = getVersionModifier(r);
		// isEligible requires a parsable value, so unboxing here assumes the eligibility check has
		// passed.
		int v = getExternalVersion(r);
		
		@SuppressWarnings("rawtypes")
		ResourceService service = ServiceManager.getResourceService(r.getClass(), sm);
		
		// For example, a stored value of 7 is written back as 6, and 0 becomes -1, which
		// getExternalVersion still parses.
		service.setResourceProperty(r.getId(), EXPORTEXTERNALVERSION, Integer.toString(v-1), versionModifier);
	}

	@Override
	public boolean isEligible(AbstractResource r, LocalDate day) {
		// All three are required: an integer external version, a service for the resource's class,
		// and the config profile.
		return getExternalVersion(r) != null && ServiceManager.getResourceService(r.getClass(), sm) != null && //
				sm.hasUserProfile(Arrays.asList("config"));
	}

	private Integer getExternalVersion(AbstractResource s) {
		String v = s.getProperty(EXPORTEXTERNALVERSION);
		// Only an optional minus sign followed by digits is accepted, so empty, blank or decimal
		// text yields null. A digit string beyond int range makes parseInt throw
		// NumberFormatException.
		if (v != null && v.matches("-?\\d+")) {
			return Integer.parseInt(v);
		}
		return null;
	}
}
