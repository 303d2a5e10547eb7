/*
 * Serializable identity of a versioned resource: its id, version and resource-group string. This
 * is the payload type of resource topics. It can be built from an AbstractResource or a
 * VersionResourceId and converted back to a VersionResourceId.
 */
package dk.jalrolix.dispatch.messaging;

import com.google.common.base.Strings;

import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionResourceId;

import java.io.Serializable;

public record ResourceIdentifier(String id, Version version, String resourceGroups) implements Serializable {

    public static ResourceIdentifier from(AbstractResource resource) {
      return new ResourceIdentifier(resource.getId(), resource.getVersion(), ResourceGroupUtil.getGroupProperty(resource));
    }

    public static ResourceIdentifier from(VersionResourceId vr) {
      return new ResourceIdentifier(vr.resourceId(), vr.version(), vr.resourceGroups());
    }

    public VersionResourceId asVersionResourceId() {
      // VersionResourceId takes version first, then id. An empty group string becomes null here,
      // so a resource with no groups converts back to null groups.
      return new VersionResourceId(version, id, Strings.emptyToNull(resourceGroups));
    }

  }
