/*
 * Violation categories: an error category plus five resource kinds.
 */
package dk.jalrolix.dispatch.validation;

public enum Type {
	Error,
	Visit,
	RotaVisit,
	ServiceAgreement,
	DayRoute,
	Employee;
}
