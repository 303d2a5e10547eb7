/*
 * Describes movement between two service visits, derived entirely from their time windows.
 */
package dk.jalrolix.dispatch.transport;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.When;

public class ServiceTransport {

	private ServiceVisit from;

	private ServiceVisit to;

	public ServiceTransport(ServiceVisit from, ServiceVisit to) {
		this.from = from;
		this.to = to;
	}

	public ServiceVisit getFrom() {
		return from;
	}

	public ServiceVisit getTo() {
		return to;
	}

	public String getId() {
		return from.getId() + "@" + to.getId();
	}

	public int getTransportTime() {
		// This is the idle gap from the first visit's end to the second visit's start; overlapping
		// visits give 0, e.g. end 100 and start 90 gives 0.
		return Math.max(0, to.when().getFrom() - from.when().getTo());
	}

	public When when() {
		return new When(from.when().getFrom(), Math.max(0, to.when().getTo() - from.when().getFrom()));
	}

}
