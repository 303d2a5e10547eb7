/*
 * Supplies the qualifications added to a day route under the property key qualifications. The
 * stored encoding is turned into qualification references, and the date is not used.
 * DayRouteUtil.getQualifications uses this only when no employee is assigned.
 */
package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.dayroute.impl.AbstractRouteDayRoutePropertyProvider;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;

import java.time.LocalDate;
import java.util.Set;

/**
 * A provider of the qualifications added to a day route.
 * 
 */
public class RouteDayRouteQualificationProvider extends AbstractRouteDayRoutePropertyProvider<Set<QualificationReference>> {

    public RouteDayRouteQualificationProvider() {
        super("qualifications");
    }

    @Override
    protected Set<QualificationReference> decodeProperty(String encoding, LocalDate date) {
        return QualificationUtil.getQualificationReferences(encoding);
    }

}
