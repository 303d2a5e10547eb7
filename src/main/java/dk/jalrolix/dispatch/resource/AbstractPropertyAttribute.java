/*
 * A read-only attribute whose value, raw or displayed, is the resource's property under the
 * configured property id.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class AbstractPropertyAttribute<R extends AbstractResource>
		extends AbstractResourceAttribute<R>
		implements PropertyAttributeInterface {
	
	/**
	 * Key that getAttribute and getAttributeRaw look up on the resource.
	 */
	private String propertyId;
	
	public AbstractPropertyAttribute( String id, String propertyId ) {
		super( id );
		this.propertyId = propertyId;
	}

	@Override
	public Object getAttribute( R r ) {
		return r.getProperty( propertyId );
	}
	
	@Override
	public String getPropertyId() {
		return propertyId;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public Object getAttributeRaw( R r ) {
		return r.getProperty( propertyId );
	}
}
