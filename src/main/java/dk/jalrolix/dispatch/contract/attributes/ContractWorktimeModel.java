/*
 * Enum-valued contract attribute backed by WorktimeModel; the constructor hands the base the id
 * contractWorktimeModel, the name worktimeModel, the enum class and false.
 */
package dk.jalrolix.dispatch.contract.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.WorktimeModel;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;

public class ContractWorktimeModel extends ResourceEnumAttribute<Contract, WorktimeModel> {

	public static final String DEFAULT_ID = "contractWorktimeModel";

	public ContractWorktimeModel() {
		super(DEFAULT_ID, "worktimeModel", WorktimeModel.class, false);
	}
}
