/*
 * Serialises a rota fulfillment as two JSON objects keyed by day-time interval id. "duration"
 * holds the actual amount per day, and "frequency" holds a status name. Decoding first derives
 * per-part-of-day targets from the service agreement, then merges the stored actuals into them.
 * Targets add default entries, and the JSON supplies what was done. A missing section decodes to
 * an empty list. Keys that map to no time slot are skipped, and so are frequency values that are
 * not status names.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentDuration;
import dk.jalrolix.dispatch.fulfillment.FulfillmentFrequency;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.fulfillment.FulfillmentTargetUtil;
import dk.jalrolix.dispatch.time.FulfillmentTarget;
import dk.jalrolix.dispatch.time.PartOfDay;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentJSONRota {
	private static final String FREQUENCY = "frequency";
	private static final String DURATION = "duration";
	/**
	 * Resolves interval id strings to PartOfDay slots during decoding. Encoding is static and does
	 * not use it.
	 */
	private final DayTimeIntervalUtil dayTimeIntervalUtil;

	public FulfillmentJSONRota(DayTimeIntervalUtil dayTimeIntervalUtil) {
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
	}

	public static JSONObject encode(FulfillmentRota f) throws JSONException {
		JSONObject o = new JSONObject();
		o.put(DURATION, encodeDuration(f.getDurationState()));
		o.put(FREQUENCY, encodeFrequency(f.getFrequencyState()));
		return o;
	}

	private static JSONObject encodeFrequency(Collection<FulfillmentFrequency> frequencyState) throws JSONException {
		JSONObject o = new JSONObject();
		for (FulfillmentFrequency e : frequencyState) {
			// Entries with duplicate interval ids overwrite each other, so the last one in the
			// collection wins.
			o.put(e.getDayTimeInterval().getId(), e.getStatus().name());
		}
		return o;
	}

	private static JSONObject encodeDuration(Collection<FulfillmentDuration> durationState) throws JSONException {
		JSONObject o = new JSONObject();
		for (FulfillmentDuration e : durationState) {
			// Stored as a JSON number and read back with getDouble.
			o.put(e.getDayTimeInterval().getId(), e.getActualPrDay());
		}
		return o;
	}

	public FulfillmentRota decode(ServiceAgreement sa, JSONObject json) throws JSONException {
		// Get target frequency
		Map<PartOfDay, FulfillmentTarget> targets = FulfillmentTargetUtil.getFulfillmentTargets(sa,
				dayTimeIntervalUtil);

		// A missing section yields an empty immutable list, not target defaults, so
		// getDurationFulfillment is never called for it.
		Collection<FulfillmentDuration> duration = json.has(DURATION)
				? decodeDuration(targets, dayTimeIntervalUtil, json.getJSONObject(DURATION))
				: List.of();
		Collection<FulfillmentFrequency> frequecyState = json.has(FREQUENCY)
				? decodeFrequency(targets, dayTimeIntervalUtil, json.getJSONObject(FREQUENCY))
				: List.of();

		return new FulfillmentRota(duration, frequecyState);
	}

	// Targets define what to fulfill, the json define the actual done
	private static Collection<FulfillmentFrequency> decodeFrequency(Map<PartOfDay, FulfillmentTarget> targets,
			DayTimeIntervalUtil dayTimeIntervalUtil, JSONObject json) throws JSONException {

		// LinkedList, because the merge removes entries by id and appends new ones.
		List<FulfillmentFrequency> actual = new LinkedList<>();

		// First start by adding the targets as unknown
		targets.entrySet().stream().filter(e -> e.getValue().getFrequency().count() > 0)
				.forEach(e -> actual.add(new FulfillmentFrequency(Fulfillment.Status.UNKNOWN, e.getKey())));

		Iterator<?> it = json.keys();
		while (it.hasNext()) {
			Object next = it.next();
			if (next instanceof String) {
				String key = (String) next;
				PartOfDay slot = dayTimeIntervalUtil.getTimeSlot(key);
				// Guava's getIfPresent returns absent for an unknown name instead of throwing, so
				// a value that is no Status constant is skipped silently.
				Optional<Fulfillment.Status> status = Enums.getIfPresent(Fulfillment.Status.class, json.getString(key));

				if (slot != null && status.isPresent()) {
					// Removing any entry with the same id first keeps each slot at most once. For
					// example, targets for morning and evening with JSON {"morning": S} give
					// evening UNKNOWN and morning S. A stored slot without a target is still
					// added.
					actual.removeIf(f -> f.getDayTimeInterval().getId().equals(key));
					actual.add(new FulfillmentFrequency(status.get(), slot));
				}
			}
		}
		return actual;
	}

	// Targets define what to fulfill, the json define the actual done
	private static Collection<FulfillmentDuration> decodeDuration(Map<PartOfDay, FulfillmentTarget> targets,
			DayTimeIntervalUtil dayTimeIntervalUtil, JSONObject json) throws JSONException {

		// Keyed by resolved slot, so two keys that resolve to the same slot keep only the last one
		// read.
		Map<PartOfDay, Double> actual = new HashMap<>();

		Iterator<?> it = json.keys();
		while (it.hasNext()) {
			Object next = it.next();
			if (next instanceof String) {
				String key = (String) next;
				PartOfDay slot = dayTimeIntervalUtil.getTimeSlot(key);
				if (slot != null) {
					actual.put(slot, json.getDouble(key));
				}
			}
		}

		// Merging the targets with the actual values is left to the rota helper.
		return FulfillmentUtilRota.getDurationFulfillment(targets, actual);
	}

}
