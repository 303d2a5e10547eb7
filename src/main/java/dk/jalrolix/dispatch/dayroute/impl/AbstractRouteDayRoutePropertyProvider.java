/*
 * Resolves one named property for a day route, taking the header's own value first and otherwise
 * the route's value, but only when the route is active on the header's date. Subclasses supply
 * decodeProperty, which turns the stored string into the typed value for a given date.
 */
package dk.jalrolix.dispatch.dayroute.impl;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.route.Route;

import java.time.LocalDate;
import java.util.Optional;

public abstract class AbstractRouteDayRoutePropertyProvider<V> {
	private String propertyId;

	public AbstractRouteDayRoutePropertyProvider(String propertyId) {
		this.propertyId = propertyId;
	}
	
	public V getProperty(DayRouteHeader dayRouteHeader) {
		V v = getPropertyFromDayRouteHeader(dayRouteHeader);
		// A null decoded value falls through to the route, whether the header lacks the property
		// or decoding returned null.
		if (v == null) {
			return getProperty(dayRouteHeader.getRoute(), dayRouteHeader.getDate());
		}
		return v;
	}

	public V getProperty(Route route, LocalDate date) {
		// A null route, or one inactive on the date, gives null without reading the route's
		// properties.
		if (route != null && route.isActiveOn(date)) {
			return getPropertyFromRoute(route, date);
		}
		return null;
	}

	public boolean overwritesProperty(DayRouteHeader dayRouteHeader) {
		return dayRouteHeader.hasProperty(propertyId);
	}
	
	protected V getPropertyFromDayRouteHeader(DayRouteHeader r) {
		return Optional.ofNullable(r.getProperty(propertyId)).map(pid -> decodeProperty(pid, r.getDate())).orElse(null);
	}
	
	protected V getPropertyFromRoute(Route r, LocalDate date) {
		return Optional.ofNullable(r.getProperty(propertyId)).map(pid -> decodeProperty(pid, date)).orElse(null);
	}

	protected abstract V decodeProperty(String value, LocalDate date);
}
