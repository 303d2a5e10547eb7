/*
 * A concrete PlanningSuggestion resource that adds nothing of its own: the id, properties and
 * version go straight to AbstractAbstractResource.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;

public class PlanningSuggestionImpl extends AbstractAbstractResource implements PlanningSuggestion {
    public PlanningSuggestionImpl(String id, Map<String, String> properties, Version version) {
        super(id, properties,version);
    }
}
