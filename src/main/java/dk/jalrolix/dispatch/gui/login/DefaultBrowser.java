/*
 * Opens a URL in the platform's desktop browser through java.awt.Desktop. When the desktop or its
 * browse action is unsupported, or browsing throws IOException, it logs at SEVERE and returns
 * without throwing.
 */
package dk.jalrolix.dispatch.gui.login;

import dk.au.perpos.core.userauthentication.openidconnect.Browser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default browser.
 */
public class DefaultBrowser implements Browser {

    private static final Logger logger = Logger.getLogger(DefaultBrowser.class.getSimpleName());

    @Override
    public void browse(String url) {
        // Both checks come first because Desktop.getDesktop throws when the desktop is
        // unsupported, and browse throws when the BROWSE action is unsupported.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                logger.info("Opening url="+url+""+"{} in desktop browser");
                try {
                    desktop.browse(URI.create(url));
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Encountered a problem activating default desktop browser", e);
                }
            } else {
                logger.log(Level.SEVERE, "Not allowed to ask for desktop browser");
            }

        } else {
            logger.log(Level.SEVERE, "Desktop not supported");
        }
    }

}
