/*
 * States of a transport leg's update: requested, updating, updated or failed.
 */
package dk.jalrolix.dispatch.location;

public enum TransportStatus {
	UPDATE_REQUESTED,
	UPDATING,
	UPDATED,
	UPDATE_FAILED
}
