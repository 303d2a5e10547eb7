/*
 * Receives batches of client-side log records through a POST to "log" that needs no
 * authentication, reads the body under a size limit, parses it as JSON and turns each entry of its
 * "messages" array into a LogMessage. Each message is then written to a java.util.logging Logger
 * named after its subsystem, fetched through a bounded cache. Messages whose subsystem starts with
 * GUISTOPWATCH are also scanned for a method name and an elapsed time, and reported to SLAService
 * as measurements. Parsing is all-or-nothing: one malformed entry rejects the whole batch before
 * anything is logged. Replies are JSON objects with a "success" flag and, on failure, a "message".
 */
package dk.jalrolix.dispatch.webservices.servlets;

import dk.jalrolix.dispatch.sla.SLA;
import dk.jalrolix.dispatch.sla.SLAMeasurement;
import dk.jalrolix.dispatch.sla.SLAService;
import dk.jalrolix.dispatch.webservices.Webservice;
import dk.au.perpos.core.webservice.Description;
import dk.au.perpos.core.webservice.Operations;
import dk.au.perpos.core.webservice.ResourceException;
import dk.au.perpos.core.webservice.ResourceHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogServlet
implements Webservice {
	private final Logger log = Logger.getLogger("[Client log]");
	/**
	 * Shared by every request that reaches the handler, so it is a concurrent map.
	 */
	private final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
	private SLAService slaService;
	
	public ClientLogServlet(SLAService slaService) {
		this.slaService = slaService;
	}
	
	/**
	 * Create, cache and return a Logger for the specified subsystem.
	 * @param subsystem Subsystem for which logger should be returned. Used as logger name.
	 * @return            Logger for subsystem.
	 */
	private Logger getSubsystemLogger(String subsystem) {
		Logger logger = loggers.get(subsystem);
		if (logger == null) {
			logger = Logger.getLogger(subsystem);
			
			// Caching stops at 500 entries. Beyond that, a logger is still returned, but each
			// uncached lookup logs a warning.
			if (loggers.size() < 500) {
				loggers.put(subsystem, logger);
			} else {
				log.log(Level.WARNING, "More loggers than anticipated. loggers=" + loggers.size());
			}
		}
		return logger;
	}

	@Operations(operations={ResourceHandler.Operation.Post})
	public class ClientLoggingHandler
	extends ResourceHandler {
		// TODO: Make configurable.
		private final int maxContentLength = 1048576;

		@Override
		public String getResourceURI() {
			return "log";
		}
		
		// JSON errors here are only logged, so the caller always gets an object back, possibly
		// without its fields.
		private JSONObject fail(String message) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("success", false);
				obj.put("message", message);
			} catch (JSONException e) {
				log.log(Level.WARNING, "Error creating JSON answer.", e);
			}
			return obj;
		}
		
		private JSONObject succeed() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("success", true);
			} catch (JSONException e) {
				log.log(Level.WARNING, "Error creating JSON answer.", e);
			}
			return obj;
		}
		
		private class LogMessage {
			public String subsystem;
			public String message;
			public String clientId;
			public String version;
			public Level level;
			public String clientTime;
			
			/**
			 * The keys subsystem, msg, id, time and lvl are required, and getString throws
			 * JSONException when one is absent; only version falls back to "unknown".
			 */
			public LogMessage(JSONObject json) throws JSONException {
				this.subsystem  = json.getString("subsystem");
				this.message    = json.getString("msg");
				this.clientId   = json.getString("id");
				this.version    = json.has("version") ? json.getString("version") : "unknown";
				this.clientTime = json.getString("time");
				
				// Map level to one of the java.util.Logger Levels.
				String levelString = json.getString("lvl");
				// Only info, warning and error are accepted, ignoring case, and they map to INFO,
				// WARNING and SEVERE; for example "Error" gives SEVERE, while "debug" throws.
				if (levelString.equalsIgnoreCase("info")) {
					this.level = Level.INFO;
				} else if (levelString.equalsIgnoreCase("warning")) {
					this.level = Level.WARNING;
				} else if (levelString.equalsIgnoreCase("error")) {
					this.level = Level.SEVERE;
				} else {
					throw new JSONException("Invalid level value: " + levelString);
				}
			}
			
			
			public String getLogMessageString() {
				// For example: "client=c1, time=12345, version=unknown, methodName=save,
				// elapsedTimeInMiliSec=250". reportSLA scans this string for key=value pairs, so
				// any SLA data must be inside the message text.
				return String.format("client=%s, time=%s, version=%s, %s", clientId, clientTime, version, message);
			}
			
			public String getSubsystem() {
				return subsystem;
			}
			
			public String getVersion() {
				return version;
			}
			
		}
		
		@Override 
		@Description("Post client log data to server.")
		public JSONObject doPost(HttpServletRequest request, String[] resources)
		throws ResourceException, JSONException {
			String postBodyString = null;
			JSONObject postBody = null;

			// Read content to String.
			try {
				@SuppressWarnings("resource")

				BufferedReader reader = request.getReader();
				
				StringBuffer buffer = new StringBuffer();
				// Lines are joined without their line breaks, and the check runs after each line.
				// The limit therefore applies to the joined text, and a single long line is read
				// in full before it is rejected.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					buffer.append(line);
					// Ensure the the content length has not been exceeded.
					if (buffer.length() > maxContentLength) {
						return fail("Content length exceeds server set limit.");
					}
				}
				
				postBodyString = buffer.toString();
			} catch (IOException e) {
				log.log(Level.WARNING, "I/O error while reading request body.", e);
				return fail("Error processing request.");
			}

			try {
				// A body that is not a JSON object, including an empty body, fails here.
				postBody = new JSONObject(postBodyString);
			} catch (JSONException e) {
				log.log(Level.INFO, "Error parsing request body as JSON.");
				log.log(Level.FINE, postBodyString);
				return fail("Error parsing POST body.");
			}
			
			// Make list of log messages we got.
			List<LogMessage> logMessages = new LinkedList<LogMessage>();
			// A missing "messages" array, or any entry that LogMessage refuses, fails the whole
			// batch.
			try {
				JSONArray messages = postBody.getJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					JSONObject obj = messages.getJSONObject(i);
					logMessages.add(new LogMessage(obj));
				}
			} catch (JSONException e) {
				log.log(Level.INFO, "Error interpreting JSON object.");
				return fail("Error posting log messages based on POST body.");
			}

			// Post log messages to loggers.
			for (LogMessage logMessage : logMessages) {
				String subsystem = logMessage.getSubsystem();
				if (subsystem != null) {
					Logger logger = getSubsystemLogger(subsystem);
					logger.log(logMessage.level, "Client Log: " + logMessage.getLogMessageString());
					
					// Stopwatch messages are logged first and only then offered to the SLA
					// service.
					if (subsystem.startsWith(GUISTOPWATCH)) {
						reportSLA(logMessage);
					}
				}
			}
			
			return succeed();
		}
		
		private void reportSLA(LogMessage logMessage) {
			String method = getValue("methodName", logMessage.getLogMessageString());
			Long duration = getTime(getValue("elapsedTimeInMiliSec", logMessage.getLogMessageString()));
			// The key is the subsystem with the GUISTOPWATCH prefix and one following character
			// removed, then ".method" is appended when methodName is present. For example, the
			// prefix followed by ".orders" with methodName=save gives "orders.save".
			String key = logMessage.getSubsystem().substring(GUISTOPWATCH.length()+1);
			if (method != null) key+="." + method;
			
			SLA sla = slaService.lookupSLA(key);
			// Reporting needs both an all-digit duration and an SLA registered for the key; if
			// either is missing, the message is only logged at INFO.
			if (duration != null && sla != null) {
				Long time = getTime(logMessage.clientTime);
				// clientTime is read as epoch milliseconds only when it is all digits; otherwise
				// the server's current time is used.
				Date timestamp = time != null ? new Date(time.longValue()) : new Date();
				SLAMeasurement m = new SLAMeasurement(sla, logMessage.getVersion(), logMessage.clientId, timestamp, duration);
				slaService.reportSLAMeasurement(m);
			} else {
				log.log(Level.INFO, "Could not report SLA message=" + logMessage.getLogMessageString());
			}	
		}

		private Long getTime(String value) {
			// Only non-empty all-digit strings are parsed: "250" gives 250, while "-5", "2.5" or
			// null give null.
			return value != null && value.matches("\\d+") ? Long.parseLong(value) : null;
		}
		
		// Compiled patterns are cached per key and shared across requests.
		Map<String, Pattern> patterns = new ConcurrentHashMap<>();
		
		private String getValue(String key, String msg) {
			Pattern p = patterns.computeIfAbsent(key, x -> {
				// Captures the text after "key=" up to the next comma or whitespace; in
				// "methodName=save, elapsedTimeInMiliSec=250", methodName gives "save".
				return Pattern.compile(key + "=([^,\\s]+)");
			});
			Matcher m = p.matcher(msg);
			// Only the first occurrence in the message counts.
			return m.find() ? m.group(1) : null;
		}
	}

	@Override
	public ResourceHandler[] getHandlers() {
		return new ResourceHandler[] {new ClientLoggingHandler()};
	}

	@Override
	public boolean isAuthenticationRequired() {
		// Posting logs is open to clients that are not authenticated.
		return false;
	}
}
