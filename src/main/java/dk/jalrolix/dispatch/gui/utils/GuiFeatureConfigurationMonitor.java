package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Decides whether the monitored feature is on for a given employee.
 */
public class GuiFeatureConfigurationMonitor {
    private static final String ENABLED_ADMIN = "enabled_admin";

    private FeatureConfigurationMonitor monitor;
    
    public GuiFeatureConfigurationMonitor(FeatureConfigurationMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * A globally enabled feature is on for everyone. Without an employee, "enabled_admin" decides
     * and defaults to false.
     */
    public boolean isEnabled(Employee employee) {
        if (monitor.isEnabled()) {
            return true;
        }
        if (employee == null) {
            return monitor.getBoolean(ENABLED_ADMIN, false);
        }
        return isFeatureEnabled(employee, monitor.getFeatureId());
    }

    /**
     * The id must appear exactly in the employee's comma-separated "enabledFeatures" list. Entries
     * are not trimmed, so "a, b" does not contain "b".
     */
    public static boolean isFeatureEnabled(Employee employee, String featureId) {
        return getFeatures(employee).contains(featureId);
    }

    /**
     * The employee's "enabledFeatures" list with the feature added, as it is to be stored.
     */
    public static String addFeature(Employee employee, String featureId) {
        Set<String> features = getFeatures(employee);
        features.add(featureId);
        return String.join(",", features);
    }

    /**
     * The employee's "enabledFeatures" list with the feature removed, as it is to be stored.
     */
    public static String removeFeature(Employee employee, String featureId) {
        Set<String> features = getFeatures(employee);
        features.remove(featureId);
        return String.join(",", features);
    }

    private static Set<String> getFeatures(Employee employee) {
        return Optional.ofNullable(employee.getProperty("enabledFeatures"))
                .filter(s -> !s.isEmpty())
                .map(s -> new LinkedHashSet<>(List.of(s.split(","))))
                .orElseGet(LinkedHashSet::new);
    }

}
