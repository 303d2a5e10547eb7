/*
 * Shared base of the calendar and rota helpers. It holds the family util and the route service. It
 * turns a rota visit into a realised fulfillment and compares two rota visits by that result and
 * by anchor date.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.DayGroup;
import dk.jalrolix.dispatch.time.FulfillmentRealised;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.util.List;

public class FulfillmentUtilBase {
	protected final ServiceAgreementFamilyUtil serviceAgreementFamilyUtil;
	protected final RouteService routeService;

	public FulfillmentUtilBase(ServiceAgreementFamilyUtil util, RouteService routeService) {
		this.serviceAgreementFamilyUtil = util;
		this.routeService = routeService;
	}

	public FulfillmentRealised getRealisedFulfillment(RotaVisit rv) {
		// Staffing comes from the route's required employee count, so realised minutes depend on
		// the route as well as the visit.
		int employees = RouteUtil.getNumberOfRequiredEmployees(routeService.getResource(rv.getRoute()));
		// From the planed visit, create the actual visit
		// Add date deviation and time deviation
		VisitFrequency freq = rv.getFrequency();

		List<DayGroup> dayGroups = null;

		// Filter rota dates by DayGroups when needed
		if (routeService.hideRotaVisitsOnInactiveRouteDays()) {
			Route r = routeService.getResource(rv.getRoute());
			dayGroups = r.getDayGroups();
		}
		return new FulfillmentRealised(rv.when().getDuration(), freq,
				RotaUtil.getWhenDeviation(rv, rv.when()), employees, dayGroups);
	}

	public boolean fulfillmentChanged(RotaVisit prev, RotaVisit current) {
		// Uses a 0.1 minutes-per-day tolerance, so 30.0 against 30.05 is no change, while 30.0
		// against 30.2 is a change. Any anchor date difference also counts. prev must not be null.
		return Math.abs(getRealisedFulfillment(prev).getMinutesPerDay()
				- getRealisedFulfillment(current).getMinutesPerDay()) > 0.1
				|| !prev.getAnchorDate().equals(current.getAnchorDate());
	}
}
