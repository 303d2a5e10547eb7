/*
 * Chooses the root user preferences node: a node named by the product id, taken from the system
 * property or else the environment variable of the same name, or the plain user root when neither
 * is set. The id is read once, at class load.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.util.Optional;
import java.util.prefs.Preferences;

public class LocalPreferences {
    private static final String DK_ALEXANDRA_DISPATCH_PRODUCTID = "dk.jalrolix.dispatch.productid";
    
    private static String productId = Optional.ofNullable(System.getProperty(DK_ALEXANDRA_DISPATCH_PRODUCTID))
            .orElseGet(() -> Optional.ofNullable(System.getenv(DK_ALEXANDRA_DISPATCH_PRODUCTID))
                    .orElse(null));
    
    public static Preferences userAndProductRoot() {
        return productId != null ? Preferences.userRoot().node(productId) : Preferences.userRoot();
    }

}
