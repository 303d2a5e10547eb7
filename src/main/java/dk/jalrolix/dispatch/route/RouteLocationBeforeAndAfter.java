/*
 * Selects where a route starts or ends: the employee's location, the route's own location, or
 * none.
 */
package dk.jalrolix.dispatch.route;

public enum RouteLocationBeforeAndAfter {

		EMPLOYEE,
		ROUTE,
		NONE;

}
