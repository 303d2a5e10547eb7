/*
 * Loads the properties form of a resource bundle through a Reader that decodes UTF-8, so the
 * bundle text is read in that charset and not in whatever the default loading would use.
 */
package dk.jalrolix.dispatch.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle control that reads .properties files as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Other formats, such as java.class, fall through to the default loading.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For base name lang.Texts and locale da this gives the resource lang/Texts_da.properties.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = loader.getResourceAsStream(resourceName);
        // Returning null tells the bundle lookup that this locale has no bundle, so it moves on to
        // the next candidate locale.
        if (stream == null) {
            return null;
        }
        // The try-with-resources closes the reader, and the stream under it, once the bundle has
        // read all properties.
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
