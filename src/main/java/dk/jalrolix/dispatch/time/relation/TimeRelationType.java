/*
 * Lists the kinds of time relation and maps stored names back to constants.
 */
package dk.jalrolix.dispatch.time.relation;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum TimeRelationType {

    Default, Transport;

    private static final Map<String,TimeRelationType> typeMap;

    static {
        typeMap =  Stream.of(TimeRelationType.values())
                .collect(Collectors.toMap(Enum::name, Function.identity()));
    }

    /**
     * Looks up the exact, case-sensitive name in a map built once. A null or unknown name yields
     * Default.
     */
    public static final TimeRelationType getType(String name) {
        return Optional.ofNullable(name)
                .map(typeMap::get)
                .orElse(Default);
    }

    public boolean isDefault() {
        return this == Default;
    }

}
