/*
 * Produces a rota's service visits from its rota visits without storing them. Given a source
 * resource and a date range, it asks the rota for the matching rota visits and expands each one
 * into the dates it falls on between from and to. It then builds one service visit per date. The
 * rota and a family helper built over that same rota are held for the object's life, and the
 * helper is handed to every visit build.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.RepeatedVisitUtil;
import dk.jalrolix.dispatch.calendar.RotaCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

// Builds the service visits of a rota on the fly from its repeated rota visits.
public class RotaMirrorCalendarImpl extends AbstractMirroredCalendar {
	
	
	private Rota rota;
	private RepeatedVisitUtil repeatedVisitUtil; 
	private RotaVisitFamilyUtil rotaFamilyUtil;
	private  ServiceAgreementService serviceAgreementService;
	private RouteService routeService;
	
	public RotaMirrorCalendarImpl(Rota rota, CustomerService customerService, ServiceAgreementService serviceAgreementService, RouteService routeService, DayRouteService dayRouteService) {
		// Every instance registers under the shared rota calendar id, whichever rota it mirrors.
		super(RotaCalendar.getRotaCalendarId());
		this.serviceAgreementService = serviceAgreementService;
		this.routeService = routeService;
		repeatedVisitUtil = new RepeatedVisitUtil();
		this.rota = rota;
		rotaFamilyUtil = new RotaVisitFamilyUtil(rota);
		
	}
	
	@Override
	public List<ServiceVisit> getResourcesBySource(Class<? extends AbstractResource> sourceType, String resourceId, LocalDate from, LocalDate to, ResourceBranchFilter includeTentative) {
		List<RotaVisit> rotaVisits = rota.getResourcesBySource(sourceType,resourceId);
		// Results are grouped by rota visit and, within each group, follow the order of the
		// returned dates. For example, two rota visits with three dates each give six visits.
		List<ServiceVisit> visits = new LinkedList<ServiceVisit>();
		for (RotaVisit rv:rotaVisits)
		{
			RepeatedServiceVisit v = repeatedVisitUtil.getRepeatedServiceVisit(rv);
			
			// A rota visit with no date inside the range adds nothing to the result.
			List<WhenDate> whens = v.getWhens(from, to);
			for (WhenDate w: whens)
			{
				LocalDate date = w.getLocalDate();
				// The service agreement and route services and the rota family helper are passed
				// in, so each built visit is resolved against the same rota.
				ServiceVisit visit = repeatedVisitUtil.getRepeatedServiceVisit(rv).getServiceVisit(date, serviceAgreementService,routeService,null,rotaFamilyUtil);
				visits.add(visit);
			}
		}
		return visits;
	}

}
