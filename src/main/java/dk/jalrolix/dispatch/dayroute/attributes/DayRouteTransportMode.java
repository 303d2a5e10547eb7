/*
 * Reads a day route's transport mode as an enum attribute. The header's own property is used
 * first, and the route's property is the fallback. The decoded mode is turned into translated text
 * for display.
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;

public class DayRouteTransportMode extends ResourceEnumAttribute<DayRouteHeader, TransportMode> {
    public static final String DEFAULT_ID = "transportationMode";
    
    public DayRouteTransportMode() {
        super(DEFAULT_ID, "transportMode", TransportMode.class);
    }

    @Override
    public Object getAttributeRaw(DayRouteHeader resource) {
        String s = resource.getProperty(getPropertyId());
        // The route is consulted only when the header holds no value of its own. With no route, or
        // no value on either, decode receives null.
        if (s == null && resource.getRoute() != null)
            s = resource.getRoute().getProperty(getPropertyId());
        return decode(s);
    }

    @Override
    public Object getAttribute(DayRouteHeader resource) {
        // getAttribute relies on getAttributeRaw yielding a TransportMode or null. A null mode
        // shows as an empty string instead of a translated name.
        TransportMode mode = (TransportMode) getAttributeRaw(resource);
        if (mode != null)
            return translate(mode);
        return "";
    }
}
