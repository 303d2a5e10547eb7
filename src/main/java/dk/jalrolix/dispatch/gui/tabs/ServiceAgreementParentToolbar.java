/*
 * Reuses the service agreement toolbar and changes only creation: an anonymous
 * ServiceAgreementDialog subclass forces the parent family type both in what it shows and in the
 * properties it produces.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;

import java.util.Map;

/**
 * Toolbar for the table of a customer's parent agreements (grants). Create opens the dialog for a
 * new parent agreement.
 */
public class ServiceAgreementParentToolbar extends ServiceAgreementToolbar
{
    public ServiceAgreementParentToolbar(ResourceTable<ServiceAgreement> table, ResourceTableModel<ServiceAgreement> tableModel, ServiceManager serviceManager)
    {
        super(table, tableModel, serviceManager);
    }

    @Override
    protected void resourceCreated()
    {
        // sa is null, so the dialog creates a new agreement for the toolbar's customer.
        new ServiceAgreementDialog(getRootPane(), serviceManager, customer, null) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void showServiceAgreement(ResourceFamilyMemberType type)
            {
                // A new agreement made here is a parent.
                super.showServiceAgreement(ResourceFamilyMemberType.Parent);
            }

            @Override
            protected Map<String, String> getProperties()
            {
                Map<String, String> prop = super.getProperties();
                // Applied to the map the base returns, after the base has filled it, so the parent
                // type is what the result holds.
                ResourceFamilyUtil.setType(prop, ResourceFamilyMemberType.Parent);
                return prop;
            }
        };
    }
}
