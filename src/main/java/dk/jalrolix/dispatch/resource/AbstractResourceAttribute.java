/*
 * Base for resource attributes that keeps an id, a string property map, an optional translator and
 * a set of refresh listeners. The display hooks answer null or false by default, so subclasses
 * override only what they render. Subclasses supply getAttribute, which getAttributeRaw falls back
 * to, and call resourceRefreshed or resourceRefreshAll to notify listeners.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenuItem;

public abstract class AbstractResourceAttribute<R extends AbstractResource>
		implements ResourceAttribute<R> {
	
	private String id;
	private AttributeTranslater translater;
	private Map<String,String> properties = new HashMap<>();
	/**
	 * Being a set, a listener added twice is notified once, in no fixed order.
	 */
	private Set<RefreshListener> listeners = new HashSet<>();
	
	public AbstractResourceAttribute( String id ) {
		this.id = id;
	}
	
	@Override
	public boolean isCached() {
		return false;
	}
	
	@Override
	public String getToolTipText( R r ) {
		return null;
	}

	@Override
	public JMenuItem getMenuItem( R r ) {
		return null;
	}

	@Override
	public Color getBackgroundColor( R r ) {
		return null;
	}

	@Override
	public Color getForegroundColor( R r ) {
		return null;
	}
	
	@Override
	public String getPrefix( R resource ) {
		return null;
	}

	@Override
	public String getPostfix( R resource ) {
		return null;
	}

	@Override
	public void addRefreshListener( RefreshListener listener ) {
		listeners.add( listener );
	}

	@Override
	public void removeRefreshListener( RefreshListener listener ) {
		listeners.remove( listener );
	}

	/**
	 * Passes this attribute's id with the resource id; a null resource id notifies no one, so a
	 * full refresh needs resourceRefreshAll.
	 */
	protected void resourceRefreshed( String resourceId ) {
		// If resourceId is null, then a refreshAll should be performed instead
		if ( resourceId != null ) {
			listeners.forEach( (l) -> l.refreshResource( id, resourceId ) );
		}
	}
	
	protected void resourceRefreshAll() {
		listeners.forEach( (l) -> l.refreshAll() );
	}
	
	@Override
	public Object getAttributeRaw( R r ) {
		return getAttribute( r );
	}
	
	@Override
	public Class<?> getAttributeClass() {
		return String.class;
	}
	
	@Override
	public AbstractResource getShowRawResource( R r ) {
		return r;
	}
	
	/**
	 * A null id is ignored and the previous id kept.
	 */
	public void setId( String id ) {
		if ( id != null ) {
			this.id = id;
		}
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setProperty( String id, String value ) {
		properties.put( id, value );
	}

	@Override
	public List<String> getPropertyKeys() {
		// Returns a copy, so changing the list leaves the properties untouched.
		return new LinkedList<>( properties.keySet() );
	}

	@Override
	public Map<String,String> getProperties() {
		return properties;
	}

	@Override
	public String getProperty( String id ) {
		return properties.get( id );
	}

	@Override
	public void setTranslater( AttributeTranslater translater ) {
		this.translater = translater;
	}
	
	public AttributeTranslater getTranslater() {
		return translater;
	}

	/**
	 * Without a translator, the key's own toString is used.
	 */
	public String translate( Object key ) {
		return translater != null ? translater.translate( key ) : key.toString();
	}
	/**
	 * Always rewrites the first letter, e.g. 'Route' with false gives 'route'; an empty
	 * translation makes substring throw.
	 */
	public String translate( Object key, boolean capitalizeFirstLetter ) {
		String answer = translate( key );
		return capitalizeFirstLetter ? capitalizeFirstLetter( answer ) : lowercaseFirstLetter(answer);
	}
	
	private String lowercaseFirstLetter(String s) {
		s = s.substring(0, 1).toLowerCase() + s.substring(1);
		return s;
	}
	private String capitalizeFirstLetter(String s) {
		s = s.substring(0, 1).toUpperCase() + s.substring(1);
		return s;
	}
	
	public String getPattern() {
		return properties.get( "pattern" );
	}

	/**
	 * Merging into a fresh copy means a map returned earlier by getProperties no longer sees later
	 * changes; keys in the argument overwrite existing ones.
	 */
	public void addProperties( Map<String,String> properties ) {
		this.properties = new HashMap<>( this.properties );
		this.properties.putAll( properties );
	}
	
	@Override
	public boolean isIdUsedAsText() {
		return false;
	}
}
