package dk.jalrolix.dispatch.gui.attributes;

/**
 * 
 * Interface to update gui elements of attributes
 * 
 */
@FunctionalInterface
public interface UpdateListener {
	
	/**
	 * Callback when attribute is updated.
	 */
	void updated();

}
