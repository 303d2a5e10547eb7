/*
 * Exposes a contract's "worktimeModel" property as an attribute value, translated through the base
 * class, or an empty string when the contract has no such property.
 */
package dk.jalrolix.dispatch.contract.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;

public class ContractWorktimeModel extends AbstractPropertyAttribute<Contract> {

	public ContractWorktimeModel() {
		super(DEFAULT_ID, "worktimeModel");
	}

	@Override
	public Object getAttribute(Contract res) {
		String val = res.getProperty(getPropertyId());
		return val!=null? translate(val) : "";
	}
	
	public static final String DEFAULT_ID = "contractWorktimeModel";

}
