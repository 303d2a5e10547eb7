/*
 * Three constants naming how a visit's title may be chosen.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

public enum VisitTitleMode {
    CustomerName, VisitDescription, Personal;
}
