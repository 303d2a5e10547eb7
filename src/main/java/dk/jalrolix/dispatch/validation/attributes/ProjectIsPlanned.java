/*
 * Gives a service agreement an "isPlanned" attribute with a translated YES or NO value. It asks
 * the validation service for the violations whose source is the agreement and removes the deleted
 * ones. It answers NO if any remaining violation has the missing-visits-in-rota subtype.
 */
package dk.jalrolix.dispatch.validation.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Computes whether the project is planned or not.
 */
public class ProjectIsPlanned extends AbstractResourceAttribute<ServiceAgreement> {
	
	private ValidationService validationService;
	
	public ProjectIsPlanned(ValidationService vs) {
		super("isPlanned");
		validationService = vs;
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		// Deleted violations are removed before the scan, so they never make an agreement count as
		// unplanned.
		List<Violation> violations = ResourceUtil.pruneDeleted(validationService.getResourcesBySource(ServiceAgreement.class, sa.getId()));				
		Iterator<Violation> iter = violations.iterator();
		while (iter.hasNext()) {
			Violation rv = iter.next();
			// The loop returns at the first match. An empty list, or one with no such subtype,
			// falls through to YES.
			if (rv.getSubType() == SubType.ServiceAgreement_MissingVisitsInRota)
				return translate("NO");
		}
		return translate("YES");
	}
	
}
