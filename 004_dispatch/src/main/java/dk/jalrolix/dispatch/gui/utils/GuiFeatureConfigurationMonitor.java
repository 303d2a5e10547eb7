package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;

import java.util.List;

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
        String enabled = employee.getProperty("enabledFeatures");
        // The id must appear exactly in the comma-separated list. Entries are not trimmed, so "a,
        // b" does not contain "b".
        return enabled != null && List.of(enabled.split(",")).contains(monitor.getFeatureId());
    }

}
