/*
 * Reports whether a day route is locked to the calendar, read from the header's properties.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DayRouteLocked extends AbstractResourceAttribute<DayRouteHeader> {

    public DayRouteLocked() {
	super("lockedToCalendar");
    }

    @Override
    public Class<?> getAttributeClass() {
	return Boolean.class;
    }

    @Override
    public Object getAttribute(DayRouteHeader v) {
	// parseBoolean gives true only for the text "true" in any case and false for null; otherwise
	// the raw lockingToCalendar property, possibly null, is returned as it stands.
	return Boolean.parseBoolean(v.getProperty("lockedToCalendar")) ? true : v.getProperty("lockingToCalendar");
    }
}
