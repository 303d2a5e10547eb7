/*
 * Adapts NotificationServiceImpl to the server's module and console framework. Bind methods store
 * each dependency in a field, and the no-argument activate passes those fields to the inherited
 * activate. It then exposes the registration servlet under the notification web service name. The
 * class also offers a notify console command that forwards to the inherited notify.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.notification.web.C2DMRegisterServlet;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.webservices.WebServiceHandler;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

public class NotificationServiceOSGi extends NotificationServiceImpl implements CommandProvider, ServerModule {

	private RouteCalendar routeCalendar;
	private DatabaseService databaseConnection;
	private NoteService noteService;
	/**
	 * Kept apart from the parent's private field of the same name; the parent gets its own copy
	 * only through activate.
	 */
	private UserAuthenticationService userAuthenticationService;
	private RouteService routeService;
	private RotaService rotaService;
	private ServiceAgreementService serviceAgreementService;
	private CustomerService customerService;
	private PropertyService propertyService;
	private WebServiceHandler webServiceHandler;
	private DayRouteService dayRouteService;

	@Override
	public void activate() {
		// Every bound field must be set before this call; an unbound one reaches the parent as
		// null.
		super.activate(routeCalendar, dayRouteService, rotaService, routeService, noteService, databaseConnection,
				userAuthenticationService, customerService, serviceAgreementService, propertyService);

		C2DMRegisterServlet c2d = new C2DMRegisterServlet(this);
		// Registered after the parent activate, so the servlet's reference to this service already
		// has storage and handlers in place.
		webServiceHandler.registerWebservice("notification", c2d);
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	protected void bindCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	protected void bindServiceAgreementService(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}

	protected void bindRouteCalendar(RouteCalendar routeCalendar) {
		this.routeCalendar = routeCalendar;
	}

	protected void bindRotaService(RotaService rotaService) {
		this.rotaService = rotaService;
	}

	protected void bindNoteService(NoteService noteService) {
		this.noteService = noteService;
	}

	protected void bindRouteService(RouteService routeService) {
		this.routeService = routeService;
	}

	protected void bindDayRouteService(DayRouteService dayRouteService) {
		this.dayRouteService = dayRouteService;
	}

	protected void bindDatabaseConnection(DatabaseService databaseConnection) {
		this.databaseConnection = databaseConnection;
	}

	protected void bindUserAuthenticationService(UserAuthenticationService userAuthenticationService) {
		this.userAuthenticationService = userAuthenticationService;
	}

	protected void bindWebServiceHandler(WebServiceHandler webServiceHandler) {
		this.webServiceHandler = webServiceHandler;
	}

	/**
	 * Console command taking a user id and a payload as two arguments, e.g. notify u1 refresh
	 * sends refresh to u1's registered devices; with either argument missing it prints usage and
	 * sends nothing.
	 */
	public void _notify(CommandInterpreter ci) {
		String client = ci.nextArgument();
		String data = ci.nextArgument();

		if (client != null && data != null) {
			this.notify(client, data);
		} else {
			ci.println("Please specify both client and data");
		}
	}

	@Override
	public String getHelp() {
		// Help text the console lists for this provider's command.
		return "\n-- Notification Service ---\n" + "\tnotify client data\n";
	}

}
