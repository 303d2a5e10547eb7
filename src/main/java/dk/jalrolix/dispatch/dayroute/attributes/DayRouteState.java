package dk.jalrolix.dispatch.dayroute.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Summarises the states of a day route's visits into one state.
 */
public class DayRouteState extends AbstractResourceAttribute<DayRouteHeader> {
	private static final String ID = "routestate";

	public DayRouteState() {
		super(ID);
	}

	@Override
	public Class<?> getAttributeClass() {
		return VisitLifeCycleState.class;
	}

	@Override
	public Object getAttribute(DayRouteHeader dr) {

		// Default state is complete with no tentative visits
		VisitLifeCycleState state = VisitLifeCycleState.Completed;
		boolean isTentative = false;

		DayRoute r = (dr instanceof DayRoute) ? (DayRoute) dr : null;

		if (r != null) {
			for (ServiceVisit v : r.getVisits()) {
				VisitLifeCycleState s = VisitLifeCycleState.getState(v);
				isTentative = isTentative || v.getVersion().isTentative();

				switch (s) {
				case Rejected:
					state = s;
				// Rejected falls through to here, where the state stays Rejected.
				case New:
					// Rejected takes precedence over new
					if (state != VisitLifeCycleState.Rejected)
						state = s;
					break;
				case Accepted:
					break;
				default:
					// Other states do not affect the day route state
					continue;
				}
				// Only replace a state that is neither rejected nor new
				if (state != VisitLifeCycleState.Rejected && state != VisitLifeCycleState.New)
					state = s;
			}
		}
		return isTentative ? VisitLifeCycleState.New : state;
	}

}
