/*
 * Client-side proxy for rota visits, built on the generic service proxy, that names rota visits as
 * its resource type and declares the resource types they come from.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Arrays;
import java.util.List;

public class RotaProxy extends GenericServiceProxy<RotaVisit> implements Rota, WebClient {

	public RotaProxy(String host, ResourceJSONUtil<RotaVisit> util) {
		super(host, util);
	}

	@Override
	public Class<? extends AbstractResource> getResourceType() {
		return RotaVisit.class;
	}

	@Override
	public List<Class<? extends AbstractResource>> getSourceTypes() {
		// Declares three source types for rota visits: service agreements, customers and routes.
		return Arrays.asList(ServiceAgreement.class, Customer.class, Route.class);
	}

}
