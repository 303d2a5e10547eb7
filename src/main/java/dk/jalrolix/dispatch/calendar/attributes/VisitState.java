/*
 * Turns a visit into a translated status label and a foreground colour for display. The label is
 * chosen by a fixed priority of checks over suspension, tentativeness, cancellation, delivered
 * state and life-cycle state, while the colour comes from a per-state table. Two colours live in
 * static fields that every construction refreshes from "gui_config" properties.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;

import java.awt.Color;

public class VisitState extends AbstractResourceAttribute<ServiceVisit> {
    
    public static final String VISIT_STATUS_PREFIX = "visitcolor_state_";
    private static final String ID = "visitstate";

    private ServiceVisitFamilyUtil util;
    
    /**
     * Static, so all instances share whatever value a monitor callback last set.
     */
    @MultiTenantSafe
    public static Color NotOnTimeColor;
    @MultiTenantSafe
    public static Color AppectedColor;
    
    /**
     * Fixed colours per state except Accepted, which reads the configured static; any state
     * without a case, such as Tentative, gets dark grey (30, 30, 30).
     */
    public static Color getColorCode(VisitLifeCycleState state) {
        switch (state) {
        case New:
            return Color.YELLOW;
        case Accepted:
            return AppectedColor;
        case Rejected:
            return Color.RED;
        case Cancelled:
            return Color.WHITE;
        case Completed:
            return Color.GREEN;
        default:
            return new Color(30, 30, 30);
        }

    }
    
    public static void loadColors(PropertyService propertyService) {
        // Each monitor watches one "visitcolor_state_"-prefixed key with a fallback colour, and
        // its callback writes the matching static field.
        PropertySetValueMonitor<Color> monitor = PropertySetValueMonitor.getColorValueMonitor(propertyService, "gui_config", VISIT_STATUS_PREFIX + "NotOnTime", new Color(255, 100, 100));
        monitor.setAndFireCallback(color -> NotOnTimeColor = color);

        PropertySetValueMonitor<Color> monitorAppected = PropertySetValueMonitor.getColorValueMonitor(propertyService, "gui_config", VISIT_STATUS_PREFIX + "Appected", new Color(140, 210, 225));
        monitorAppected.setAndFireCallback(color -> AppectedColor = color);
        
    }

    public VisitState(PropertyService propertyService, ResourceByDateProvider<ServiceVisit> routeCalendar) {
        super(ID);
        loadColors(propertyService);
        this.util = new ServiceVisitFamilyUtil(routeCalendar);
    }

    @Override
    public Class<?> getAttributeClass() {
        return VisitLifeCycleState.class;
    }

    @Override
    public Color getForegroundColor(ServiceVisit v) {
        // Tentative visits skip the life-cycle lookup and so get the default dark grey.
        VisitLifeCycleState rr = v.isTentative() ? VisitLifeCycleState.Tentative : VisitLifeCycleState.getState(v);
        return getColorCode(rr);
    }

    @Override
    public Object getAttribute(ServiceVisit v) {
        // Priority: suspended first, then tentative, then cancelled, then the rest; a delivered
        // state turns both the cancelled and the normal branch into "deviation", but never a
        // tentative visit.
        if (VisitCancelledState.isSuspended(v)) {
            return translate(VisitCancelledState.Suspended);
        } 
        VisitLifeCycleState state;
        if (v.isTentative()) {
            state = VisitLifeCycleState.Tentative;
        } else if (util.isCancelled(v)) {
            if (DeliveredState.hasDeliveredState(v)) {
                return translate("deviation");
            } 
            state = VisitLifeCycleState.Cancelled;

        } else {
            if (DeliveredState.hasDeliveredState(v)) {
                return translate("deviation");
            } 
            state = VisitLifeCycleState.getState(v);
        }
        String s = translate(state);
        // A deleted visit keeps its state label in brackets, such as translated "deleted" followed
        // by " (Cancelled)"; the suspended and deviation returns skip this.
        if (v.isDeleted()) {
            s = translate("deleted") + " (" + s + ")";
        }
        return s;
    }
}
