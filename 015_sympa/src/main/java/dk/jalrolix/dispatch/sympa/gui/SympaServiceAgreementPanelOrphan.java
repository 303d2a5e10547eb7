/*
 * Narrows the inherited service-agreement panel so it shows only the visit-frequency field,
 * whether it is built for a customer or for an existing service agreement.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementPanelOrphan;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.BorderLayout;

public class SympaServiceAgreementPanelOrphan extends ServiceAgreementPanelOrphan {

    public SympaServiceAgreementPanelOrphan(ServiceManager serviceManager,
            Customer customer) {
        super(serviceManager, customer);
        showFrequencyOnly();

    }

    public SympaServiceAgreementPanelOrphan(ServiceManager serviceManager,
            ServiceAgreement serviceAgreement) {
        super(serviceManager, serviceAgreement);
        showFrequencyOnly();
    }

    /**
     * Removes every component the parent constructor added, hides the count part of the frequency
     * field, and puts that field alone on the west side of a new BorderLayout. Both constructors
     * call it after super, so the parent's layout is always replaced.
     */
    protected void showFrequencyOnly() {
        removeAll();
        visitFrequencyField.hideCountField();
        setLayout(new BorderLayout());
        add(visitFrequencyField, BorderLayout.WEST);
    }
}
