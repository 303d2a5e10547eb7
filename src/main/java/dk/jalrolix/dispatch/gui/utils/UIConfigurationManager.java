/*
 * Decides which access profiles a named UI element belongs to. Rules are lines of the form "regex:
 * profile,profile", read from the "ui-configuration" GUI property, whose default is the built-in
 * list joined with newlines; getProfiles returns the profiles of the first rule whose pattern
 * matches the key.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UIConfigurationManager {
    protected final Logger log = Logger.getLogger(getClass().getName());

    private List<String> configurations;
    /**
     * Order matters, since the first matching rule wins: the agreement dialog's action button gets
     * an empty profile list before the general actionButton rule would give it config and user.
     */
    private final List<String> defaultConfigurations =  Arrays.asList(
            ".*\\.exportButton: ",
            ".*\\.importButton: ",
            ".*\\.reportLabel: config",
            ".*\\.reportCombo: config",
            ".*\\.reportButton: config",
            "EmployeeDialog.*: config",
            "CustomerDialog.*: ",
            "ResourceGroupDialog.*: ",
            "ServiceAgreementDialog\\.Parent\\.actionButton: ",
            ".*\\.actionButton: config,user",
            "RouteTable.*: config,user",
            "RouteGroupTable.*: config,user",
            "TaskTable.*: config");

    public UIConfigurationManager(ServiceManager serviceManager) {
        this.configurations = defaultConfigurations;
        String config = serviceManager.getGuiProperty("ui-configuration",
                defaultConfigurations.stream().collect(Collectors.joining("\n")));
        // An empty property value keeps the built-in rules.
        if (config != null && !config.isEmpty()) {
            try {
                configurations = Stream.of(config.split("\n"))
                        .map(String::trim)
                        .collect(Collectors.toList());
            } catch (Exception ex) {
                log.log(Level.SEVERE, "could not read ui-configuration", ex);
            }
        }
    }

    protected List<String> getProfiles(String key) {
        return configurations.stream()
                .filter(f -> {
                    int i = f.indexOf(":");
                    // The pattern is the text before the first colon; String.matches needs the
                    // whole key to match, and a line with no colon or starting with one is
                    // skipped. For example, key "RouteTable.columns" matches "RouteTable.*" and
                    // yields [config, user].
                    return i > 0 && key.matches(f.substring(0, i));
                })
                .map(f -> Arrays.asList(
                        f.substring(f.indexOf(":")+1).split(","))
                        .stream()
                        .map(String::trim)
                        .filter(p -> !p.isEmpty())
                        .collect(Collectors.toList()))
                .findFirst()
                .orElse(null);
    }
}
