/*
 * Describes a layout of up to two side panels, left and right, either of which may be null. Each
 * Variant maps to a fixed left/right pair that is built once and cached, and getDefaultVariants
 * lists which variants to offer. Divider positions live in one static map keyed by SubPanel, so
 * every configuration showing the same panel reads and writes the same divider.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.feature.FeatureConfiguration;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class encapsulating the view layout. This class dictates which windows will appear together with their correct
 * divider values.
 */
public class ViewConfiguration {
    private final SubPanel left;
    private final SubPanel right;

    public enum SubPanel {
        DELIVERYPLAN,
        UNPLANNED,
        ROUTEPLAN,
        CUSTOMERPLAN,
        MAP,
        ASSISTENT;
    }

    public enum Variant {
        DR("Lxx"),
        UR("Uxx"),
        DRC("LRC"),
        RR("xxR"),
        RC("xxB"),
        RM("xxK"),
        R("xRx");

        public final String description;
        Variant(String desc) {
            description = desc;
        }

        String description() {
            return description;
        }
    }

    public ViewConfiguration(SubPanel left, SubPanel right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Each slot becomes null when the given configuration names the same panel, acting as a
     * toggle. Otherwise the slot takes the given panel, or keeps this one when the given slot is
     * null. For example, (DELIVERYPLAN, MAP).apply((DELIVERYPLAN, null)) yields (null, MAP), and
     * (DELIVERYPLAN, null).apply((null, MAP)) yields (DELIVERYPLAN, MAP).
     */
    public ViewConfiguration apply(ViewConfiguration config) {
        return new ViewConfiguration(
                config.left == left ? null : Optional.ofNullable(config.left).orElse(left),
                config.right == right ? null : Optional.ofNullable(config.right).orElse(right)
        );
    }

    /**
     * Also true when no right panel is shown.
     */
    public boolean sharesDate() {
        return right != SubPanel.ROUTEPLAN;
    }

    public boolean isMapVisible() {
        return right == SubPanel.MAP;
    }

    /**
     * An empty slot has no divider, so the value is dropped.
     */
    public void setDividerLeft(double divider) {
        if (left != null) {
            dividers.put(left, divider);
        }
    }

    public void setDividerRight(double divider) {
        if (right != null) {
            dividers.put(right, divider);
        }
    }

    public double getDividerLeft() {
        // The first read stores the default 0.2 for that panel; an empty slot returns 0.0 and
        // stores nothing.
        return left == null ? 0.0 : dividers.computeIfAbsent(left, x -> 0.2);
    }

    public double getDividerRight() {
        // Defaults to 0.5 when the right panel is ROUTEPLAN and to 0.75 otherwise, stored on first
        // read.
        return right == null ? 0.0 : dividers.computeIfAbsent(right, x -> (right == SubPanel.ROUTEPLAN) ? 0.5 : 0.75);
    }

    public SubPanel getLeftPanel() {
        return left;
    }

    public SubPanel getRightPanel () {
        return right;
    }

    /*
     * Static stuff
     */

    private static Map<SubPanel, Double> dividers = new HashMap<>();
    /**
     * computeIfAbsent builds each variant's configuration at most once, so every caller of
     * getViewConfiguration gets the same instance for a variant.
     */
    private static Map<Variant, ViewConfiguration> vc = new ConcurrentHashMap<>();

    private static ViewConfiguration createConfiguration(Variant variant) {
        switch (variant) {
            case DR: return new ViewConfiguration(SubPanel.DELIVERYPLAN, null);
            case UR: return new ViewConfiguration(SubPanel.UNPLANNED, null);
            case DRC: return new ViewConfiguration(SubPanel.DELIVERYPLAN, SubPanel.CUSTOMERPLAN);
            case RR: return new ViewConfiguration(null, SubPanel.ROUTEPLAN);
            case RC: return new ViewConfiguration(null, SubPanel.CUSTOMERPLAN);
            case RM: return new ViewConfiguration(null, SubPanel.MAP);
            case R: return new ViewConfiguration(null, null);
            default: return null;
        }
    }

    public static ViewConfiguration getViewConfiguration(Variant variant) {
        return vc.computeIfAbsent(variant, ViewConfiguration::createConfiguration);
    }

    /**
     * The order is DR, UR, DRC, RR, RC, RM, and R is never listed. UR and DRC are left out only
     * when their feature reports disabled, while RM needs routeMap to be reported enabled.
     */
    public static List<Variant> getDefaultVariants(ServiceManager serviceManager) {
        List<Variant> enabled = new LinkedList<>();
        enabled.add(Variant.DR);
        if (!new FeatureConfiguration(serviceManager.getPropertyService(), "replacementVisits").isDisabled()) {
            enabled.add(Variant.UR);
        }
        if (!new FeatureConfiguration(serviceManager.getPropertyService(), "deliveryGroup").isDisabled()) {
            enabled.add(Variant.DRC);
        }
        enabled.add(Variant.RR);
        enabled.add(Variant.RC);
        if (serviceManager.isFeatureEnabled("routeMap")) {
            enabled.add(Variant.RM);
        }
        return enabled;
    }
}
