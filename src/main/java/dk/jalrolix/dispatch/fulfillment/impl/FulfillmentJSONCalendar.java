/*
 * Writes a calendar fulfillment as a flat JSON object holding its valid-until date and four
 * integer counts, and reads it back. Decoding treats the presence of "completed" as the mark of a
 * full record. When the key is absent, an error fulfillment dated today is returned. When it is
 * present, the planned, past target and future target keys must also exist, or getInt throws.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.text.ParseException;
import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentJSONCalendar {
	private static final String COMPLETED = "completed";
	private static final String PLANNED = "planned";
	private static final String PAST_TARGET = "pastTarget";
	private static final String FUTURE_TARGET = "futureTarget";

	public static JSONObject encode(FulfillmentCalendar f) throws JSONException {
		JSONObject o = new JSONObject();
		// Formatted as a date only. On decode, parseDateOrNull reads it back, and a missing key
		// gives a null date.
		o.put(FulfillmentJSON.VALID_UNITL, DateFormatter.formatDateOnly(f.getValidUntil()));
		o.put(COMPLETED, f.getCompleted());
		o.put(PLANNED, f.getPlanned());
		o.put(PAST_TARGET, f.getPastTarget());
		o.put(FUTURE_TARGET, f.getFutureTarget());
		return o;
	}

	public Fulfillment decode(ServiceAgreement sa, JSONObject json) throws JSONException, ParseException {
		LocalDate validUntil = json.has(FulfillmentJSON.VALID_UNITL)
				? DateFormatter.parseDateOrNull(json.getString(FulfillmentJSON.VALID_UNITL))
				: null;
		if (json.has(COMPLETED)) {
			int completed = json.getInt(COMPLETED);
			int planned = json.getInt(PLANNED);
			int pastTarget = json.getInt(PAST_TARGET);
			int futureTarget = json.getInt(FUTURE_TARGET);
			return new FulfillmentCalendar(validUntil, completed, planned, pastTarget, futureTarget);
		} else {
			// For example, a record holding only validUntil lands here and does not keep its
			// stored date.
			return FulfillmentCalendar.getErrorFulfillment(LocalDate.now());
		}
	}
}
