package dk.jalrolix.dispatch.gui.attributes;

/**
 * Provides a <code>dispose</code> method for components that need to free
 * resources when they are no longer used.
 */
public interface AttributeDispose {
	/**
	 * Frees resources held by the component.
	 */
	void dispose();
}
