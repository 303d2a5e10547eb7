/*
 * Holds a lock state that can be bound to a time of day and a route, plus who set it, and converts
 * it to and from a string. decode accepts either a JSON object or plain text, which it takes as
 * the locker's name, while encode always writes JSON. The violates checks compare a current time
 * or route with the bound one and treat an unbound value as no violation.
 */
package dk.jalrolix.dispatch.route;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class Locked {

	public static final String PROPERTY_LOCKED_BY_DEFAULT = "lockedByDefault";

	/**
	 * Boxed so it can be null; isLocked() reads null as false.
	 */
	private final Boolean isLocked;
	private final boolean isLockedByDefault;
	private final Integer time;
	private final String route;
	private final String lockedBy;

	public Locked(boolean isLockedByDefault) {
		// A default lock: the locked flag equals the default flag, and no time, route or locker is
		// bound.
		this(isLockedByDefault, null, null, null, isLockedByDefault);
	}
	
	public Locked(Boolean isLocked, Integer time, String route, String lockedBy) {
		// A lock built this way always reports isLockedByDefault as false.
		this(isLocked, time, route, lockedBy, false);
	}
	
	private Locked(Boolean isLocked, Integer time, String route, String lockedBy, boolean isLockedByDefault) {
		this.isLocked = isLocked;
		this.isLockedByDefault = isLockedByDefault;
		this.time = time;
		this.route = route;
		this.lockedBy = lockedBy;
	}

	public static Locked decode(String encoding) {
		if (encoding == null) return null;

		// Text starting with "{" is read as JSON; if the "locked" key is absent, the result is
		// still locked.
		if (encoding.startsWith("{")) {
			Boolean isLocked = true;
			Integer t = null;
			String route = null;
			String lockedBy = null;
			try {
				JSONObject o = new JSONObject(encoding);
				if (o.has("locked")) {
					isLocked = o.getBoolean("locked");
				}
				if (o.has("time")) {
					// The time is kept only when its text form is an optionally signed integer,
					// such as 480 or -5; "8.5" or "abc" leaves the time null.
					if (String.valueOf(o.get("time")).matches("-?\\d+")) {
						t = o.getInt("time");
					}
				}
				if (o.has("route")) {
					route = o.getString("route");
				}
				if (o.has("lockedBy")) {
					lockedBy = o.getString("lockedBy");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new Locked(isLocked, t, route, lockedBy);
		} else {
			// Any non-JSON text becomes the lockedBy value of a locked entry.
			return new Locked(true, null, null, encoding);
		}
	}

	/**
	 * Writes the JSON object that decode reads, so the locked flag, time, route and lockedBy
	 * survive a round trip; an unset time, route or lockedBy is left out.
	 */
	public static String encode(Locked locked) {
		JSONObject o = new JSONObject();
		// Writes isLocked(), so a null flag is stored as false.
		o.put("locked", locked.isLocked());
		o.put("time", locked.time);
		o.put("route", locked.route);
		o.put("lockedBy", locked.lockedBy);
		return o.toString();
	}

	public Boolean isLocked() {
		return Optional.ofNullable(isLocked).orElse(false);
	}
	
	public boolean isLockedByDefault() {
		return isLockedByDefault;
	}

	public boolean violatesTime(int currentTime) {
		// With a bound time of 480, a current time of 480 gives false and 481 gives true.
		return Optional.ofNullable(time).map(t -> t != currentTime).orElse(false);
	}

	public boolean violatesRoute(String currentRoute) {
		// With a bound route, a null currentRoute counts as a violation.
		return Optional.ofNullable(route).map(r -> !r.equals(currentRoute)).orElse(false);
	}
	
	public String getLockedBy() {
		return lockedBy;
	}

	public Integer getTime() {
		return time;
	}

	public String getRoute() {
		return route;
	}

}
