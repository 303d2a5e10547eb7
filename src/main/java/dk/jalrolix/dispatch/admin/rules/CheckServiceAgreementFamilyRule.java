/*
 * Pre-update rule that acts only when a child ServiceAgreement is created. It checks that the
 * referenced parent exists and is itself a parent, then returns properties derived from the parent
 * for the child to inherit. Every other update passes with an empty map. The parent is looked up
 * through the inherited getResource helper, using both the provider and the transaction.
 */
package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.Version;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Checks the family of a ServiceAgreement when it is being updated
 * 
 */
public class CheckServiceAgreementFamilyRule implements PreResourceUpdateRule<ServiceAgreement> {

	protected Logger log = Logger.getLogger(getClass().getName());
	
	private final ResourceProvider<ServiceAgreement> serviceAgreementProvider;
	
	public CheckServiceAgreementFamilyRule(ResourceProvider<ServiceAgreement> serviceAgreementProvider) {
		this.serviceAgreementProvider = serviceAgreementProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		return "checkServiceAgreementFamily";
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public Map<String, String> apply(
			ServiceAgreement prev,
			ServiceAgreement update,
			ResourceTransaction<ServiceAgreement> transaction)
	{
		Map<String, String> properties = new HashMap<>();
        // Only creation is checked, so later updates of an existing child return an empty map even
        // if the parent has since changed.
        if (ResourceFamilyUtil.isChild(update) && update.getVersion().getState() == Version.State.Created)
		{
			String parentId = ResourceFamilyUtil.getParentId(update);
			ServiceAgreement parent = getResource(parentId, serviceAgreementProvider, transaction);
			if (parent == null) {
				// A missing parent throws InvalidUpdateException, and so does a parent that is not
				// flagged as a parent in the next branch.
				throw new InvalidUpdateException("Child service agreement references a non-existing parent: "+ parentId);
			}
			else if (!ResourceFamilyUtil.isParent(parent)) {
				// TODO: Decide if this check should throw an exception
				throw new InvalidUpdateException("Child service agreement references a service agreement that is not a parent: "+ parentId);
			}
			// The map is filled from the parent by pattern, then keys the update already sets are
			// removed so the child's own values win. For example, parent-derived {a=1, b=2} with
			// an update that has a gives {b=2}.
			ServiceAgreementFamilyUtil.setPropertiesByPattern(parent, properties);
			// Remove properties that the update already has
			update.getProperties().keySet().forEach(properties::remove);
			
		}
		return properties;
	}

}
