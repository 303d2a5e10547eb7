/*
 * Builds DefaultRoute instances, filling in a random UUID id and the null version when the caller
 * supplies neither. Construction happens in the four-argument method, and the other overloads
 * delegate to it.
 */
package dk.jalrolix.dispatch.route;

import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.UUID;

public class RouteFactory {

	public static Route createRoute(String defaultEmployee, Map<String, String> properties) {
		// Each call draws a fresh random id, so equal arguments still give routes with different
		// ids.
		return createRoute(UUID.randomUUID().toString(), defaultEmployee, properties, Version.getNullVersion());
	}

	public static Route createRoute(String id, String defaultEmployee, Map<String, String> properties) {
		return createRoute(id, defaultEmployee, properties, Version.getNullVersion());
	}

	public static Route createRoute(String id, String defaultEmployee, Map<String, String> properties, Version v) {
		Route c = new DefaultRoute(id, defaultEmployee, properties, v);

		return c;
	}

}
