/*
 * Declares no members; serves only as a type for planning services.
 */
package dk.jalrolix.dispatch.planning;

public interface PlanningService {
}
