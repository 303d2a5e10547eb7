/*
 * Keeps push-notification registrations of user devices in a SQLite-backed ClientStorage and turns
 * changes to routes, day routes, visits, rota entries and notes into notifications for those
 * devices. activate must run first, because it builds the storage, the NotificationBuffer and the
 * notifier list the buffer shares, and it attaches the event handlers. Event-driven updates go
 * through notifyDayRoute or notifyEmployee into the buffer under a collapse ID, while notify sends
 * straight to the notifiers. The in-memory pendingNotifications map is shared by notify,
 * unregister and the registration listing, and tokens whose recorded time is past the storage
 * cutoff get unregistered.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.sql.SQLiteDatabaseConnection;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dayroute.DayRouteService;
import dk.jalrolix.dispatch.dayroute.DayRouteUtil;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.notification.NotificationService;
import dk.jalrolix.dispatch.notification.Notifier;
import dk.jalrolix.dispatch.notification.handlers.NoteHandler;
import dk.jalrolix.dispatch.notification.handlers.RotaVisitHandler;
import dk.jalrolix.dispatch.notification.handlers.ServiceVisitHandler;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.RotaService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.RouteService;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class NotificationServiceImpl implements NotificationService {

	private final Logger log = Logger.getLogger(NotificationServiceImpl.class.getName());

	/**
	 * Set in activate; notifyDayRoute reads the employee assigned to a day route through it.
	 */
	private DayRouteService dayRouteService;
	/**
	 * Created empty in activate and handed to the NotificationBuffer as the same list instance, so
	 * the buffer and notify iterate the same notifiers.
	 */
	private List<Notifier> notifiers;

	/**
	 * Registrations persisted through conn; a single-id lookup is used with user ids and, in
	 * notifyDayRoute, with a route id.
	 */
	private ClientStorage storage;
	/**
	 * Keyed by device token; holds when the current run of unanswered notifications started. Kept
	 * only in memory; an entry is removed when its token is unregistered.
	 */
	private Map<String, Date> pendingNotifications = new HashMap<>();
	/**
	 * Queues commands per client under a collapse ID; every handler-driven notification passes
	 * through it, unlike notify.
	 */
	private NotificationBuffer notificationBuffer;
	private SQLiteDatabaseConnection conn;
	/**
	 * Used to look up a user's last activity when deciding whether a token is stale.
	 */
	private UserAuthenticationService userAuthenticationService;

	/**
	 * This handler notifies employees that have been assigned / removed as
	 * default employees for a route.
	 */
	private class RouteHandler implements EventHandler<VersionUpdateEvent<Route>> {

		@Override
		public void handle(Object source, VersionUpdateEvent<Route> e) {
			// Acts only when DayRouteUtil reports an employee change between versions; the
			// previous version may be null, so only it is guarded. For a route with id R7 the new
			// default employee gets /calendar/update/routeassigned/R7 and the former one
			// /calendar/update/routeunassigned/R7.
			Route r = e.getValue().getResource();
			Route pr = e.getPreviousVersion();

			if (DayRouteUtil.changeOfEmployee(pr, r)) {
				if (r.getDefaultEmployee() != null) {					
					notifyEmployee(r.getDefaultEmployee(), "routeassigned/" + r.getId());
				}

				if (pr != null && pr.getDefaultEmployee() != null) {					
					notifyEmployee(pr.getDefaultEmployee(), "routeunassigned/" + pr.getId());
				}

			}
		}

	}

	/**
	 * This handler notifies employees that have been assigned / removed on a
	 * daily basis for a route.
	 */
	private class DayRouteHandler implements EventHandler<VersionUpdateEvent<DayRouteHeader>> {
		@Override
		public void handle(Object source, VersionUpdateEvent<DayRouteHeader> e) {
			// Same pattern for day routes, but the command carries the route id and goes to the
			// employee assigned for that day, so for route R7 the commands are
			// /calendar/update/dayrouteassigned/R7 and /calendar/update/dayrouteunassigned/R7.
			DayRouteHeader r = e.getValue().getResource();
			DayRouteHeader pr = e.getPreviousVersion();

			if (DayRouteUtil.changeOfEmployee(pr, r)) {
				if (r.getAssignedEmployeeId() != null) {					
					notifyEmployee(r.getAssignedEmployeeId(), "dayrouteassigned/" + r.getRouteId());
				}

				if (pr != null && pr.getAssignedEmployeeId() != null) {					
					notifyEmployee(pr.getAssignedEmployeeId(), "dayrouteunassigned/" + pr.getRouteId());
				}

			}
		}
	}

	@Override
	public void notifyDayRoute(String routeId, LocalDate date, String command, String collapseID) {		
		// The day route header for routeId and date must exist; its assigned employee, if any,
		// widens the recipients beyond clients registered on the route id itself.
		String dayRouteEmployee = dayRouteService.getDayRouteHeader(routeId, date).getAssignedEmployeeId();
		// notify clients interested in changes to the route
		Collection<ClientRegistrationImpl> byRoute = storage.getClientRegistrations(routeId);
		// if assigned notify the employee
		if (dayRouteEmployee != null) {
			Collection<ClientRegistrationImpl> byEmployee = storage.getClientRegistrations(dayRouteEmployee);			
			// Merges the employee's clients into the collection returned for the route, so a
			// single loop queues the command once per registration found.
			byRoute.addAll(byEmployee);			
		}

		// notify client 
		for (ClientRegistration client : byRoute) {
			addNotification(client, command, collapseID);
			log.fine("Added pending notification: " + collapseID + ": " + command);			
		}
	}

	/**
	 * Prefixes the reason with /calendar/update/ and queues it for each device of the employee
	 * under the collapse ID visitUpdatedBuffer, which route and day-route changes share.
	 */
	private void notifyEmployee(String employeeId, String reason) {
		Collection<ClientRegistrationImpl> clients = storage.getClientRegistrations(employeeId);

		String cmd = "/calendar/update/" + reason;

		for (ClientRegistration client : clients) {
			addNotification(client, cmd, "visitUpdatedBuffer");
			log.fine("Added pending notification " + client.getUserid() + ": " + reason);
		}
	}

	private void addNotification(ClientRegistration client, String command, String collapseID) {
		notificationBuffer.addNotification(client, command, collapseID);
	}

	/**
	 * Must be called before any other method, since it sets every field the others read. It opens
	 * NotificationDatabase.db, wraps it in ClientStorage and hands both to databaseService, then
	 * builds the buffer and subscribes one side-effect handler to each of five update streams.
	 */
	public void activate(RouteCalendar routeCalendar, DayRouteService dayRouteService, RotaService rotaService,
			RouteService routeService, NoteService noteService, DatabaseService databaseService,
			UserAuthenticationService userAuthenticationService, CustomerService customerService,
			ServiceAgreementService serviceAgreementService, PropertyService propertyService) {

		this.dayRouteService = dayRouteService;
		this.userAuthenticationService = userAuthenticationService;
		
		// initialize the database
		conn = new SQLiteDatabaseConnection("NotificationDatabase.db", propertyService.getEnvironmentPropertyUtils());
		this.storage = new ClientStorage(conn, propertyService);
		databaseService.activate(storage, conn);

		this.notifiers = new ArrayList<>();
		// Built after the notifier list so both refer to the same list.
		this.notificationBuffer = new NotificationBuffer(notifiers, propertyService);

		routeCalendar.resourceUpdated().addSideEffectHandler(new ServiceVisitHandler(this));

		rotaService.resourceUpdated().addSideEffectHandler(new RotaVisitHandler(this));

		routeService.resourceUpdated().addSideEffectHandler(new RouteHandler());

		dayRouteService.resourceUpdated().addSideEffectHandler(new DayRouteHandler());

		noteService.resourceUpdated().addSideEffectHandler(new NoteHandler(this, routeCalendar));

	}

	@Override
	public void register(String userid, String deviceType, String token) {
		// Each registration is stamped with the current time.
		ClientRegistration c = new ClientRegistrationImpl(userid, deviceType, token, new Date());
		this.storage.storeClientRegistration(c);
	}

	@Override
	public void unregister(String token) {
		log.finer("Unregistering token " + token);
		this.storage.deleteByToken(token);
		// Also drops the in-memory timer, so a token registered again starts a fresh run.
		pendingNotifications.remove(token);
	}

	@Override
	public void notify(String userid, String data) {
		// Becomes true as soon as any registration exists for the user, even if every token is
		// then dropped as stale, so the warning covers only users with no registrations.
		boolean success = false;
		for (ClientRegistration client : storage.getClientRegistrations(userid)) {
			success = true;
			log.info(String.format("Notifying user [%s] with [%s]", userid, data));

			// The first notification records a time. The timer is reset only when that time has
			// passed the cutoff and the user has been active since or is unknown to the auth
			// service; if a known user has not been active, the token
			// is dropped and nothing is sent.
			Date d = pendingNotifications.get(client.getToken());
			if (d != null) {
				if (storage.beforeCutoff(d.getTime())) {
					// check for actual user activity
					User u = userAuthenticationService.getUserFromExternalSystemId(client.getUserid());

					// Both the pending time and the user's last activity must be past the cutoff
					// to drop the token; continue skips the send for this device only, and the
					// loop goes on to the user's other devices.
					if (u != null && storage.beforeCutoff(u.getLastActivity())) {
						unregister(client.getToken());
						continue;
					} else {
						// reset timer
						pendingNotifications.put(client.getToken(), new Date());
					}
				}
			} else {
				pendingNotifications.put(client.getToken(), new Date());
			}

			// Sent immediately to every notifier, bypassing the buffer and its collapse IDs.
			for (Notifier notifier : notifiers) {
				notifier.notify(client, data);
			}
		}
		if (!success) {
			log.warning(String.format("Cannot notify non-existing user [%s] with [%s]", userid, data));
		}
	}

	@Override
	public List<ClientRegistration> getClientRegistrations() {
		// null selects every stored registration rather than filtering.
		return this.getClientRegistrationsFilter(null);
	}

	@Override
	public List<ClientRegistration> getClientRegistrations(String id) {
		return this.getClientRegistrationsFilter(id);
	}

	private List<ClientRegistration> getClientRegistrationsFilter(String filter) {
		ArrayList<ClientRegistration> list = new ArrayList<>();
		Collection<ClientRegistrationImpl> clients;
		if (filter != null) {
			clients = storage.getClientRegistrations(filter);
		} else {
			clients = storage.getAllClientRegistrations();
		}

		// check if the client is registered and if it has reacted to the last
		// notification
		for (ClientRegistrationImpl c : clients) {
			// Registrations whose user id is unknown to the auth service are listed as they are,
			// never pruned here and given no timestamp.
			User u = userAuthenticationService.getUserFromExternalSystemId(c.getUserid());
			if (u != null) {
				Date d = pendingNotifications.get(c.getToken());
				if (d != null) {
					// Unlike notify, a known user's token is dropped here on the pending time
					// alone, without checking last activity, and is left out of the result.
					if (storage.beforeCutoff(d.getTime())) {
						unregister(c.getToken());
						continue;
					}
				}
				// Exposes the user's last activity as the registration's last request time by
				// changing the object returned from storage.
				c.setLastRequestTimestamp(new Date(u.getLastActivity()));
			}
			list.add(c);
		}

		return list;
	}
}
