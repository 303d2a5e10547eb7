package dk.jalrolix.dispatch.contract;

/**
 * Worktime model enum if not one, then the other
 */
public enum WorktimeModel {
	/**
	 * Names must match the stored worktimeModel property exactly, since ContractUtil parses it
	 * with valueOf.
	 */
	byRoute, byRegistration
}
