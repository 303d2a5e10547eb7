package dk.jalrolix.dispatch.version;

import java.util.function.Function;

/**
 * Decorator for {@link ResourceBuilder}, which provides an
 * interface for filtering property values.
 *
 * @param <R> the resource type to build
 */
public class ResourceBuilderPropertyFilter<R extends AbstractResource> implements ResourceBuilder<R> {

    /**
     * Only the wrapped builder's build is used; this class adds the property-pattern callback on
     * top of it.
     */
    private ResourceBuilder<R> builder;
    private Function<String, Boolean> propertiesLike;

    public ResourceBuilderPropertyFilter(ResourceBuilder<R> r, Function<String, Boolean> propertiesLike) {
        this.builder = r;
        this.propertiesLike = propertiesLike;
    }

    @Override
    public R build() {
        return builder.build();
    }

    /**
     * Asks the user code if a given pattern matches any properties of the resource.
     * This allows the user to provide indices from which this can be efficiently resolved.
     * @param pattern the pattern to match
     * @return true if matches, false else
     */
    public boolean propertiesLike(String pattern) {
        // The callback's Boolean is unboxed here, so a callback that returns null throws a
        // NullPointerException.
        return propertiesLike.apply(pattern);
    }

}
