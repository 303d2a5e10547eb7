package dk.jalrolix.dispatch.version;

/**
 * Decorator for {@link ResourceBuilder}, which provides an
 * interface for tracking the latest included versions.
 *
 * @param <R> the resource type to build
 */
public class ResourceBuilderVersioned<R extends AbstractResource> implements ResourceBuilder<R> {

    /**
     * The id and version are kept alongside the wrapped builder and fixed at construction; build
     * delegates unchanged.
     */
    private String id;
    private ResourceBuilder<R> builder;
    private Version version;

    public ResourceBuilderVersioned(String id, ResourceBuilder<R> r, Version v) {
        this.id = id;
        this.builder = r;
        this.version = v;
    }

    /**
     * Returns the id.
     * @return id
     */
    public String getId() {
        return id;
    }

    @Override
    public R build() {
        return builder.build();
    }

    /**
     * Returns the current version.
     * @return version
     */
    public Version getVersion() {
        return version;
    }

}
