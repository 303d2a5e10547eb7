/*
 * A resource whose properties must hold a "type" entry, which also serves as its source id. Its
 * "state" entry decodes to a CommandState, or Requested when absent.
 */
package dk.jalrolix.dispatch.command;

import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Optional;

public class Command extends AbstractAbstractResource implements ResourceBySource {

    public static final String COMMAND_TYPE = "type";
    public static final String STATE = "state";
    public static final String RESULT = "result";
    public static final String INVOICE = "invoice";
    public static final String PLANNING = "planning";

    /**
     * Takes the type from the property map itself, so a map without a "type" entry makes the other
     * constructor throw.
     */
    public Command(String id, Map<String, String> properties, Version version) {
        this(id, properties.get(COMMAND_TYPE), properties, version);
    }

    public Command(String id, String type, Map<String, String> properties, Version version) {
        super(id, properties, version);
        if (type == null) {
            throw new RuntimeException("Type must be specified");
        }
        // Writes the type into the inherited property map after the null check, so getType and
        // getSourceId always return it, even when the map held a different value.
        this.properties.put(COMMAND_TYPE, type);
    }

    public String getType() {
        return properties.get(COMMAND_TYPE);
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        return getType();
    }

    public CommandState getState() {
        String state = properties.get(STATE);
        // The stored text must match an enum constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return Optional.ofNullable(state).map(CommandState::valueOf).orElse(CommandState.Requested);
    }

}
