/*
 * Stores how a visit takes place as JSON on a resource property, with a "mode" field naming a Mode
 * constant and an optional "link" field, and turns that JSON back into a VisitMode. The static
 * helpers read the property through getVisitMode and then answer questions such as whether a visit
 * is online, which link to show, or whether two resources agree. Whether links are in use is read
 * separately, from the "enableLink" parameter of the feature with the same id.
 */
package dk.jalrolix.dispatch.calendar;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles and encodes the type of visits, "physical" versus online (video or telephone),
 * optionally together with a link.
 * The visit mode feature has an "enableLink" parameter that tells whether links are in use.
 */
public class VisitMode {
	/**
	 * Serves both as the property key on resources and as the feature id for the link setting;
	 * PROPERTY_ID holds the same text.
	 */
	public static final String PROPERTY_ID_VISIT_MODE_FEATURE = "visitMode";

	public static final String PROPERTY_ID = "visitMode";
	/**
	 * getVisitMode returns this instance for every resource without the property, so all those
	 * callers share it.
	 */
	private static VisitMode defaultMode = new VisitMode(Mode.Normal,null);
	private static final Logger log = Logger .getLogger(VisitMode .class. getName());

	

	public enum Mode {
		Normal(),
		Video (),
		Telephone(),
		;
	}
	
	
	/**
	 * Starts from Normal with no link and replaces each part only when its key is present; a mode
	 * name that matches no constant also falls back to Normal. Malformed JSON is logged instead of
	 * thrown, and the Normal, linkless result is returned. Example: {"mode":"Telephone"} gives
	 * Telephone with a null link.
	 */
	public static VisitMode decode(String encoding) {
		Mode mode = Mode.Normal;
		String link = null;
		try {
			final JSONObject json = new JSONObject(encoding);
			if (json.has("mode")) {
				mode = Enums.getIfPresent(Mode.class, json.getString("mode")).or(Mode.Normal);
			}
			if (json.has("link")) {
				link = json.getString("link");
			}
		} catch (JSONException ex) {
			log.log(Level.WARNING, "could not decode visitmode encoding=" + encoding + ", message=" + ex.getMessage());
		}
		return new VisitMode(mode, link);
	}
	
	/**
	 * The link is written only when it has non-whitespace content, so a blank link comes back from
	 * decode as null.
	 */
	public static String encode (VisitMode visitMode) {
		final JSONObject json = new JSONObject();
		try {
			json.put("mode", visitMode.mode.name());
			if (visitMode.link != null && !visitMode.link.isBlank()) {
				json.put("link", visitMode.link);
			}
		} catch (JSONException e) {
			log.log(Level.WARNING, "could not encode visitmode=" + visitMode + ", message=" + e.getMessage());
		}
		return json.toString();
	}
	
	
	//Instance
	
	Mode mode;
	String link;

	public VisitMode(Mode mode, String link) {
		this.mode = mode;
		this.link = link;
	}

	public Mode getMode() {
		return mode;
	}

	public String getLink() {
		return link;
	}

	// Class methods used by other classes
	
	public static VisitMode getVisitMode(AbstractResource r) {
		return Optional.ofNullable(r.getProperty(PROPERTY_ID_VISIT_MODE_FEATURE)).map(VisitMode::decode).orElse(defaultMode);
	}

	public static boolean isOnline(AbstractResource v) {
		return getVisitMode(v).isOnline();
	}

	/**
	 * Normal is the only mode that is not online.
	 */
	public boolean isOnline() {
		return mode == Mode.Telephone || mode == Mode.Video;
	}

	public static boolean isVideo(AbstractResource v) {
		return getVisitMode(v).getMode() == Mode.Video;
	}

	/**
	 * The visit's own encoded link wins; only when it is null is the customer's "videolink"
	 * property used, and that may be null too.
	 */
	public static String getVisitLink(ServiceVisit r) {
		String link = getVisitMode(r).getLink();
		if (link != null) return link;
		return r.getCustomer().getProperty("videolink");
	}
	
	/**
	 * Two resources without the property compare equal, and null links match each other.
	 */
	public static boolean sameVisitMode(AbstractResource parent, AbstractResource updated) {
		VisitMode p = getVisitMode(parent);
		VisitMode u = getVisitMode(updated);
		return p.getMode() == u.getMode() && Objects.equals(p.getLink(), u.getLink());
	}

	@Override
	public String toString() {
		return mode + "#" + link;
	}

	public static boolean isLinkEnabled(PropertyService propertyService) {
		
		// Reads the current value once, with false when the parameter is not set;
		// getLinkEnabledMonitor returns the monitor itself instead.
		return propertyService.getFeatureMonitor(PROPERTY_ID_VISIT_MODE_FEATURE).getBooleanParameter("enableLink", false).get();
	}
	public static PropertySetValueMonitor<Boolean> getLinkEnabledMonitor(PropertyService propertyService) { 
		return propertyService.getFeatureMonitor(PROPERTY_ID_VISIT_MODE_FEATURE).getBooleanParameterMonitor("enableLink", false);
	}
	
	
	
}
