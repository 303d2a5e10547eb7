/*
 * Chooses between a time-of-day layout and a list layout for displayed visits.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

public enum VisitDisplayMode {
    TimeOfDay, List;
}
