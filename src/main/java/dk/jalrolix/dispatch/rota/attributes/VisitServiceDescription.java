/*
 * Shows the service agreement description for a rota visit, shortened to a fixed maximum length.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;

public class VisitServiceDescription extends AbstractResourceAttribute<RotaVisit> {
    /**
     * Number of characters kept before "..." is added.
     */
    private int maxLength;

    public VisitServiceDescription(String id, int maxLength) {
        super(id);
        this.maxLength = maxLength;
    }

    @Override
    public String getAttribute(RotaVisit v) {
        ServiceAgreement sa = v.getServiceAgreement();
        String d = sa != null ? sa.getDescription() : "";
        // With maxLength 50, a 49-character text is returned unchanged. A 50-character text
        // becomes its first 50 characters plus "...", which is 53 in total. A visit with no
        // agreement gives "".
        return d.length() < maxLength ? d : d.subSequence(0, maxLength) + "...";
    }

}
