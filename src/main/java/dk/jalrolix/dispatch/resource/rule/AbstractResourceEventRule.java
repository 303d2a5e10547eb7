/*
 * Base event rule that is always enabled and does nothing on start; once shutdown is called,
 * isShutdown reports true for good.
 */
package dk.jalrolix.dispatch.resource.rule;

/**
 * Abstract class for resource event rules.
 */
public abstract class AbstractResourceEventRule implements ResourceEventRule {
	
	/**
	 * Never reset, so a shut-down rule makes the stream handler registered by setupHandler throw
	 * on every later event.
	 */
	private boolean shutdown = false;
	
	@Override
	public boolean enabled() {
		return true;
	}
	
	@Override
	public void start() { }
	
	@Override
	public void shutdown() {
		shutdown = true;
	}
	
	@Override
	public boolean isShutdown() {
		return shutdown;
	}
	
}
