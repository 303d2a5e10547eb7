/*
 * Rejects updates that would give a child service agreement resource groups different from its
 * parent's, unless a non-server system, a null or any-user editor, or a system admin made the
 * edit. Checks run in order: child status, editor, whether groups changed, then parent lookup,
 * preferring the parent pending in the same transaction over the provider's copy.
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
 * Make sure a child {@link ServiceAgreement} has the same resource groups
 * as its parent {@link ServiceAgreement}.
 *
 */

public class ChildServiceAgreementGroupPreRule
  implements PreResourceUpdateRule<ServiceAgreement>
{
  /**
   * Fallback source for the parent when the transaction holds no pending update for it.
   */
  private final ResourceProviderGetResource<ServiceAgreement> serviceAgreementProvider;

  public ChildServiceAgreementGroupPreRule(
    ResourceProviderGetResource<ServiceAgreement> serviceAgreementProvider
  )
  {
    this.serviceAgreementProvider = serviceAgreementProvider;
  }

  @Override
  public String getId()
  {
    return "childServiceAgreementGroupMustEqualParent";
  }

  @Override
  public boolean enabled()
  {
    return true;
  }

  /**
   * Every path that lets the update through returns an empty map; a group mismatch is signalled by
   * throwing ForbiddenException instead.
   */
  @Override
  public Map<String, String> apply(
    ServiceAgreement prev,
    ServiceAgreement update,
    ResourceTransaction<ServiceAgreement> transaction
  )
  {
    // Not a child SA
    if (!ServiceAgreementFamilyUtil.isChild(update)) {
      return Map.of();
    }

    // Allow changes performed by system and admins
    if (!isRestrictedActor(update.getVersion())) {
      return Map.of();
    }

    // Groups unchanged
    if (prev != null && ResourceGroupUtil.sameGroups(prev, update)) {
      // A null prev, as on creation, skips this shortcut, so new children are still checked
      // against the parent.
      return Map.of();
    }

    String parentId = ResourceFamilyUtil.getParentId(update);

    if (parentId == null) {
      return Map.of();
    }

    // Taking the parent from the transaction first compares against groups the same batch is about
    // to give the parent.
    ServiceAgreement parent = transaction.getUpdate(parentId);

    if (parent == null) {
      parent = serviceAgreementProvider.getResource(parentId);
    }

    // An unresolvable parent lets the update pass rather than blocking it.
    if (parent == null) {
      return Map.of();
    }

    if (ResourceGroupUtil.sameGroups(update, parent)) {
      return Map.of();
    }

    throw new ForbiddenException(
      "Child ServiceAgreement " + update.getId()
        + " resource group " + ResourceGroupUtil.getGroupIds(update)
        + " must equal parent " + parentId
        + " resource group " + ResourceGroupUtil.getGroupIds(parent)
    );
  }

  private boolean isRestrictedActor(Version version)
  {
    String system = version.getEditorSystem();

    // A null editor system counts like "server", so such edits stay restricted.
    if (system != null && !"server".equals(system)) {
      return false;
    }

    String editorId = version.getEditorId();

    if (editorId == null || Version.isAnyUser(editorId)) {
      return false;
    }

    // For example, system "server" with an ordinary user id returns true, so the rule is enforced.
    return !User.isSystemAdmin(editorId);
  }

}
