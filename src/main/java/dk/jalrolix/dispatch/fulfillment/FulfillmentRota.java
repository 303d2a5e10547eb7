/*
 * Holds a rota-based fulfillment as two collections of per-slot duration and frequency entries and
 * exposes their statuses as a stream.
 */
package dk.jalrolix.dispatch.fulfillment;

import java.util.Collection;
import java.util.stream.Stream;

public class FulfillmentRota implements Fulfillment {
	private Collection<FulfillmentDuration> durationState;
	private Collection<FulfillmentFrequency> frequencyState;
	
	/**
	 * The copy shares the source's collections; it does not copy them.
	 */
	public FulfillmentRota(FulfillmentRota f) {
		this(f.durationState, f.frequencyState);
	}

	public FulfillmentRota(Collection<FulfillmentDuration> durationState, Collection<FulfillmentFrequency> frequecyState) {
		this.durationState = durationState;
		this.frequencyState = frequecyState;
	}

	public Collection<FulfillmentDuration> getDurationState() {
		return durationState;
	}

	public Collection<FulfillmentFrequency> getFrequencyState() {
		return frequencyState;
	}
	
	/**
	 * Builds a fresh stream on each call, so callers that test it several times must call it again
	 * each time; with ignoreFrequency set, only duration statuses are included.
	 */
	Stream<Status> getStatus(boolean ignoreFrequency) {
		if (ignoreFrequency) {
			return durationState.stream().map(FulfillmentDuration::getStatus);
		} else {
			return Stream.concat(durationState.stream().map(FulfillmentDuration::getStatus), frequencyState.stream().map(FulfillmentFrequency::getStatus));
		}
	}

}
