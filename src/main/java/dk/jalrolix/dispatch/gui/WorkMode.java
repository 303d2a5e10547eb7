package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.calendar.ServiceVisit;

import java.awt.Color;

/**
 * Wrapper for translating between gui {@link WorkMode} and model {@link ServiceVisit.Origin}
 */
public enum WorkMode {
    Calendar, Rota;

    public Color getColor() {
        switch (this) {
            case Rota:
                return Color.ORANGE;
            default:
                // Every mode other than Rota uses this light blue.
                return new Color(168, 241, 255);
        }
    }

    public ServiceVisit.Origin getCorrespondingOrigin() {
        // Every mode other than Rota maps to Calendar.
        return this == Rota ? ServiceVisit.Origin.Rota : ServiceVisit.Origin.Calendar;
    }

    /**
     * Convenience method for origin-workmode comparison
     * @param origin {@link ServiceVisit.Origin}
     * @param workMode {@link WorkMode}
     * @return Whether the origin and workmode correspond
     */
    public static boolean originWorkModeMatch(ServiceVisit.Origin origin, WorkMode workMode) {
        // Only the Rota and Calendar pairs match; a null for either argument gives false.
        return origin == ServiceVisit.Origin.Rota && workMode == WorkMode.Rota
                || origin == ServiceVisit.Origin.Calendar && workMode == WorkMode.Calendar;
    }
}
