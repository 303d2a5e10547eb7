/*
 * Client-side route calendar for service visits, built on the generic service proxy. It reports
 * ServiceVisit as its resource type. It will not build a visit from a rota entry locally, because
 * such visits come from the server ready made.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.time.LocalDate;

public abstract class AbstractRouteCalendarProxy extends GenericServiceProxy<ServiceVisit> implements RouteCalendar {

	public AbstractRouteCalendarProxy(String host, ResourceJSONUtil<ServiceVisit> rju) {
		super(host, rju);
	}

	/**
	 * The domain is an optional extra that both constructors pass straight to the superclass.
	 */
	public AbstractRouteCalendarProxy(String host, String domain, ResourceJSONUtil<ServiceVisit> rju) {
		super(host, domain, rju);
	}
	
	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return ServiceVisit.class;
	}

	/**
	 * Visits are made from the rota on the server; the client receives them ready made.
	 */
	@Override
	public ServiceVisit getServiceVisitFromRota(RotaVisit rotaVisit, LocalDate date) {
		throw new OnlineException(NOT_IMPLEMENTED);
	}

}
