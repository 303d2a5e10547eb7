/*
 * Pairs a fulfillment Status with the part of the day it applies to, as a plain holder with
 * getters and no logic of its own.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.fulfillment.Fulfillment.Status;
import dk.jalrolix.dispatch.time.PartOfDay;

public class FulfillmentFrequency {
	private Status status;
	private PartOfDay dayTimeInterval;

	public FulfillmentFrequency(Status status, PartOfDay dayTimeInterval) {
		this.status = status;
		this.dayTimeInterval = dayTimeInterval;
	}

	public PartOfDay getDayTimeInterval() {
		return dayTimeInterval;
	}

	public Status getStatus() {
		return status;
	}
	
	
}
