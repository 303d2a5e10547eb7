/*
 * Lists a day route's qualifications as comma-separated text: RouteDayRouteQualificationProvider
 * resolves the reference set for the header, and each reference is rendered together with its
 * qualification, looked up through the inherited qualificationService.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.RouteDayRouteQualificationProvider;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.attributes.AbstractResourceQualifications;
import dk.jalrolix.dispatch.resource.ResourceProvider;

import java.util.Set;
import java.util.stream.Collectors;

public class DayRouteQualifications extends AbstractResourceQualifications<DayRouteHeader> {

    public DayRouteQualifications(ResourceProvider<Qualification> qualificationService) {
	super(qualificationService);
    }

    @Override
    public String getAttribute(DayRouteHeader drh) {
        // A fresh provider is made on each call. A null set gives "", an empty set also gives ""
        // since joining nothing yields an empty string, and the order follows the set's iteration
        // order.
        Set<QualificationReference> qualifications = new RouteDayRouteQualificationProvider().getProperty(drh);
        if (qualifications != null) {
            return qualifications.stream()
                    .map(qr -> QualificationReference.toString(qualificationService.getResource(qr.getReferenceId()), qr))
                    .collect(Collectors.joining(","));
        }
        return "";
    }
}
