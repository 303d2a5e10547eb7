package dk.jalrolix.dispatch.web;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.slf4j.MDC;

public interface WebClient {
	
	void setOnline(String baseUrl, boolean online);
	
	void deactivate();

	/**
	 * Web client rejection exception
	 */
	public class WebForbiddenException extends RuntimeException {
		public WebForbiddenException(String message) {
			super(message);
		}
	}

	/**
	 * MDC property strings
	 */
	String WEB_FORBIDDEN = "PlanAWebForbidden";
	String WEB_REJECTED = "PlanAWebRejected";
	
	String PENDING_TEXT = "henter...";
	
	static ExecutorService executor = Executors.newFixedThreadPool(4);
	
	Logger _log = Logger.getLogger(WebClient.class.getName());
	
	/**
	 * Return whether the thread local variable returns TRUE
	 * @return TRUE if the thread local variable is set, else FALSE
	 */
	static boolean isWebForbidden() {
		String value = MDC.get(WEB_FORBIDDEN);
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Set the thread local rejection property
	 */
	static void setWebRejected() {
		MDC.put(WEB_REJECTED, Boolean.TRUE.toString());
	}
	
	/**
	 * Get the thread local rejection property
	 */
	private static boolean wasWebRejected() {
		String value = MDC.get(WEB_REJECTED);
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Execute the get-method <code>get</code> asynchronically, if the 
	 * current thread <b>is</b> the event-dispatching thread (EDT) of java Swing,
	 * and else execute it directly.
	 * @param <T> the type of the getter
	 * @param supplier the get-method
	 * @param temp a temporary get-value before the asynchronous get-method completes
	 * @return the result of the get-method
	 */
	static <T> T requestSwingAsync(Supplier<T> supplier, T temp) {
		// check if the current thread is the EDT-thread
		if (SwingUtilities.isEventDispatchThread()) {
			return myRequestAsync(supplier, temp);
		} else {
			// Use normal fetch, i.e. block
			return supplier.get();
		}
	}
	
	/**
	 * Execute the get-method <code>get</code> asynchronically, if the 
	 * current thread <b>is</b> the event-dispatching thread (EDT) of java Swing,
	 * and else execute it directly.
	 * @param <T> the type of the getter
	 * @param supplier the get-method
	 * @param temp a temporary get-value before the asynchronous get-method completes
	 * @return the result of the get-method
	 */
	static <T> T requestSwingAsync(Supplier<T> supplier, T temp, long timeout) {
		// check if the current thread is the EDT-thread
		if (SwingUtilities.isEventDispatchThread()) {
			return myRequestAsync(supplier, temp, timeout);
		} else {
			// Use normal fetch, i.e. block
			return supplier.get();
		}
	}
	
	/**
	 * Execute the run-method <code>run</code> asynchronically, if the 
	 * current thread <b>is</b> the event-dispatching thread (EDT) of java Swing,
	 * and else execute it directly.
	 * @param runnable
	 */
	static <T> void runSwingAsync(Runnable runnable) {
		final Supplier<T> supplier = () -> {
			runnable.run();
			return null;
		};
		// check if the current thread is the EDT-thread
		if (SwingUtilities.isEventDispatchThread()) {
			myRequestAsync(supplier, null);
		} else {
			// Use normal fetch, i.e. block
			supplier.get();
		}
		
	}
	
	/**
	 * Execute the run-method <code>run</code> asynchronically, if the 
	 * current thread <b>is</b> the event-dispatching thread (EDT) of java Swing,
	 * and else execute it directly.
	 * @param runnable
	 * @param timeout the maximum time in milliseconds to wait for the job to end
	 * after the initial 'get' is called. The asynchronous method may be rejected from the Web-client (or servlet) by
	 * throwing a <code>WebForbiddenException</code> exception. Then the method is executed asynchronically
	 * with <code>timeout</code> milliseconds. If no reply is received within that response time then
	 * execution halts and 'temp' is returned. In that case, the method may continue execution afterwards.
	 */
	static <T> void runSwingAsync(Runnable runnable, long timeout) {
		final Supplier<T> supplier = () -> {
			runnable.run();
			return null;
		};
		// check if the current thread is the EDT-thread
		if (SwingUtilities.isEventDispatchThread()) {
			myRequestAsync(supplier, null, timeout);
		} else {
			// Use normal fetch, i.e. block
			supplier.get();
		}
		
	}
	
	/**
	 * Execute the get-method <code>supplier</code> asynchronically and hand its result to
	 * <code>consumer</code> on the event-dispatching thread (EDT) of java Swing.
	 * @param <T> the type of the getter
	 * @param supplier the get-method
	 * @param consumer the method receiving the result on the EDT
	 */
	static <T> void requestSwingAsyncConsumerOnSwing(Supplier<T> supplier, Consumer<T> consumer) {
		CompletableFuture.supplyAsync(supplier, executor)
				.thenAccept(t -> SwingUtilities.invokeLater(() -> consumer.accept(t)))
				.exceptionally(ex -> {
					_log.log(Level.SEVERE, "requestSwingAsyncConsumerOnSwing failed", ex);
					return null;
				});
	}
	
	/**
	 * Asynchronically request a job. If the job is rejected, execute the fetch method asynchronically.
	 * 
	 * @param <T>			the type of data to be returned and temporarily as well
	 * @param supplier		the method that produces the data to be returned / fetched
	 * @param temp			the temporary data to be returned
	 * @return				the data of the 'get' method if not rejected, else 'temp' data
	 */
	private static <T> T myRequestAsync(Supplier<T> supplier, T temp) {
		try {
			MDC.put(WEB_FORBIDDEN, Boolean.TRUE.toString());
			T t = supplier.get();
			if (!wasWebRejected()) {
				return t;
			} else {
				_log.log(Level.INFO, "myRequestAsync executes async job: " + supplier.getClass());
				CompletableFuture.supplyAsync(
						() -> { return supplier.get();},executor);
				return temp;
			}
		} catch (WebForbiddenException ex) {
			_log.log(Level.INFO, "myRequestAsync executes async job: " + supplier.getClass());
			CompletableFuture.supplyAsync(
					() -> { return supplier.get();},executor);
			return temp;	
		} finally {
			MDC.remove(WEB_FORBIDDEN);
			MDC.remove(WEB_REJECTED);
		}
	}
	
	/**
	 * Asynchronically request a job. If the job is rejected, execute the fetch method asynchronically.
	 * 
	 * @param <T>			the type of data to be returned and temporarily as well
	 * @param supplier		the method that produces the data to be returned / fetched
	 * @param temp			the temporary data to be returned
	 * @param timeout		the maximum time in milliseconds to wait for the job to complete after the initial 'get' (if necessary) is called
	 * @return				the data of the 'get' method if not rejected, else 'temp' data
	 */
	private static <T> T myRequestAsync(Supplier<T> supplier, T temp, long timeout) {
		try {
			MDC.put(WEB_FORBIDDEN, Boolean.TRUE.toString());
			T t = supplier.get();
			if (!wasWebRejected()) {
				return t;
			} else {
				throw new WebForbiddenException("web rejected flag set");
			}
		} catch (WebForbiddenException ex) {
			_log.log(Level.INFO, "myRequestAsync executes async job: " + supplier.getClass());
			try {
				T t = CompletableFuture.supplyAsync(
						() -> { return supplier.get();},executor).get(timeout, TimeUnit.MILLISECONDS);
				return t;
			} catch (TimeoutException | InterruptedException e) {
				_log.log(Level.INFO, "myRequestAsync executes async job interrupted: " + supplier.getClass());
				return temp;
			} catch (ExecutionException e) {
				_log.log(Level.INFO, "myRequestAsync executes async job exception: " + supplier.getClass());
				return temp;
			}	
		} finally {
			MDC.remove(WEB_FORBIDDEN);
			MDC.remove(WEB_REJECTED);
		}
	}
}
