/*
 * Finds the partner visit for a service agreement that needs more than one employee. getTwin first
 * follows an explicit TwinVisitId property on the visit. Only when that property is absent does it
 * derive the partner agreement from the relations with getTwinServiceAgreement, then take that
 * agreement's first non-deleted visit on the given date.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

public class VisitRelations {

	public static final String TWIN_VISIT_ID = "TwinVisitId";

	public static ServiceVisit getTwin(ServiceVisit visit, ServiceAgreement sa, LocalDate date, RouteCalendar calendar) {
		ServiceVisit twinVisit = null;
		final String twinId = visit.getProperty(TWIN_VISIT_ID);
		if (twinId != null) {
			// When the id is set but the referenced visit is deleted, the result is null and no
			// search by relations follows, because that search runs only for a missing id.
			twinVisit = calendar.getResource(twinId, TentativeFilter.include);
			if (twinVisit.isDeleted()) {
				twinVisit = null;
			}
		} 
		if(twinId==null){
			final String twinSA = getTwinServiceAgreement(sa);
			twinVisit = findTwinVisit(visit, twinSA, date, calendar);
		}
		return twinVisit;
	}

	/**
	 * A relation counts once even if it has both properties. The count must be exactly one less
	 * than the required employees. With two required employees and one supporting relation, that
	 * relation's agreement id is returned; zero or two such relations throw
	 * InvalidUpdateException.
	 */
	public static String getTwinServiceAgreement(ServiceAgreement sa) {
		if (sa.getRequiredEmployees() == 1)
			return null; //No twin required
		List<ServiceRelation> relations = sa.getRelations();
		List<String> relatedSupportSAs = new LinkedList<>();
		for (ServiceRelation relation : relations) {
			if (relation.getProperty(ServiceRelationType.RequiresSupportFrom) != null) {
				relatedSupportSAs.add(relation.getOtherServiceAgreementId());
			} else if (relation.getProperty(ServiceRelationType.Supporting) != null) {
				relatedSupportSAs.add(relation.getOtherServiceAgreementId());
			}
		}
		if (sa.getRequiredEmployees() - 1 != relatedSupportSAs.size())
			throw new InvalidUpdateException("wrong number of relations to other service agreements ("
				+ relatedSupportSAs.size() + ") for this service agreement: " + sa.getDescription());
		return relatedSupportSAs.get(0);

	}

	/**
	 * Unlike getTwinServiceAgreement, only RequiresSupportFrom relations count and the employee
	 * count is not checked; the first match in relation order wins, or null when there is none.
	 */
	public static String getAnySupportingServiceAgreement(ServiceAgreement sa) {
		for (ServiceRelation relation : sa.getRelations()) {
			if (relation.getProperty(ServiceRelationType.RequiresSupportFrom) != null) {
				return relation.getOtherServiceAgreementId();
			}
		}
		return null;
		
	}

	private static ServiceVisit findTwinVisit(ServiceVisit visit, String twinSA, LocalDate date, RouteCalendar calendar) {
		ServiceVisit twin = null;
		// From and to are both the same date, so only that day's visits are taken. The first one
		// in provider order that is not deleted becomes the twin.
		List<ServiceVisit> otherVisits = calendar.getResourcesBySource(ServiceAgreement.class, twinSA, date, date, TentativeFilter.include);
		for (ServiceVisit other : otherVisits) {
			if (!other.isDeleted()) {
				twin = other;
				break;
			}
		}
		return twin;
	}
}
