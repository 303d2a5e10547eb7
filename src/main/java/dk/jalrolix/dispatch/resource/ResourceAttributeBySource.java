/*
 * Adapts an attribute of one resource type so it can be read from another. A mapper turns the
 * given resource into the source resource, and the value getters delegate to the wrapped
 * attribute. Id, class, properties, caching, id-as-text and the translater are passed through. The
 * tooltip, colors, prefix, postfix and menu item always return null, and refresh listeners are not
 * registered.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JMenuItem;

public class ResourceAttributeBySource<R extends ResourceBySource,T extends ResourceBySource> implements ResourceAttribute<R> {
	
	private ResourceAttribute<T> sourceAttribute;
	/**
	 * Converts the resource passed in to the source resource; each value getter applies it again
	 * on every call, with no caching.
	 */
	private Function<AbstractResource, T> mapper;

	public ResourceAttributeBySource(Function<AbstractResource,T> mapper, ResourceAttribute<T> sourceAttribute) {
		this.sourceAttribute = sourceAttribute;
		this.mapper = mapper;
	}

	@Override
	public Object getAttributeRaw(R r) {
		T t = mapper.apply(r);
		return sourceAttribute.getAttributeRaw(t);
	}	
	
	@Override
	public Object getAttribute(R r) {
		T t = mapper.apply(r);
		return sourceAttribute.getAttribute(t);
	}

	@Override
	public AbstractResource getShowRawResource(R r) {
		T t = mapper.apply(r);
		return sourceAttribute.getShowRawResource(t);
	}

	@Override
	public String getId() {
		return sourceAttribute.getId();
	}

	@Override
	public Class<?> getAttributeClass() {
		return sourceAttribute.getAttributeClass();
	}

	@Override
	public List<String> getPropertyKeys() {
		return sourceAttribute.getPropertyKeys();
	}

	@Override
	public String getProperty(String id) {
		return sourceAttribute.getProperty(id);
	}

	@Override
	public Map<String, String> getProperties() {
		return sourceAttribute.getProperties();
	}

	@Override
	public String getToolTipText(R r) {
		// Presentation hooks (tooltip, colors, prefix, postfix, menu item) return null here, not
		// the wrapped attribute's values.
		return null;
	}

	@Override
	public Color getBackgroundColor(R resource) {
		return null;
	}

	@Override
	public Color getForegroundColor(R resource) {
		return null;
	}

	@Override
	public boolean isCached() {
		return sourceAttribute.isCached();
	}

	@Override
	public boolean isIdUsedAsText() {
		return sourceAttribute.isIdUsedAsText();
	}

	/**
	 * Listeners are neither stored nor passed on, so they get no refresh calls through this
	 * adapter.
	 */
	@Override
	public void addRefreshListener(RefreshListener listener) {
	}

	@Override
	public void removeRefreshListener(RefreshListener listener) {
	}

	@Override
	public String getPrefix(R resource) {
		return null;
	}

	@Override
	public String getPostfix(R resource) {
		return null;
	}

	@Override
	public void setTranslater(AttributeTranslater translater) {
		// Sets the translater on the wrapped attribute, so it also applies to any other user of
		// that same attribute.
		sourceAttribute.setTranslater(translater);
	}

	@Override
	public JMenuItem getMenuItem(R r) {
		return null;
	}


}
