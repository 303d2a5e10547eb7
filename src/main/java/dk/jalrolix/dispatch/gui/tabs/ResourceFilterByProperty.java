/*
 * Accepts or rejects a resource by checking one property against a list of regular expressions
 * with String.matches, which must match the whole value.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Arrays;
import java.util.List;

/**
 * Filter for a property by a set of regex expression, inclusion or exclusion
 */
public class ResourceFilterByProperty<R extends AbstractResource> implements ResourceAcceptFilter<R> {
    private String propertyId;
    private List<String> regexMatch;
    private boolean includeMatch;

    public ResourceFilterByProperty(String propertyId, String regexMatch, boolean includeMatch) {
    	// Wraps the single expression in a one-element list.
    	this(propertyId, Arrays.asList(regexMatch),includeMatch);
    }

    public ResourceFilterByProperty(String propertyId, List<String> regexMatch, boolean includeMatch) {
        this.propertyId = propertyId;
        this.regexMatch = regexMatch;
        this.includeMatch = includeMatch;
    }

    @Override
    public boolean accept(R r) {
        String p = r.getProperty(propertyId);
        // With includeMatch true, false ^ matched accepts only matching values; with false, true ^
        // matched accepts the rest, including resources with no such property. Example: value
        // "Abc", regex "A.*", includeMatch false gives true ^ true, so it is rejected.
        return !includeMatch ^ (p != null && (regexMatch.stream().anyMatch(p::matches)));
    }
}
