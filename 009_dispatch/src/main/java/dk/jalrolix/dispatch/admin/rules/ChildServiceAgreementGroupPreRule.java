/*
 * Pre-update rule that throws a ForbiddenException when a child ServiceAgreement's resource groups
 * differ from its parent's. The check runs only for a restricted actor, and only when the child is
 * new (prev is null) or its groups changed from prev. apply is a chain of early returns, each
 * yielding an empty property map. The parent is taken from updates pending in the same transaction
 * and, failing that, from the provider.
 */
package dk.jalrolix.dispatch.admin.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.database.ResourceTransaction;
import dk.jalrolix.dispatch.resource.ForbiddenException;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.Version;
import dk.au.perpos.core.userauthentication.User;

import java.util.Map;

/**
 * When a child ServiceAgreement is created or has its resource groups changed by
 * a restricted actor, require its resource group IDs to match its parent.
 * System administrators are not restricted.
 */
public class ChildServiceAgreementGroupPreRule implements PreResourceUpdateRule<ServiceAgreement> {

	private final ResourceProviderGetResource<ServiceAgreement> serviceAgreementProvider;

	public ChildServiceAgreementGroupPreRule(
			ResourceProviderGetResource<ServiceAgreement> serviceAgreementProvider)
	{
		this.serviceAgreementProvider = serviceAgreementProvider;
	}

	@Override
	public String getId() {
		return "childServiceAgreementGroupMustEqualParent";
	}

	@Override
	public Map<String, String> apply(
			ServiceAgreement prev,
			ServiceAgreement update,
			ResourceTransaction<ServiceAgreement> transaction)
	{
		if (!ServiceAgreementFamilyUtil.isChild(update)) {
			return Map.of();
		}
		// Edits from a non-server editor system, or from a system admin, skip the check; see
		// isRestrictedActor.
		if (!isRestrictedActor(update.getVersion())) {
			return Map.of();
		}
		// A null prev always goes on to the parent comparison, while an existing agreement is
		// compared only when its groups changed.
		if (prev != null && ResourceGroupUtil.sameGroups(prev, update)) {
			return Map.of();
		}
		String parentId = ResourceFamilyUtil.getParentId(update);
		if (parentId == null) {
			return Map.of();
		}
		// A parent changed in the same transaction takes precedence over its stored version, so a
		// parent and child updated together are compared in their new state.
		ServiceAgreement parent = transaction.getUpdate(parentId);
		if (parent == null) {
			parent = serviceAgreementProvider.getResource(parentId);
		}
		// A parent that cannot be found passes this rule.
		if (parent == null) {
			return Map.of();
		}
		if (ResourceGroupUtil.sameGroups(update, parent)) {
			return Map.of();
		}
		throw new ForbiddenException("Child ServiceAgreement " + update.getId()
				+ " resource group " + ResourceGroupUtil.getGroupIds(update)
				+ " must equal parent " + parentId + " resource group "
				+ ResourceGroupUtil.getGroupIds(parent));
	}

	/**
	 * A set editor system other than "server" is unrestricted. Otherwise a non-null editor ID for
	 * which Version.isAnyUser is false is restricted unless it is a system admin. Every other
	 * case, such as a null editor ID, returns false.
	 */
	private boolean isRestrictedActor(Version version) {
		String system = version.getEditorSystem();
		if (system != null && !"server".equals(system)) {
			return false;
		}
		String editorId = version.getEditorId();
		if (editorId != null && !Version.isAnyUser(editorId)) {
			return !User.isSystemAdmin(editorId);
		}
		return false;
	}
}
