/*
 * An attribute whose value is the resource's own id, registered under "resourceid" unless another
 * attribute id is passed.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class ResourceIdAttribute<R extends AbstractResource> extends AbstractResourceAttribute<R> {
    public static final String DEFAULT_ID = "resourceid";

    public ResourceIdAttribute() {
        super(DEFAULT_ID);
    }

    public ResourceIdAttribute(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(AbstractResource r) {
        return r.getId();
    }

}
