package dk.jalrolix.dispatch.contract;

import dk.jalrolix.dispatch.contract.impl.ContractServiceImpl;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Objects;
import java.util.Optional;

/**
 * Utility functions in relation to used contracts
 */
public class ContractUtil {

	/**
	 * Builds a new service instance on every call rather than sharing one.
	 */
	public static ContractService getContractService(
			PropertyService propertyService) {
		return new ContractServiceImpl(propertyService);
	}

	/**
	 * Falls back to byRoute for a null contract or an unset property. A value that matches no
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	public static WorktimeModel getWorktimeModel(Contract contract) {
		if (contract == null) {
			return WorktimeModel.byRoute;
		} else {
			String model = contract
					.getProperty(Contract.PROPERTY_WORKTIME_MODEL);
			return model != null ? WorktimeModel.valueOf(model)
					: WorktimeModel.byRoute;
		}
	}

	/**
	 * Returns true if there is no previous employee or if the contract
	 * properties of the two employees are not equal
	 */
	public static boolean hasContractChanged(Employee prev, Employee e) {
		// When prev is non-null, e must be non-null too. If both contract properties are null, the
		// contract counts as unchanged.
		if (prev == null) {
			return true;
		} else {
			// Here we assume that contract is a property
			String prevContract = prev.getProperty(Contract.PROPERTY_CONTRACT);
			String newContract = e.getProperty(Contract.PROPERTY_CONTRACT);
			return !Objects.equals(prevContract, newContract);
		}
	}

	/**
	 * Helper to get the contract of the employee or route. If there is no
	 * contract the result will be null.
	 * 
	 */
	public static Contract getContract(ResourceProvider<Contract> contractService,
			AbstractResource employeeOrRoute) {
		// If there is no contract property, the service is never queried and the result is null.
		return Optional
				.ofNullable(employeeOrRoute.getProperty(Contract.PROPERTY_CONTRACT))
				.map(contractService::getResource).orElse(null);
	}

	public static Contract getDefaultContract(ResourceProvider<Contract> contractService) {
		return contractService
				.getResource(ContractService.DEFAULT_CONTRACT_ID);
	}
}
