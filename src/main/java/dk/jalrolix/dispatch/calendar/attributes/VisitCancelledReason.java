/*
 * Gives the name of a visit's cancellation reason, looked up through CancellationUtil with the
 * injected cancellation provider. Only cancelled and unplanned visits look up a reason; every
 * other state gives the empty string.
 */
package dk.jalrolix.dispatch.calendar.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.Optional;

public class VisitCancelledReason extends AbstractResourceAttribute<ServiceVisit> {

	private static final String ID = "visitCancelledReason";

	private ResourceProvider<Cancellation> cancellationService;

	public VisitCancelledReason(ResourceProvider<Cancellation> cancellationService) {
		super(ID);
		this.cancellationService = cancellationService;
	}
	
	@Override
	public Object getAttribute(ServiceVisit v) {
		if (VisitLifeCycleState.isCancelled(v)) {
			Cancellation c = CancellationUtil.getCancellation(cancellationService, v);
			if (c != null) {
				return c.getName();
			}
			// A cancelled visit with no matching cancellation shows "?", unlike the other states,
			// which fall back to the empty string.
			return "?";
		}
		else if (VisitLifeCycleState.getState(v) == VisitLifeCycleState.Unplanned) {
			// An unplanned visit shows its cancellation name when one is found, otherwise the
			// empty string.
			return Optional.ofNullable(CancellationUtil.getCancellation(cancellationService, v)).map(AbstractNamedResource::getName).orElse("");
		}
		return "";
	}
	
}
