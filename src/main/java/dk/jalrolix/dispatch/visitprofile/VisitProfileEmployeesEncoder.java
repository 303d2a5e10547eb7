/*
 * Encodes employee-grouped visit profiles onto Customer resources under the "visitprofile"
 * property, using the employee JSON format.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;

public class VisitProfileEmployeesEncoder extends ProfileEncoder {

  public VisitProfileEmployeesEncoder(PropertyService propertyService) {

    super(propertyService, new VisitProfileEmployeesJSON());
  }

  @Override
  public String getPropertyId() {
    return "visitprofile";
  }

  @Override
  protected Class<? extends AbstractResource> getSourceType() {
    return Customer.class;
  }
}
