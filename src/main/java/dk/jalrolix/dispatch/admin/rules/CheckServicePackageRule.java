/*
 * Pre-update rule with two independent checks on a ServiceAgreement, each throwing
 * InvalidUpdateException. First, a child may not sit under a service package owner that lacks
 * durationTimeSlots. Second, an agreement whose package membership changes and that remains a
 * member must reference a valid package owner. Related agreements come from the inherited
 * getResource with the provider and transaction. The rule never returns properties.
 */
package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Checks a service agreement's relation to its parent and package owner
 * 
 */
public class CheckServicePackageRule implements PreResourceUpdateRule<ServiceAgreement> {

	protected Logger log = Logger.getLogger(getClass().getName());
	
	private final ResourceProvider<ServiceAgreement> serviceAgreementProvider;
	
	public CheckServicePackageRule(ResourceProvider<ServiceAgreement> serviceAgreementProvider) {
		this.serviceAgreementProvider = serviceAgreementProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		return "checkServicePackage";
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
        // This check runs on every update of a child, not only on creation, and a parent that
        // cannot be found is accepted here.
        if (ResourceFamilyUtil.isChild(update)) {
			String parentId = ResourceFamilyUtil.getParentId(update);
			ServiceAgreement parent = getResource(parentId, serviceAgreementProvider, transaction);
			if (parent != null) {
				if (ServicePackageMemberUtil.isServicePackageOwner(parent)) {
					String durationTimeSlots = parent.getProperty("durationTimeSlots");
					// A null value and an empty string both count as missing.
					if (durationTimeSlots == null || durationTimeSlots.isEmpty()) {
						// TODO: Consider to allow members with self-owner when make packages optional
						throw new InvalidUpdateException("Service package owners without durationTimeSlots may not have children, "
								+"package owner id: "+ parentId);
					}
				}
			}
		}
		// The owner is checked only when membership changed between prev and update and the update
		// is still a member, so unchanged members are not revalidated on each edit.
		if (ServicePackageMemberUtil.changesServicePackageMember(prev, update) && ServicePackageMemberUtil.isServicePackageMember(update))
		{
			String ownerId = ServicePackageMemberUtil.getOwner(update);
			ServiceAgreement owner = getResource(ownerId, serviceAgreementProvider, transaction);
			// No agreement found for ownerId and an agreement that is not a package owner are
			// rejected alike.
			if (owner == null || !ServicePackageMemberUtil.isServicePackageOwner(owner)) {
				throw new InvalidUpdateException("Service package member references a non-existing or invalid package owner: "+ ownerId);
			}
		}
		return Map.of();
	}

}
