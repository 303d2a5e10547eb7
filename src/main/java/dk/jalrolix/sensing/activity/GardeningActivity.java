/*
 * Enumerates the activity tags that predictions can assign to position measurements.
 */
package dk.jalrolix.sensing.activity;

public enum GardeningActivity {
	LawnMowing, HedgeCutting, Moving, Unknown
}
