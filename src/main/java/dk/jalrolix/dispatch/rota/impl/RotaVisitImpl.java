/*
 * Holds one rota visit, with its customer, service agreement, route id, anchor date and base When,
 * on top of the id, properties and version kept by the base resource. The constructor writes the
 * anchor date into the properties and then derives per-weekday deviations and the frequency.
 * when(day) checks those deviations before falling back to the base schedule, and getSourceId maps
 * a related resource class to its id.
 */
package dk.jalrolix.dispatch.rota.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

public class RotaVisitImpl extends AbstractAbstractResource implements RotaVisit {
	
	private When when;
	private LocalDate anchorDate;
	private String route;
	private Map<DayOfWeek, DeviatingWhen> deviations;
	private VisitFrequency frequency;
	private Customer customer;
	private ServiceAgreement serviceAgreement; 
	
	public RotaVisitImpl(String id, Customer customer, ServiceAgreement serviceAgreement, LocalDate anchorDate, String route, 
			             When when, Map<String,String> properties, Version version) {
		super(id, properties, version);
		
		this.customer = customer;
		this.serviceAgreement = serviceAgreement;
		
		this.when = when;
		this.anchorDate = anchorDate;
		this.route = route;

		// This runs before the RotaUtil calls so that they receive this visit with the anchor date
		// already in its properties.
		RotaVisitFactory.setAnchorDate(this.properties, anchorDate);
	
		// Both helpers are passed this from inside the constructor, while deviations and frequency
		// are still unset.
		deviations = RotaUtil.getWhenDeviation(this, when);
		frequency = RotaUtil.getFrequency(this);
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public VisitFrequency getFrequency() {
		return frequency;
	}
	
	@Override
	public String getRoute() {
		return route;
	}

	@Override
	public When when() {
		return when;
	}
	
	@Override
	public When when(LocalDate day) {
		// If deviations has an entry for the weekday of day, that entry's deviating When is
		// returned; otherwise the base when applies.
		DeviatingWhen dw = deviations.get(DayOfWeek.getDayOfWeek(day));
		return (dw != null) ? dw.getDeviatingWhen() : when;
	}
	
	/**
	 * Date used as anchor date in frequencies.
	 */
	@Override
	public LocalDate getAnchorDate() {
		return anchorDate;
	}

	@Override
	public Set<DayOfWeek> getDays() {
		// The result is the key set of the deviation map.
		return deviations.keySet();
	}

	/**
	 * Id of the customer associated with the visit
	 *
	 * @return Customer ID
	 */
	@Override
	public String getCustomerId() {
		return customer.getId();
	}

	/**
	 * Returns the customer associated with the visit
	 */
	@Override
	public Customer getCustomer() {
		return customer;
	}

	/**
	 * Get the service agreement associated with the visit
	 *
	 * @return Service agreement associated with the visit
	 */
	@Override
	public ServiceAgreement getServiceAgreement() {
		return serviceAgreement;
	}

	@Override
	public String getServiceAgreementId() {
		// A null service agreement gives a null id rather than an exception.
		return serviceAgreement != null ? serviceAgreement.getId() : null;
	}
	
	@Override
	public boolean isDeleted() {
		return version.isDeleted();
	}

	@Override
	public boolean isTentative() {
		return version.isTentative();
	}
	
	/**
	 * Id of the related service agreement, customer or route, depending on the given type
	 */
	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		// Types are matched by exact class equality, so any other class, including a subclass,
		// yields null.
		if(ServiceAgreement.class.equals(type)) {
			return getServiceAgreementId();
		}
		if(Customer.class.equals(type)) {
			return getCustomerId();
		}
		if(Route.class.equals(type)) {
			return route;
		}
		return null;
	}
	
}
