/*
 * Exposes the contract's name as the attribute registered under "contractName", returned exactly
 * as the contract holds it.
 */
package dk.jalrolix.dispatch.contract.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class ContractName extends AbstractResourceAttribute<Contract>{

	public ContractName() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(Contract model) {
		return model.getName();
	}
	
	public static final String DEFAULT_ID = "contractName";

}
