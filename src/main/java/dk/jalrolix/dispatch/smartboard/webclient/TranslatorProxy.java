package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.language.AttributeNameTranslator;
import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.webservice.client.Client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Fetches translations, attribute names and help texts from the host's /translator service and
 * caches each result under its key.
 */
public class TranslatorProxy implements WebClient, AttributeNameTranslator, Translator, HelpTextTranslator {
	private boolean online;
	protected String host;

	protected String currentSensorId;

	protected Map<String, String> translations = new ConcurrentHashMap<>();
	protected Map<String, String> attributeNames = new ConcurrentHashMap<>();
	protected Map<String, String> helptexts = new ConcurrentHashMap<>();
	
	@Override
	public void setOnline(String host, boolean online) {
		this.host = host;
		this.online = online;
	}
	
	/**
	 * Throws OnlineException unless setOnline last set the flag to true.
	 */
	public void checkOnlineStatus() throws OnlineException {
		if (!this.online) {
			throw new OnlineException();
		}
	}

	@Override
	public void deactivate() {
	}
	
	/**
	 * Returns the text the translator service answers under "value", or defaultValue when the
	 * answer has none. When offline or on any error, it returns null, so the caches store nothing
	 * for the key.
	 */
	private String fetch(String url, String defaultValue) {
		try {
			if (online) {
				String value = Client.getAuth(host + "/translator/" + url);
				
				JSONObject json = new JSONObject(value);
				return json.optString("value", defaultValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String translate(String attributeSetId, String attributeNameKey) {
		// The cache key joins set id and name with ":", so "visit" and "name" give "visit:name".
		// When offline or on an error, the fallback "#visit:name#" is returned but not cached, so
		// later calls request it again.
		String key = attributeSetId + ":" + attributeNameKey;
		String value = attributeNames.computeIfAbsent(key, (k) ->
			fetch(String.format("attributeName?resourceType=%s&attributeId=%s", attributeSetId, attributeNameKey), "#" + k + "#"));
		return value != null ? value : "#" + key + "#";
	}

	@Override
	public String translate(String key) {
		String value = translations.computeIfAbsent(key, (k) -> 
			fetch(String.format("translate?key=%s", k), "#" + key + "#"));
		return value != null ? value : "#" + key + "#";
	}

	public String translate(String key, Set<String> subkeys) {
		throw new OnlineException("Not implemented");
	}

	@Override
	public String getHelpText(String attributeSetId, String attributeNameKey) {
		// A missing help text falls back to an empty string, which is cached unless it came from
		// being offline or an error.
		String value = helptexts.computeIfAbsent(attributeSetId + ":" + attributeNameKey, (key) ->
			fetch(String.format("attributeHelp?resourceType=%s&attributeId=%s", attributeSetId, attributeNameKey), ""));
		return value != null ? value : "";
	}
}
