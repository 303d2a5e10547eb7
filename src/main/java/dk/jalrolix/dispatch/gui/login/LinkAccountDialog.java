/*
 * Shows a modal prompt asking whether to link the current account to an external identity
 * provider, and runs the link on a background worker when the user confirms. The confirm button
 * starts a SwingWorker that works out the issuer and client id, opens a browser login through an
 * OidcLoginHelper built with BrowserFactory, and passes the returned id_token to
 * UserAuthenticationService.linkUserToIdp. The worker's result, or NETWORK_ERROR if it threw, is
 * turned into a status line back on the event thread, and the buttons are reset to a single close
 * button. Closing the window stops the running helper and cancels the worker.
 */
package dk.jalrolix.dispatch.gui.login;

import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.openidconnect.OidcLoginHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Modal dialog that prompts the user to attach their account to the IdP-side
 * identity of an {@link UserAuthenticationProviderInfo}, then performs the OIDC
 * roundtrip and links the resulting {@code id_token} via the
 * {@link UserAuthenticationService}.
 * <p>
 * The dialog is self-contained — it owns its own SwingWorker, spawns its own
 * {@link OidcLoginHelper} when the user clicks "Tilknyt nu", and surfaces the
 * {@link UserAuthenticationService.LinkOutcome} as a label string.
 */
public final class LinkAccountDialog extends JDialog {

    private static final Logger logger = Logger.getLogger(LinkAccountDialog.class.getName());

    private final UserAuthenticationProviderInfo info;
    private final UserAuthenticationService authService;
    private final String displayName;

    private final JLabel statusLabel;
    private final JButton attachButton;
    private final JButton skipButton;

    /**
     * Written by the worker thread and read on the event thread in windowClosing, hence volatile;
     * null whenever no login roundtrip is in progress.
     */
    private volatile OidcLoginHelper runningHelper;
    private SwingWorker<UserAuthenticationService.LinkOutcome, Void> currentWorker;

