/*
 * Variant of the description column that shows only the first line of the description. It keeps
 * the parent's prefix, postfix, colour and tooltip logic.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;

public class ServiceAgreementDescriptionHeader extends ServiceAgreementDescription {

    public static final String DEFAULT_ID = "descriptionHeader";

    public ServiceAgreementDescriptionHeader() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // For example, "Bath\nTuesdays" is shown as "Bath".
        return sa.getDescription().split("\n")[0];
    }

}
