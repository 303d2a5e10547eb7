package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;

/**
 * Resource attribute that returns the @When schedule associated with the resource.
 *
 * @param <R> Type of resource
 */
public abstract class ResourceWhenAttribute<R extends AbstractResource> extends AbstractPropertyAttribute<R> {

    private final boolean multiple;

    protected ResourceWhenAttribute(String id, String propertyId, boolean multiple) {
        super(id, propertyId);
        this.multiple = multiple;
    }

    @Override
    public Class<?> getAttributeClass() {
        // This is When even when multiple is true. Callers must check isMultiple to know whether
        // the value is a list.
        return When.class;
    }

    /**
     * Check whether the when is a list of values or a single value.
     *
     * @return true if the when is a list
     */
    public boolean isMultiple() {
        return multiple;
    }
}