    public LinkAccountDialog(Window parent,
                             UserAuthenticationProviderInfo info,
                             UserAuthenticationService authService) {
        // APPLICATION_MODAL makes setVisible(true) block its caller and block input to the
        // application's other windows until the dialog is hidden.
        super(parent, "Link account", Dialog.ModalityType.APPLICATION_MODAL);
        this.info = info;
        this.authService = authService;
        setLayout(new BorderLayout(8, 8));
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Falls back to the provider id when no display name is set, so the prompt and status text
        // always have a name to show.
        String label = info.getDisplayName() != null ? info.getDisplayName() : info.getProviderId();
        this.displayName = label;

        JLabel message = new JLabel("<html>Vil du tilknytte din konto til <b>"
                + escape(label)
                + "</b>?<br/>Du kan logge ind via single sign-on bagefter.</html>");
        message.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        add(message, BorderLayout.NORTH);

        statusLabel = new JLabel(" ");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        add(statusLabel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        skipButton = new JButton("Spring over");
        attachButton = new JButton("Tilknyt nu");
        buttons.add(skipButton);
        buttons.add(attachButton);
        add(buttons, BorderLayout.SOUTH);

        // Only hides the dialog, which lets a caller blocked in setVisible(true) continue;
        // disposal happens only through the window's close action.
        skipButton.addActionListener(e -> setVisible(false));
        attachButton.addActionListener(e -> runAttach());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Stopping the helper should end a login that is waiting on the browser; the
                // worker is then cancelled with interrupt, so done() returns early and no outcome
                // is rendered.
                OidcLoginHelper h = runningHelper;
                if (h != null) {
                    h.stop();
                }
                SwingWorker<?, ?> w = currentWorker;
                if (w != null) {
                    w.cancel(true);
                }
            }
        });

        setMinimumSize(new Dimension(420, 160));
        pack();
        setLocationRelativeTo(parent);
    }

    private void runAttach() {
        // Both buttons are disabled so a second worker cannot start while one runs; during the
        // roundtrip the window's close action is the only way out.
        attachButton.setEnabled(false);
        skipButton.setEnabled(false);
        statusLabel.setText("Henter token fra " + displayName + " ...");

        currentWorker = new SwingWorker<>() {
            @Override
            protected UserAuthenticationService.LinkOutcome doInBackground() {
                Optional<URI> issuer = OidcLoginHelper.deriveIssuer(info);
                // Without an issuer there is nothing to contact, so the worker returns
                // INVALID_PROVIDER without any network call.
                if (issuer.isEmpty()) {
                    logger.warning("LinkAccountDialog: no derivable issuer on auth-info");
                    return UserAuthenticationService.LinkOutcome.INVALID_PROVIDER;
                }
                String clientId = OidcLoginHelper.resolveClientId(info);
                OidcLoginHelper helper;
                try {
                    helper = new OidcLoginHelper(issuer.get(), clientId, BrowserFactory.create());
                } catch (IOException e) {
                    logger.log(Level.WARNING, "LinkAccountDialog: OIDC discovery failed", e);
                    return UserAuthenticationService.LinkOutcome.NETWORK_ERROR;
                }
                // Published so windowClosing can stop this helper; the finally block clears it on
                // every exit path, including exceptions thrown by login or linkUserToIdp.
                runningHelper = helper;
                try {
                    OidcLoginHelper.TokenResult tok = helper.login();
                    // An invalid token result is reported as a network error, while a valid result
                    // with a missing or empty id_token gives INVALID_TOKEN.
                    if (!tok.isValid()) {
                        return UserAuthenticationService.LinkOutcome.NETWORK_ERROR;
                    }
                    String idToken = tok.idToken();
                    if (idToken == null || idToken.isEmpty()) {
                        logger.warning("LinkAccountDialog: no id_token from IdP roundtrip");
                        return UserAuthenticationService.LinkOutcome.INVALID_TOKEN;
                    }
                    return authService.linkUserToIdp(info.getProviderId(), idToken);
                } finally {
                    runningHelper = null;
                }
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                UserAuthenticationService.LinkOutcome outcome;
                try {
                    // done() runs on the event thread after doInBackground has finished, so get()
                    // does not block; any exception thrown in the background arrives wrapped in
                    // ExecutionException and is shown as NETWORK_ERROR.
                    outcome = get();
                } catch (InterruptedException | ExecutionException ex) {
                    logger.log(Level.WARNING, "LinkAccountDialog: worker failed", ex);
                    outcome = UserAuthenticationService.LinkOutcome.NETWORK_ERROR;
                }
                renderOutcome(outcome);
            }
        };
        currentWorker.execute();
    }

    /**
     * Called from done() on the event thread; after any outcome the attach button is hidden and
     * the skip button becomes an enabled close button, and pack() resizes the dialog to fit the
     * new status text.
     */
    private void renderOutcome(UserAuthenticationService.LinkOutcome outcome) {
        String text = messageFor(outcome);
        statusLabel.setText(text);
        attachButton.setVisible(false);
        skipButton.setText("Luk");
        skipButton.setEnabled(true);
        pack();
        if (outcome == UserAuthenticationService.LinkOutcome.LINKED
                || outcome == UserAuthenticationService.LinkOutcome.IDEMPOTENT) {
            // Auto-close on success after 2 seconds; the user still controls
            // the "Luk" button while the timer ticks.
            javax.swing.Timer timer = new javax.swing.Timer(2000, e -> setVisible(false));
            // Single-shot, so the dialog is hidden once, two seconds after a LINKED or IDEMPOTENT
            // outcome.
            timer.setRepeats(false);
            timer.start();
        }
    }

    private static String messageFor(UserAuthenticationService.LinkOutcome outcome) {
        // Gives one fixed message per outcome; because this is a switch expression with no
        // default, it compiles only if every LinkOutcome constant has a case, and LINKED and
        // IDEMPOTENT share the success text.
        return switch (outcome) {
            case LINKED, IDEMPOTENT -> "Tilknyttet.";
            case LINK_COLLISION -> "Den valgte konto er allerede tilknyttet en anden bruger.";
            case ALREADY_LINKED -> "Din konto er allerede tilknyttet en anden ekstern identitet.";
            case INVALID_PROVIDER -> "Linking fejlede (provider ikke konfigureret).";
            case INVALID_TOKEN -> "Linking fejlede (ugyldigt token).";
            case NETWORK_ERROR -> "Linking fejlede (netværksfejl).";
        };
    }

    /**
     * '&' must be replaced first. Otherwise "a<b" would become "a&lt;b" and then "a&amp;lt;b".
     * Null yields an empty string.
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
