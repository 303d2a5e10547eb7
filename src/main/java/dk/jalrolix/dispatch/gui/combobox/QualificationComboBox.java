/*
 * A qualification picker that lists qualifications from every resource group, optionally kept
 * current by the service's refresh events.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.attributes.QualificationName;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceService;

public class QualificationComboBox extends ResourceComboBox<Qualification> {

    public QualificationComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, (ResourceAttribute) new QualificationName(), (ResourceService) sm.getQualificationService(), addHandler);
        setFilterByResourceGroup(false);
    }
}
