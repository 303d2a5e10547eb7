package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;

/**
 * Interface for an attribute of a source. Methods are called to
 * get the actual attribute value of a resource, plus a number of methods 
 * that can return properties, classes and similar, to reflect that e.g. a 
 * Date attribute should be shown as a Date in the user interface.
 * 
 *
 * @param <R> is the AbstractResource that the attribute can be read from
 */

public interface ResourceAttribute<R extends AbstractResource> {

	/**
	 * @return a String that identifies the type of attribute
	 */
	String getId();

	/**
	 * Used by editors and other clients that want to modify the attribute value.
	 * The contract of the method is that getAttributeRaw(r) should 
	 * return the same value that the setter that sets the modified value on the resource
	 * expects. 
	 * @param r the resource to get the attribute value from
	 * @return the unprocessed attribute value, in the form expected by the setter on the resource
	 */
	Object getAttributeRaw(R r);
	
	/**
	 * Used by viewer clients that present the data to the user.
	 * There is no guarantee connected to the 
	 * returned value. Since the client can perform non-typesafe update
	 * of the value, any guarantees needs to be enforced by the editing operation.
	 * The consequence is that callers should
	 * make minimal assumptions about what is returned.
	 * <p>
	 * The method can return a ComposedAttributeValue, if the viewer should
	 * have the chance to translate the attribute.
	 * 
	 * @param r the resource to get the attribute value from
	 * @return the possibly processed attribute value to be shown in a viewer
	 */
	Object getAttribute(R r);
	
	/**
	 * @return a resource of the same type as input, or null.
	 */
	AbstractResource getShowRawResource(R r);

	/**
	 * @return a Class value that can be used by clients to treat the attribute
	 * value as an object of the returned class, e.g. in a viewer.
	 */
	Class<?> getAttributeClass();
	
	/**
	 * @return a list of keys that can be used in the getProperty method
	 * and in key/value settings for the attribute
	 */
	List<String> getPropertyKeys();
	
	/**
	 * @param key the property key to look up
	 * @return the property value associated to the key (which comes from the getPropertyKeys list)
	 */
	String getProperty(String key);
	
	/**
	 * @return a map of all key -> value settings for the attribute, where the key comes
	 * from the getPropertyKeys list
	 */
	Map<String,String> getProperties();

	/**
	 * @param r the resource to get attribute values from
	 * @return a string with value and unit that can be shown in a tooltip
	 */
	String getToolTipText(R r);
	
	/**
	 * May return null, as ResourceAttributeBySource always does for both prefix and postfix.
	 */
	String getPrefix(R r);
	String getPostfix(R r);
	
	/**
	 * @return the background color of the attribute value, or null
	 */
	Color getBackgroundColor(R r);

	/**
	 * @return the foreground color of the attribute value, or null
	 */
	Color getForegroundColor(R r);
	
	/**
	 * @return true if the attribute value was pre-fetched
	 */
	boolean isCached();
	
	boolean isIdUsedAsText();

	/**
	 * registers the refresh listener to be called if the attribute value changes in a non-obvious way
	 * @param listener the listener to register
	 */
	void addRefreshListener(RefreshListener listener);
	/**
	 * Counterpart to addRefreshListener. Implementations may ignore both calls, as
	 * ResourceAttributeBySource does.
	 */
	void removeRefreshListener(RefreshListener listener);

	public static interface RefreshListener {
	    /**
	     * called when a new attribute value is published for a resource
	     * @param sourceId the id of the resource
	     * @param attributeId the id of the attribute
	     */
		void refreshResource(String sourceId, String attributeId);
		/**
		 * Carries no source or attribute id, unlike refreshResource.
		 */
		void refreshAll();
	}

	/**
	 * May return null, as ResourceAttributeBySource does.
	 */
	JMenuItem getMenuItem(R r);

	/**
	 * A translater returns null when no translation should take place, so callers must allow for
	 * that.
	 */
	void setTranslater(AttributeTranslater translater);
	
}
