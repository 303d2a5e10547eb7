/*
 * Supplies a day route header's date, formatted by DateFormatter.formatDateOnly, as the resource
 * attribute with identifier "date".
 */
package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.DateFormatter;

public class DayRouteDate extends AbstractResourceAttribute<DayRouteHeader> {

	private static final String ID = "date";

	public DayRouteDate() {
		super(ID);
	}

	
	
	@Override
	public String getAttribute(DayRouteHeader v) {
		// A null header throws NullPointerException here, since getDate is called on it directly.
		return DateFormatter.formatDateOnly(v.getDate(), "");
	}

}
