package dk.jalrolix.dispatch.version;

/**
 * Simple interface that wraps a factory for building a resource.
 *
 */
@FunctionalInterface
public interface ResourceBuilder<R extends AbstractResource> {

    /**
     * Has a single abstract method, so a lambda or method reference can supply it.
     */
    public R build();
}
