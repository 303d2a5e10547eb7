package dk.jalrolix.dispatch.contract;

/**
 * Contract form enum
 */
public enum ContractForm {
	/**
	 * Order fixes each constant's ordinal(), so reordering changes ordinal values.
	 */
	DAY, MONTH
}
