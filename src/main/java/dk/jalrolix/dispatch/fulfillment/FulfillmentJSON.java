/*
 * Converts fulfillment results to and from JSON strings stored on activity logs. Rota fulfillment
 * is written as two objects keyed by time-slot id: durations hold the actual minutes per day and
 * frequencies hold the status name. Calendar fulfillment is written as flat counters plus a
 * validity date. Decoding picks the format from the service agreement's fulfillment type, and rota
 * decoding rebuilds targets from the agreement as it is now, so only the actual values come from
 * the stored text. Parse failures are printed and turned into null results rather than thrown.
 */
package dk.jalrolix.dispatch.fulfillment;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.FulfillmentTarget;
import dk.jalrolix.dispatch.time.PartOfDay;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialization/deserialization of {@link Fulfillment} ({@link FulfillmentRota}
 * and {@link FulfillmentCalendar} only)
 */
public class FulfillmentJSON {

    private final static String FREQUENCY = "frequency"; // State of visit frequency fulfillment

    private final static String DURATION = "duration"; // State of visit duration fulfillment

    private final static String VALID_UNITL = "validUntil";

    // Fields of the old FulfillmentCalendar format
    private final static String COMPLETED = "completed";
    
    private final static String PLANNED = "planned";
    
    private final static String PAST_TARGET = "pastTarget";
    
    private final static String FUTURE_TARGET = "futureTarget";

    /**
     * Needed only for rota decoding, which resolves stored slot ids and recomputes targets;
     * encoding is static and does not use it.
     */
    private final DayTimeIntervalUtil dayTimeIntervalUtil;

