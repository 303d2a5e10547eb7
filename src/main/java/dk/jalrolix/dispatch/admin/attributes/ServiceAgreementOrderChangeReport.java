/*
 * Lists the changes recorded in an agreement's change report. Change ids are sorted, prefixed with
 * "CHANGEREPORT_" and translated. The cell joins them with commas, and the tooltip joins them with
 * HTML paragraph tags.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementChangeReport;
import dk.jalrolix.dispatch.admin.ServiceAgreementChangeReportUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.stream.Collectors;

public class ServiceAgreementOrderChangeReport extends AbstractResourceAttribute<ServiceAgreement> {

    private static final String DEFAULT_ID = "changeReport";

    public ServiceAgreementOrderChangeReport() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        ServiceAgreementChangeReport report = ServiceAgreementChangeReportUtil.getChangeReport(sa);
        // Ids are sorted in natural order before translation, so the order follows the ids, not
        // the translated text. With no changes the cell is an empty string.
        return report.getChanges().stream().sorted()
                .map(id -> "CHANGEREPORT_" + id)
                .map(this::translate)
                .collect(Collectors.joining(", "));
    }

    @Override
    public String getToolTipText(ServiceAgreement sa) {
        ServiceAgreementChangeReport report = ServiceAgreementChangeReportUtil.getChangeReport(sa);
        // With no changes the method returns null instead of an empty HTML tooltip.
        if (report.anyChanges()) {
            return "<html>" + report.getChanges().stream().sorted()
                    .map(id -> "CHANGEREPORT_" + id)
                    .map(this::translate)
                    .collect(Collectors.joining("<p>")) + "</html>";
        }
        return null;
    }
    
}
