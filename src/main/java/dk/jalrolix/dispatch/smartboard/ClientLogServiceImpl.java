package dk.jalrolix.dispatch.smartboard;

import com.google.common.collect.EvictingQueue;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous client side logging service, which posts client side log
 * messages to the service side log.
 */
public class ClientLogServiceImpl implements ClientLogService {
	final static Logger log = Logger.getLogger(ClientLogServiceImpl.class.getName());

	private final String infoLevel = "info";
	private final String warningLevel = "warning";
	private final String errorLevel = "error";
	private final int maxMessageCount = 1000;
	private final int sendInterval = 5000;
	private boolean shutdown;
	private final String host, clientId;
	private static final Map<String, Integer> stackTraceHashes = new HashMap<>();
	private Queue<LogMessage> outstandingMessages;

	private class LogMessage {
		public String subsystem;
		public String level;
		public String message;
		public Date timestamp;

		public LogMessage(String subsystem, String level, String message) {
			this.subsystem = subsystem;
			this.message = message;
			this.level = level;
			this.timestamp = new Date();
		}
	}

	public ClientLogServiceImpl(String host, String clientId) {
		this.host = host;
		this.clientId = clientId != null ? clientId : "unknown";
		outstandingMessages = EvictingQueue.create(maxMessageCount);
		shutdown = false;

		// Start thread which sends messages every 5 seconds
		(new Thread() {
			@Override
			public void run() {
				while (!shutdown) {
					try {
						sleep(sendInterval);
					} catch (InterruptedException e1) {
						return;
					}
					sendMessages();
				}
			}

		}).start();
	}

	@Override
	public synchronized void info(String subsystem, String message) {
		outstandingMessages.add(new LogMessage(subsystem, infoLevel, message));
	}

	@Override
	public synchronized void warning(String subsystem, String message) {
		outstandingMessages.add(new LogMessage(subsystem, warningLevel, message));
	}

	@Override
	public synchronized void error(String subsystem, String message) {
		outstandingMessages.add(new LogMessage(subsystem, errorLevel, message));
	}

	public void shutdownWorker() {
		this.shutdown = true;
	}


	private void sendMessages() {
		Queue<LogMessage> todo;
		synchronized (this) {
			todo = outstandingMessages;
			outstandingMessages = EvictingQueue.create(maxMessageCount);
		}
		if (todo.size() == 0) {
			return;
		}

		JSONObject payload;
		try {
			payload = new JSONObject();
			JSONArray messagesJson = new JSONArray();

			for (LogMessage logMessage : todo) {
				JSONObject obj = new JSONObject();
				obj.put("id", clientId);
				obj.put("version", Release.getVersionName());
				obj.put("lvl", logMessage.level);
				obj.put("subsystem", logMessage.subsystem);
				obj.put("msg", logMessage.message);
				obj.put("time", logMessage.timestamp.toString());
				messagesJson.put(obj);
			}
			payload.put("messages", messagesJson);
		} catch (JSONException e) {
			log.log(Level.INFO, "Error creating JSON representation of log messages.", e);
			// Retry communication
			sendMessagesFailed(todo);
			return;
		}

		String postPayload = payload.toString();

		try {
			Client.postAuth(host + "/clientlog/log", postPayload);
		} catch (ClientException e) {
			log.log(Level.INFO, "Error posting client logs to the server.", e);
			// Retry communication
			sendMessagesFailed(todo);
		}
	}

	/**
	 * On communication failure, restore the previous message queue back into
	 * the instance variable to retry once again later.
	 * 
	 * @param todo
	 *            the list of messages from previous attempt.
	 */
	private void sendMessagesFailed(Queue<LogMessage> todo) {
		// Re-insert entries from this run into the list, but don't change the
		// order of entries (FIFO).
		synchronized (this) {
			todo.addAll(outstandingMessages);
			outstandingMessages = todo;
		}

	}

	/**
	 * This method logs an exception to the client log. It prints the string
	 * representation of the stack trace of the exception. The same stack trace
	 * is only logged in full once; if it has been seen before, only its hash is
	 * logged. This prevents the client from flooding the client log every time
	 * a repeating exception happens. The strings are stored in memory for the
	 * client's instance. The exception message is part of the stack trace, so
	 * two logged exception with different parameters, will still show the
	 * different exception parameters.
	 * 
	 * @param ex
	 *            the exception to log.
	 */
	@Override
	public void exception(String subsystem, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));

		String stackTrace = sw.toString();
		int stackTraceDigest = stackTrace.hashCode();
		Integer storedDigest = stackTraceHashes.put(stackTrace, stackTraceDigest);

		this.error(subsystem, String.format("Exception: stackTraceDigest=%d stackTrace=%s",
				stackTraceDigest, storedDigest == null ? stackTrace : "omitted"));
	}

}
