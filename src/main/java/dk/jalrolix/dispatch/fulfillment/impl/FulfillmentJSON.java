/*
 * Converts fulfillment results to and from the JSON text stored under the fulfillment property of
 * an activity log. Encoding picks the rota or calendar encoder from the runtime class of the
 * result. Decoding picks an encoder from the fulfillment type of the service agreement. The
 * package type reads the activity log itself instead of the JSON text. Every failure path prints
 * the stack trace and returns null, so callers must handle a null result.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.text.ParseException;
import java.time.LocalDate;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentJSON {
	/**
	 * Key shared by the calendar encoder, the calendar decoder and validUntil below.
	 */
	public static final String VALID_UNITL = "validUntil";

	private DayTimeIntervalUtil dayTimeIntervalUtil;
	private PropertyService propertyService;

	public FulfillmentJSON(PropertyService propertyService) {
		this.dayTimeIntervalUtil = new DayTimeIntervalUtil(propertyService);
		this.propertyService = propertyService;
	}

	/**
	 * Any other Fulfillment subtype, and any JSONException, gives null.
	 */
	public static String encode(Fulfillment f) {
		try {
			if (f instanceof FulfillmentRota fr) {
				return FulfillmentJSONRota.encode(fr).toString();
			} else if (f instanceof FulfillmentCalendar fc) {
				return FulfillmentJSONCalendar.encode(fc).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Fulfillment decode(ServiceAgreement sa, ActivityLog al) {
		String json = al.getProperty(FulfillmentUtil.PROPERTY_ID);
		try {
			// The type comes from the agreement passed in, not from its head of family. The catch
			// turns any exception, including a JSON parse failure, into null.
			switch (FulfillmentType.getFulfillmentType(sa)) {
			case SumRota:
				return new FulfillmentJSONRota(dayTimeIntervalUtil).decode(sa, new JSONObject(json));
			case SumCalendar:
				return new FulfillmentJSONCalendar().decode(sa, new JSONObject(json));
			case ServicePackage:
				return new FulfillmentJSONPackage(propertyService).decode(sa, al);
			default:
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads only the valid-until key and ignores the rest of the record. Returns null when the
	 * property is missing, the key is absent, or the JSON or the date fails to parse.
	 */
	public static LocalDate validUntil(ActivityLog al) {
		String x = al.getProperty(FulfillmentUtil.PROPERTY_ID);
		if (x != null) {
			try {
				JSONObject json = new JSONObject(x);
				if (!json.has(VALID_UNITL)) {
					return null;
				}
				return DateFormatter.parseDateOrNull(json.getString(VALID_UNITL));
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
