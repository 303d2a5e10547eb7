/*
 * Fixed set of named planning operation methods.
 */
package dk.jalrolix.dispatch.planning;

public enum PlanningOperationMethod {
	compact,
	replan,
	planTransport,
	planvisit,
	external,
	planRota
}
