package dk.jalrolix.dispatch.version;

import java.util.Map;

/**
 * Base for resources with a name in addition to id, properties and version.
 */
public abstract class NamedResource extends AbstractAbstractResource implements AbstractNamedResource {

    protected String name;

    public NamedResource(String id, String name, Map<String, String> properties, Version version) {
        super(id, properties, version);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
