package dk.jalrolix.dispatch.contract;

import dk.jalrolix.dispatch.resource.ResourceService;

/**
 * Interface for the contract service.
 */
public interface ContractService extends ResourceService<Contract> {

	/**
	 * Id of the default contract
	 */
	public static final String DEFAULT_CONTRACT_ID = "1";
}
