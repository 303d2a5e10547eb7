/*
 * Qualifications column for service agreements. All behaviour comes from the generic
 * qualifications attribute, which receives the qualification provider passed in here.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.attributes.AbstractResourceQualifications;
import dk.jalrolix.dispatch.resource.ResourceProvider;

public class ServiceAgreementQualifications extends AbstractResourceQualifications<ServiceAgreement> {

    public ServiceAgreementQualifications(ResourceProvider<Qualification> qualificationService) {
        super(qualificationService);
    }

}
