/*
 * Three join rules, CONTAINS, EQUALS and SAME, with no behavior of their own.
 */
package dk.jalrolix.dispatch.resource;

public enum AdHocDescriptionJoinRule {
	CONTAINS, EQUALS, SAME;
	
}
