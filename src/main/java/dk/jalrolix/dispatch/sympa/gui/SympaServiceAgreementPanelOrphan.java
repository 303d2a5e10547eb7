/*
 * Shows a service agreement panel cut down to its visit frequency field, with the count part
 * hidden; both constructors build the full base panel and then strip it down.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementPanelOrphan;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.BorderLayout;

/**
 * Customized Orphan standard ServiceAgreementDialog Panel. Shows the visit
 * frequency only
 */
public class SympaServiceAgreementPanelOrphan extends ServiceAgreementPanelOrphan {

    public SympaServiceAgreementPanelOrphan(ServiceManager serviceManager, Customer customer) {
        super(serviceManager, customer, false);
        showFrequencyOnly();
    }

    public SympaServiceAgreementPanelOrphan(ServiceManager serviceManager, ServiceAgreement serviceAgreement) {
        super(serviceManager, serviceAgreement, false);
        showFrequencyOnly();
    }

    /**
     * Clears every component the base panel added and puts only the frequency field back, at the
     * west edge of a new border layout; it relies on the base constructor having created
     * visitFrequencyField.
     */
    protected void showFrequencyOnly() {
        removeAll();
        visitFrequencyField.hideCountField();
        setLayout(new BorderLayout());
        add(visitFrequencyField, BorderLayout.WEST);
    }
}
