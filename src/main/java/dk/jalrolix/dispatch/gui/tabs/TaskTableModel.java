/*
 * Table model for the task tab that lists internal customers, leaving out the customer configured
 * as the task template parent.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.util.Optional;

public class TaskTableModel
    extends ResourceTableModel<Customer>
{
    public TaskTableModel(ServiceManager serviceManager)
    {
        super(serviceManager, Customer.class, "taskTab");
    }

    @Override
    protected boolean acceptResource(Customer c)
    {
        // Example: with taskParentServiceAgreementId set to X, the internal customer with id X is
        // dropped; when the property is unset the Optional is empty and orElse(false) keeps every
        // internal customer the base accepts.
        return
            c.getType() == Customer.Type.Internal && super.acceptResource(c) &&
            !Optional.ofNullable(serviceManager.getGuiProperty(TaskTableToolbar.INTERNAL_CUSTOMER_PATTERN_PARENT_ID, null))
                .map(c.getId()::equals).orElse(false);
    }
}
