/*
 * Shows a modal login dialog on the Swing event thread and turns its outcome into a LoginResult.
 * All state is static, so the dialog, the logged-in user and the reset flag carry over between
 * calls. requestLogin reads them after the dialog closes, and requestLogout clears the user and
 * passes the logout on to the current dialog.
 */
package dk.jalrolix.dispatch.gui.login;

import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;

import java.awt.Dialog;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * This class is responsible for logging in a user using a login dialog
 */
public class UserLogin {

    private static final Logger logger = Logger.getLogger(UserLogin.class.getName());

    private static UserLoginDialog userDialog;
    private static User loggedInUser = null;
    private static boolean systemIdReset;

    public static LoginResult requestLogin(String systemId, String url, UserAuthenticationService userAuthenticationService, boolean cancel) {
        logger.info("Requesting login for systemid="+systemId+" url="+url+ " cancel="+cancel);
        try {
            SwingUtilities.invokeAndWait(() -> {
                // A cancel only hides an existing dialog when a user is already logged in.
                // Otherwise nothing changes, and the stored user, if any, still decides the
                // result.
                if (cancel && userDialog != null && loggedInUser != null) {
                    userDialog.setVisible(false);
                } else if (!cancel && (userDialog == null || !userDialog.isVisible())) {
                    userDialog = new UserLoginDialog(systemId, url, userAuthenticationService);
                    userDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                    userDialog.setLocationRelativeTo(null);
                    // The application-modal dialog blocks here until it is hidden, so the user and
                    // reset flag are read only once it is finished.
                    userDialog.setVisible(true);
                    userDialog.close();

                    loggedInUser = userDialog.getUser();
                    // Set only when no user came back, so a successful login clears it.
                    systemIdReset = loggedInUser == null && userDialog.isSystemIdReset();
                }
            });
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Login dialog interrupted", e);
        } catch (InvocationTargetException e) {
            logger.log(Level.SEVERE, "Could not show login dialog", e);
        }
        
        // The result is read from the static fields, so a call that showed no dialog returns
        // whatever state earlier calls left.
        if (loggedInUser != null) {
            return LoginResult.successfulLogin(loggedInUser);
        }
        if (userDialog != null && userDialog.isSystemIdReset()) {
            return LoginResult.resetSystemId();
        }
        return LoginResult.failedLogin();
    }
    
    public static boolean isSystemIdReset() {
        return systemIdReset;
    }
    
    public static void requestLogout() {
        loggedInUser = null;
        if (userDialog != null) {
            userDialog.requestLogout();
        }
    }
}