    public FulfillmentJSON(DayTimeIntervalUtil dayTimeIntervalUtil) {
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    /**
     * Encodes a fulfillment as JSON, or returns null if it cannot be encoded
     */
    public static String encode(Fulfillment f) {
        try {
            // Any other Fulfillment kind, and any JSONException while building the object, both
            // end in the null return below.
            if (f instanceof FulfillmentRota) {
                return encode((FulfillmentRota) f).toString();
            } else if (f instanceof FulfillmentCalendar) {
                return encode((FulfillmentCalendar) f).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // other fulfillment kinds are not serialized
        return null;
    }
    
    public static JSONObject encode(FulfillmentRota f) throws JSONException {
        JSONObject o = new JSONObject();
        // Durations store only getActualPrDay per slot, not the target, so targets have to be
        // recomputed on decode.
        o.put(DURATION, encodeDuration(f.getDurationState()));
        o.put(FREQUENCY, encodeFrequency(f.getFrequencyState()));
        return o;
    }

    public static JSONObject encode(FulfillmentCalendar f) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(VALID_UNITL, DateFormatter.formatDateOnly(f.getValidUntil()));
        o.put(COMPLETED, f.getCompleted());
		o.put(PLANNED, f.getPlanned());
		o.put(PAST_TARGET, f.getPastTarget());
		o.put(FUTURE_TARGET, f.getFutureTarget());
        return o;
    }
    
    /**
     * A log without a "fulfillment" property gives null without parsing; otherwise the result is
     * whatever decode(sa, String) returns, including null on bad JSON.
     */
    public Fulfillment decode(ServiceAgreement sa, ActivityLog al) {
        return Optional.ofNullable(al.getProperty("fulfillment"))
            .map(json -> decode(sa,json))
            .orElse(null);
    }
    
    /**
     * Reads only the validity date, so callers can check it without choosing a decoder; null comes
     * back when the property is missing, when the key is absent, or when the JSON or date cannot
     * be parsed.
     */
    public static LocalDate validUntil(ActivityLog al){
    	String x = al.getProperty("fulfillment");
    	if(x != null){
    		try {
	    		JSONObject json = new JSONObject(x);
	    		if(!json.has(VALID_UNITL))
	    			return null;
	    		return DateFormatter.parseDateOrNull(json.getString(VALID_UNITL));
			} catch (JSONException | ParseException e) {
				e.printStackTrace();
			}
    	}
    	return null;
    }
    
    public Fulfillment decode(ServiceAgreement sa, String json){
        try {
        	// Only SumCalendar picks the calendar decoder; SumRota, ServicePackage, Undefined and
        	// None all go to the rota decoder.
        	if(FulfillmentType.isSumCalendar(sa))
        		return decode(sa, new JSONObject(json));
        	else 
        		return decode(sa, this.dayTimeIntervalUtil, new JSONObject(json));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private static Fulfillment decode(ServiceAgreement sa, JSONObject json) throws JSONException, ParseException{
    	LocalDate validUntil = json.has(VALID_UNITL) ? DateFormatter.parseDateOrNull(json.getString(VALID_UNITL)) : null;

        //Backwards compatibility (old fulfillment calendar)
    	if(json.has(COMPLETED)){
    		// Once "completed" is present the other three counters are required; a missing one
    		// throws JSONException, which decode(sa, String) turns into null.
    		int completed = json.getInt(COMPLETED);
    		int planned = json.getInt(PLANNED);
    		int pastTarget = json.getInt(PAST_TARGET);
    		int futureTarget = json.getInt(FUTURE_TARGET);
    		return new FulfillmentCalendar(validUntil, completed, planned, pastTarget, futureTarget);
    	} else{ // no serialized format
    		// Without the old counters the result is an error fulfillment dated today rather than
    		// null, and the parsed validUntil is not used.
    		return FulfillmentCalendar.getErrorFulfillment(LocalDate.now());
    	}
    }

    private static JSONObject encodeFrequency(Collection<FulfillmentFrequency> frequencyState) throws JSONException {
        JSONObject o = new JSONObject();
        for (FulfillmentFrequency e : frequencyState) {
            // Keys are slot ids and values are enum names, which decodeFrequency reads back with
            // Enums.getIfPresent.
            o.put(e.getDayTimeInterval().getId(), e.getStatus().name());
        }
        return o;
    }
    
    private static JSONObject encodeDuration(Collection<FulfillmentDuration> durationState) throws JSONException {
        JSONObject o = new JSONObject();
        for (FulfillmentDuration e : durationState) {
            o.put(e.getDayTimeInterval().getId(), e.getActualPrDay());
        }
        return o;
    }
    

    private static FulfillmentRota decode(ServiceAgreement sa, DayTimeIntervalUtil dayTimeIntervalUtil, JSONObject json) throws JSONException {
        Map<PartOfDay, FulfillmentTarget> targets = FulfillmentTargetUtil.getFulfillmentTargets(sa, dayTimeIntervalUtil);
        // getJSONObject throws if either section is missing, so a stored rota without "duration"
        // or "frequency" decodes to null.
        Collection<FulfillmentDuration> duration = decodeDuration(targets, dayTimeIntervalUtil, json.getJSONObject(DURATION));
        Collection<FulfillmentFrequency> frequecyState = decodeFrequency(targets, dayTimeIntervalUtil, json.getJSONObject(FREQUENCY));
        return new FulfillmentRota(duration, frequecyState);
    }
    
    private static Collection<FulfillmentFrequency> decodeFrequency(Map<PartOfDay, FulfillmentTarget> targets, DayTimeIntervalUtil dayTimeIntervalUtil, JSONObject json) throws JSONException {
        List<FulfillmentFrequency> actual = new LinkedList<>();
        // Every slot with a frequency target starts as UNKNOWN. A stored status replaces the
        // entry of its slot.
        targets.entrySet().stream().filter(e -> e.getValue().getFrequency().count() > 0).forEach(e -> actual.add(new FulfillmentFrequency(Fulfillment.Status.UNKNOWN, e.getKey()))); 
        // Keys that do not resolve to a slot, or whose value is not a Status name, are skipped,
        // which leaves that slot's UNKNOWN entry in place. For example, targets with frequencies
        // for slots A and B and stored {A: "OVER", C: "junk"} give A as OVER and B as UNKNOWN, and
        // C is dropped.
        Iterator<?> it = json.keys();
        while (it.hasNext()) {
        	Object next = it.next();
        	if(next instanceof String){
        		String key = (String) next;
        		PartOfDay slot = dayTimeIntervalUtil.getTimeSlot(key);
		        com.google.common.base.Optional<Fulfillment.Status> status = Enums.getIfPresent(Fulfillment.Status.class, json.getString(key));
		        if (slot != null && status.isPresent()) {
		            // Removing by id before adding keeps one entry per slot; a stored slot without
		            // a frequency target is still added here.
		            actual.removeIf(f -> f.getDayTimeInterval().getId().equals(key));
		            actual.add(new FulfillmentFrequency(status.get(), slot));
		        }
	        }
        }
        return actual;
    }
    
    private static Collection<FulfillmentDuration> decodeDuration(Map<PartOfDay, FulfillmentTarget> targets, DayTimeIntervalUtil dayTimeIntervalUtil, JSONObject json) throws JSONException {
        Map<PartOfDay, Double> actual = new HashMap<>();
        Iterator<?> it = json.keys();
        while (it.hasNext()) {
        	Object next = it.next();
        	if(next instanceof String){
        		String key = (String) next;
		        PartOfDay slot = dayTimeIntervalUtil.getTimeSlot(key);
		        if (slot != null) {
		            // getDouble throws on a non-numeric value, which fails the whole decode; keys
		            // that do not resolve to a slot are dropped.
		            actual.put(slot, json.getDouble(key));
		        }
	        }
        }
        // Merging with the current targets yields an entry for every targeted slot, with 0.0
        // actual where nothing was stored.
        return FulfillmentRotaUtil.getDurationFulfillment(targets, actual);
    }

    
}
