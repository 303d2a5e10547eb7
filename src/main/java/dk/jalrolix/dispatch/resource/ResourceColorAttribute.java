package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Color;

/**
 *  A Resource Attribute class that maps the 'color' property of a resource
 *  to a color
 */
public class ResourceColorAttribute<R extends AbstractResource> extends AbstractPropertyAttribute<R> {

    public static final String DEFAULT_ID = "resourcecolor";

    public static final String PROPERTY_ID = "color";

    @Override
    public Class<?> getAttributeClass() {
        return Color.class;
    }

    public ResourceColorAttribute() {
        super(DEFAULT_ID, PROPERTY_ID);
    }
    
    /**
     * The background colour is the parsed property itself, so unset or unparsable values paint
     * white.
     */
    @Override
    public Color getBackgroundColor(R r) {
    	return getAttributeRaw(r);
    }
    
    @Override
    public String getAttribute(R r) {
    	// This attribute has no text form, so callers always get an empty string.
    	return ""; // NA
    }
    
    @Override
    public Color getAttributeRaw(R r) {
    	Object s = super.getAttributeRaw(r);
    	if (s!=null) {
	    	try {
	    		// The property is read as a decimal RGB integer with full alpha. For example
	    		// "16711680" (0xFF0000) gives red.
	    		return new Color(Integer.parseInt(s.toString()));
	    	} catch (Exception e) {
	    		// fall back to return white below
	    	}    	
    	}
    	return Color.WHITE;    	
    }
}
