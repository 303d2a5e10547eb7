package dk.jalrolix.dispatch.resource.rule;

import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interface for defining a rule that can react on change in resource.
 */
public interface ResourceEventRule {

	public static void setupHandler(ResourceEventRule rule, Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> streams) {
		rule.getResourceHandlers().forEach(h -> setupHandler(streams, h, rule));
		// start() runs only after every handler is attached. A missing stream throws before this
		// point, so the rule is left unstarted.
		rule.start();
	}

	public static void shutdownHandler(ResourceEventRule rule) {
		rule.shutdown();
	}

	private static <R extends AbstractResource> void setupHandler(Map<Class<? extends AbstractResource>, ResourceEventStream<? extends AbstractResource>> map, ResourceEventRuleHandler<R> h, ResourceEventRule rule) {
		// The cast goes through the raw type because the wildcard value cannot be cast directly.
		// It relies on each stream being keyed by its own resource class.
		ResourceEventStream<R> stream = (ResourceEventStream<R>) (ResourceEventStream) map.get(h.getType());
		if (stream == null) {
			throw new RuntimeException("Resource event stream not found for type=" + h.getType());
		}
		ResourceEventHandler<R> handler = h.getResourceHandler();
		Logger log = Logger.getLogger(rule.getClass().getName());
		// failures of the handler are logged, not propagated to the stream
		stream.addSideEffectHandler((source, e) -> {
			// A disabled rule skips events silently. Shutdown is checked only while enabled, and
			// that exception is raised outside the try, so it is not logged here.
			if (rule.enabled()) {
				if (rule.isShutdown()) {
					throw new RuntimeException("Resource event rule is shutdown, rule=" + rule.getClass().getSimpleName());
				}
				try {
					handler.handle(source, e);
				} catch (Exception ex) {
					log.log(Level.SEVERE, "Event rule failed for resource=" + e.getUpdated().getId()
						+ ", version=" + e.getUpdated().getVersion().getId(), ex);
				}
			}
		});
	}
	
	/**
	 * Determines if the rule is enabled
	 * @return <code>true</code> is the rule is enabled, otherwise <code>false</code>
	 */
	public boolean enabled();

	/**
	 * Determines if the rule is shutdown
	 * @return <code>true</code> if the rule is shutdown
	 */
	public boolean isShutdown();
	
	/**
	 * Starts the rule
	 */
	public void start();

	/**
	 * Shutdown the rule
	 */
	public void shutdown();

	/**
	 * Gets resource handlers which are to be applied by this rule
	 * 
	 * @return the resource handlers
	 */
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers();

}
