/*
 * Computes package visit profiles from service visits. For a package owner agreement, it gathers
 * the customer's visits that belong to the package, plus that owner's visits from the personal
 * calendar. Visits are grouped by agreement, with child agreements folded into their parent. Each
 * included visit contributes its duration as a signed delta, positive when added and negative when
 * removed.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.time.PartOfDay;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class VisitProfilePackageUtil extends VisitProfileUtil {

	private ServiceAgreementService serviceAgreementService;
	private ServiceVisitFamilyUtil visitFamilyUtil;
	private Supplier<PersonalCalendar> personalCalendar;

	public VisitProfilePackageUtil(
		ServiceAgreementService serviceAgreementService, 
		ServiceVisitService serviceVisitService, 
		DayRouteService dayRouteService,
		Rota rota,
		RouteService routeService,
		PropertyService propertyService,
		Supplier<PersonalCalendar> personalCalendar
	) {
		super(
			serviceAgreementService, 
			serviceVisitService, 
			dayRouteService, 
			rota, 
			routeService,
			propertyService,
			new VisitProfilePackageEncoder(propertyService)
		);
		this.serviceAgreementService = serviceAgreementService;
		this.personalCalendar = personalCalendar;
		visitFamilyUtil = new ServiceVisitFamilyUtil(serviceVisitService);
	}

    @Override
	protected String getGroupingId(ServiceAgreement sa) {
		// Children share their parent's grouping id, so a parent and its children form one row.
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			return ServiceAgreementFamilyUtil.getParentId(sa);
		} else {
			return sa.getId();
		}
	}

	@Override
	public boolean calculateProfile(String serviceAgreementId) {
		// True only when the id is non-null, the agreement resolves, and it belongs to a package;
		// a null id or an unknown agreement gives false.
		boolean isServicePackage = Optional.ofNullable(serviceAgreementId)
			.map(serviceAgreementService::getResource)
			.map(ServicePackageMemberUtil::isPartOfServicePackage)
			.orElse(false);
		return isServicePackage;
	}

	/**
	 * Checks membership on the parent agreement when the visit's agreement is a child, to match
	 * how getGroupingId groups it.
	 */
	private boolean isPackageMember(String packageId, ServiceVisit visit) {
		ServiceAgreement sa = visit.getServiceAgreement();
		if (sa != null && ServiceAgreementFamilyUtil.isChild(sa)) {
			sa = serviceAgreementService.getResource(
				ServiceAgreementFamilyUtil.getParentId(sa)
			);
		}
		return sa != null &&
			ServicePackageMemberUtil.isPartOfServicePackage(sa) &&
			packageId.equals(ServicePackageMemberUtil.getOwner(sa));
	}

	@Override
	protected List<ServiceVisit> getVisits(String profileId, LocalDate from, LocalDate to) {
		ServiceAgreement owner = serviceAgreementService.getResource(profileId);
		// Only owner agreements yield visits; a missing agreement or a non-owner gives an empty,
		// immutable list.
		if (owner != null && ServicePackageMemberUtil.isServicePackageOwner(owner)) {
			// Takes all the customer's visits in the range and keeps those whose agreement, or its
			// parent, is in this package.
			Stream<ServiceVisit> planA = serviceVisitService
				.getResourcesBySource(Customer.class, owner.getCustomerId(), from, to)
				.stream()
				.filter(visit -> isPackageMember(profileId, visit));
			// to count external service visits, attach as context
			Stream<ServiceVisit> external = Optional.ofNullable(personalCalendar.get())
				.map(
					calendar -> calendar
						.getResourcesBySource(ServiceAgreement.class, owner.getId(), from, to)
						.stream()
						.map(
							visit -> ServiceVisitFactory.withServiceAgreement(visit, owner)
						)
				).orElse(Stream.empty());
			// A supplier that returns null contributes no external visits.
			return Stream.concat(planA, external).toList();
		} else {
			return List.of();
		}
	}

	@Override
	protected boolean include(ServiceVisit visit) {
		// Visits with no agreement, and parent visits, are excluded before the base checks run.
		return visit.getServiceAgreement() != null
			  && !ServiceVisitFamilyUtil.isParent(visit)
			  && super.include(visit);
	}

	@Override
	protected VisitProfileDelta getDelta(ServiceVisit visit, boolean trueIfAdded, ServiceVisitFamilyUtil serviceVisitFamilyUtil) {
		if (visit != null && include(visit)) {
			Set<String> resourceGroup = serviceVisitFamilyUtil.getResourceGroups(visit);
			// A visit with no resource group produces no delta, and neither does a null or
			// excluded visit.
			if (!resourceGroup.isEmpty()) {
				PartOfDay partOfDay = getPartOfDay(visit.getRouteId(), visit.when());
				// The duration comes from the util built in the constructor, not from the
				// passed-in one; a 30-minute visit gives +30 when added and -30 when removed.
				int duration = visitFamilyUtil.getDuration(visit);
				return new VisitProfileDelta(
					resourceGroup,
					visit.getDate(),
					partOfDay,
					getGroupingId(visit.getServiceAgreement()),
					trueIfAdded ? duration : -duration
				);
			}
		}
		return null;
	}

}
