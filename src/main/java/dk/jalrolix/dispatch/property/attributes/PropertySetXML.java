/*
 * Resource attribute that serialises a property set into the XML properties format as a string,
 * under propertysetXML by default.
 */
package dk.jalrolix.dispatch.property.attributes;

import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * The implementation for {@link PropertySet}
 * 
 * @see PropertySet
 */
public class PropertySetXML extends AbstractResourceAttribute<PropertySet> {
    public final static String DEFAULT_ID = "propertysetXML";

    /**
     * Constructor
     */
    public PropertySetXML() {
        this(DEFAULT_ID);
    }

    /**
     * Constructor
     * 
     * @param id
     */
    public PropertySetXML(String id) {
        super(id);
    }

    @Override
    public Object getAttribute(PropertySet ps) {
        try {
            Properties prop = new Properties();
            prop.putAll(ps.getProperties());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the XML document with the comment Autoupdate; storeToXML uses UTF-8 by
            // default, which is why the bytes are decoded with that charset.
            prop.storeToXML(out, "Autoupdate");
            String s = new String(out.toByteArray(), Charset.forName("UTF-8"));
            out.close();
            return s;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the attribute value becomes the exception message instead of XML, so
            // callers get a string either way.
            return e.getMessage();
        }
    }
}
