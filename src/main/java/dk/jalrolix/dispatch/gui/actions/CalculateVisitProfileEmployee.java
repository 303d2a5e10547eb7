/*
 * Binds visit-profile recalculation to customers, using the employee command utility and the
 * "visitprofile" feature switch.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.visitprofile.VisitProfileEmployeeCommandUtil;

public class CalculateVisitProfileEmployee extends CalculateVisitProfileAbstract<Customer>{
    public static final String ID = "calculateVisitProfile";

    public CalculateVisitProfileEmployee( ServiceManager sm ) {
        super( ID, new VisitProfileEmployeeCommandUtil(), "visitprofile", sm );
    }

    @Override
    protected Class<Customer> getSourceType() {
        // Customer is the source type under which the activity log is looked up.
        return Customer.class;
    }
}
