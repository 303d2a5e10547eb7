/*
 * Exposes an employee's contract as a reference attribute whose shown value is the contract's
 * name. getAttribute asks ContractUtil to find the contract through the stored provider, and
 * returns "" when none is found.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;

public class EmployeeContract extends ResourceReferenceAttribute<Employee,Contract> {

	public static final String DEFAULT_ID = "contract";

	private ResourceProvider<Contract> contractService;
	
	public EmployeeContract(ResourceProvider<Contract> resourceProvider) {
		super(DEFAULT_ID, DEFAULT_ID, Contract.class, false, false);
		this.contractService = resourceProvider;
	}
	
	@Override
	public Object getAttribute(Employee e) {
		Contract c = ContractUtil.getContract(contractService, e);
		return c != null ? c.getName() : "";
	}

}
