/*
 * Shows a modal login dialog on the Swing event thread and turns its outcome into a LoginResult
 * for the caller. The dialog, the logged-in user, the system-id reset flag and the server version
 * are kept in static fields, so they are shared by every caller and carry over from one call to
 * the next. requestLogin blocks until the dialog is hidden, and requestLogout clears the user and
 * asks the current dialog to end the server session. The dialog's health check writes the server
 * version, which others read through getServerVersion.
 */
package dk.jalrolix.dispatch.gui.login;

import dk.jalrolix.dispatch.Release;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.awt.Dialog;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class UserLogin {

    private static final Logger logger = Logger.getLogger(UserLogin.class.getName());

    private static UserLoginDialog userDialog;

    private static User loggedInUser = null;

    private static boolean resetSystemId;

    private static Release.Version releaseVersion;

    public static LoginResult requestLogin(String systemId, String url, UserAuthenticationService userAuthenticationService, boolean cancel) {

        logger.info("Requesting login for systemid="+systemId+" url="+url+" cancel="+cancel);

        try {
            // invokeAndWait blocks the calling thread until the lambda has run on the event
            // thread, and it throws an Error if it is called from that thread. Because the dialog
            // is application-modal, setVisible(true) inside it does not return until the dialog is
            // hidden, so the whole method waits for the login to end.
            SwingUtilities.invokeAndWait(() -> {
                // A cancel call only hides a dialog after a user has logged in. A non-cancel call
                // while a dialog is still visible creates nothing new and just reports the current
                // state.
                if (cancel && (userDialog != null) && (loggedInUser != null)) {
                    userDialog.setVisible(false);
                } else if (!cancel && (userDialog == null || !userDialog.isVisible())) {
                    // show new user dialog
                    userDialog = new UserLoginDialog(systemId, url, userAuthenticationService);
                    userDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    userDialog.setLocationRelativeTo(null);
                    userDialog.setVisible(true);
                    // The dialog is hidden at this point, so its periodic health checks are
                    // stopped before its result is read.
                    userDialog.close(); // Stop status update thread
                    loggedInUser = userDialog.getUser();
                    // The reset flag is set only when no user logged in, so a successful login
                    // always wins over a reset request.
                    resetSystemId = loggedInUser == null && userDialog.isSystemIdReset();
                }
            });
        } catch (InterruptedException e) {
            logger.log(Level.WARNING,"Login dialog interrupted", e);
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE,"Could not show login dialog", e);
        }
        // A cancel call leaves loggedInUser as it is, so until requestLogout clears it a later
        // cancel call returns the user of the earlier login.
        if (loggedInUser != null) {
            return LoginResult.successfulLogin(loggedInUser);
        } else if (userDialog != null && userDialog.isSystemIdReset()) {
            return LoginResult.resetSystemId();
        } else {
            return LoginResult.failedLogin();
        }
    }

    /**
     * Holds the value from the last dialog that closed and keeps it until the next dialog closes.
     */
    public static boolean isSystemIdReset() {
        return resetSystemId;
    }

    public static void requestLogout() {
        // The user is cleared first, so a later cancel call no longer hides the dialog.
        loggedInUser = null;
        if(userDialog != null) {
            userDialog.requestLogout();
        }
    }

    /**
     * Written by the dialog's health check; it is null when the health response has no version.
     */
    public static void setServerVersion(Release.Version version) {releaseVersion = version;}
    public static Release.Version getServerVersion(){return releaseVersion;}

}
