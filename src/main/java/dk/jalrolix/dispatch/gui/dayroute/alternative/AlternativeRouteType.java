/*
 * Kinds of alternative route a day route view can show.
 */
package dk.jalrolix.dispatch.gui.dayroute.alternative;

public enum AlternativeRouteType {
  Rota,
  History,
  PlanningSuggestion
}
