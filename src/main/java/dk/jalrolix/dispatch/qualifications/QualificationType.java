/*
 * Hard and Soft kinds of qualification; Hard scores are compared first when ranking.
 */
package dk.jalrolix.dispatch.qualifications;

public enum QualificationType {
	Hard, Soft
}
