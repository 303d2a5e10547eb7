/*
 * Shows an employee's contract as its name. It looks the contract up through the stored contract
 * provider via ContractUtil and falls back to an empty string.
 */
package dk.jalrolix.dispatch.employee.attributes;

import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.contract.ContractUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;

/**
 * Employee contract
 */
public class EmployeeContract extends AbstractPropertyAttribute<Employee> implements PropertyAttributeInterface {

  /**
   * Default ID and label ID
   */
  public static final String DEFAULT_ID = "contract";
  
  private ResourceProvider<Contract> contractService;
  
  /**
   * Creates a new contract attribute.
   * @param resourceProvider The contract service
   */
  public EmployeeContract(ResourceProvider<Contract> resourceProvider) {
    super(DEFAULT_ID, DEFAULT_ID);
    contractService = resourceProvider; 
  }

  /* (non-Javadoc)
   * @see dk.jalrolix.dispatch.resource.ResourceAttribute#getAttribute(dk.jalrolix.dispatch.version.AbstractResource)
   */
  @Override
  public Object getAttribute(Employee e) {
    // The employee and the provider passed in at construction are combined here, so the result
    // depends on what that provider currently holds.
    Contract c = ContractUtil.getContract(contractService,e);
    // A missing contract yields "" rather than null, so the attribute value is a string in both
    // cases.
    return c != null ? c.getName() : "";
  }

}
