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
	 * Returns the text the translator service answers under "value". When offline or on any
	 * error, it returns defaultValue.
	 */
	private String fetch(String url, String defaultValue) {
		try {
			if (online) {
				String value = Client.getAuth(host + "/translator/" + url);
				
				JSONObject json = new JSONObject(value);
				return json.getString("value");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

	@Override
	public String translate(String attributeSetId, String attributeNameKey) {
		// The cache key joins set id and name with ":", so "visit" and "name" give "visit:name".
		// The fallback "#visit:name#" is cached like a real value, so later calls return it
		// without a new request.
		return attributeNames.computeIfAbsent(attributeSetId + ":" + attributeNameKey, (key) ->
			fetch(String.format("attributeName?resourceType=%s&attributeId=%s", attributeSetId, attributeNameKey), "#" + key + "#"));
	}

	@Override
	public String translate(String key) {
		return translations.computeIfAbsent(key, (k) -> 
			fetch(String.format("translate?key=%s", k), "#" + key + "#"));
	}

	public String translate(String key, Set<String> subkeys) {
		throw new OnlineException("Not implemented");
	}

	@Override
	public String getHelpText(String attributeSetId, String attributeNameKey) {
		// A missing help text falls back to an empty string, which is also cached.
		return helptexts.computeIfAbsent(attributeSetId + ":" + attributeNameKey, (key) ->
			fetch(String.format("attributeHelp?resourceType=%s&attributeId=%s", attributeSetId, attributeNameKey), ""));
	}
}
