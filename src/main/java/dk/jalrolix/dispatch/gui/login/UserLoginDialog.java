/*
 * Runs a modal Swing dialog in which a user logs in to a server, either manually with a login id
 * and password or through a delegated identity-provider login. On success the server's token is
 * stored as a system property and the user is kept for the caller. A single-thread scheduler polls
 * the server's health endpoint every 30 seconds. Each check refreshes the server version and
 * online indicator and then, on the event thread, decides which login controls are shown and
 * enabled, using provider info that is fetched once. Delegated login runs in a SwingWorker, and
 * the caller must call close() after the dialog is hidden to stop the polling.
 */
package dk.jalrolix.dispatch.gui.login;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.gui.authentication.CredentialInputFields;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.openidconnect.LoginHelper;
import dk.au.perpos.core.userauthentication.openidconnect.OidcLoginHelper;
import dk.au.perpos.core.userauthentication.openidconnect.TokenResponse;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for logging in to a server, either manually or by delegated login.
 */
public class UserLoginDialog extends JDialog {

    /**
     * Outcome of a delegated login attempt: the stage reached and, on success, the user and token.
     */
    private record DelegatedLoginResult(DelegatedLoginResult.Stage stage, Pair<User, String> userToken) {

        /**
         * IDP_FAILED covers a failed or invalid identity-provider round trip, SERVER_FAILED means
         * the server refused the identity, and only SUCCESS carries a user/token pair.
         */
        enum Stage {
            IDP_FAILED,
            SERVER_FAILED,
            SUCCESS
        }

        static DelegatedLoginResult idpFailed() {
            return new DelegatedLoginResult(Stage.IDP_FAILED, null);
        }
        static DelegatedLoginResult serverFailed() {
            return new DelegatedLoginResult(Stage.SERVER_FAILED, null);
        }
        static DelegatedLoginResult success(Pair<User, String> userToken) {
            return new DelegatedLoginResult(Stage.SUCCESS, userToken);
        }

    }

    private static final Logger logger = Logger.getLogger(UserLoginDialog.class.getName());

    /**
     * System property that, when {@code true}, forces delegated login to use the legacy
     * {@link LoginHelper}. Read at call time.
     */
    private static final String OIDC_LEGACY_PROPERTY = "auth.client.oidc.legacy";

    /** Legacy delegated-login helper. */
    private LoginHelper helper;

    /**
     * OIDC delegated-login helper, created in {@link #chooseDelegatedLoginAction} when an issuer
     * can be derived from {@link UserAuthenticationProviderInfo}.
     */
    private OidcLoginHelper oidcHelper;

    private JLabel currentLoginIdLabel;

    private JLabel currentPasswordLabel;

    /**
     * Set by checkAccess on the scheduler thread and read on the event thread. It stays false
     * until a health response reports true, and it keeps its previous value when a response cannot
     * be parsed.
     */
    private boolean healthy;

    private final UserAuthenticationService authenticationService;

    private final CredentialInputFields credentials;

    private final JButton actionButton;

    private final JButton delegatedSignInButton;

    private final String systemId;

    private final String url;

    /**
     * Stays null until a login succeeds; UserLogin reads it through getUser after the dialog is
     * hidden.
     */
    private User currentUser;

    /**
     * Fetched on the first health check that reaches the server and not fetched again. While it is
     * null every login control stays disabled.
     */
    private UserAuthenticationProviderInfo authenticationInfo;

    /**
     * Toggled by Alt-clicking the cancel button. While it is true, manual login is shown and
     * enabled whatever the server health.
     */
    private boolean manualLoginOverride = false;

    // Remembers the last login id
    private final Preferences pref = LocalPreferences.userAndProductRoot().node(UserLogin.class.getName());

    private final JLabel errorMessageLabel;

    private void setErrorLabel(String errorMessage) {
        errorMessageLabel.setText(errorMessage);
        // Packing is queued on the event thread so that it runs after the label's new text has
        // taken effect.
        SwingUtilities.invokeLater(this::pack); // update size of dialog.
    }

    private boolean systemIdReset = false;

    private JLabel networkStatus;

    private final JLabel serviceVersion = new JLabel();

    /**
     * With a single thread, scheduled checks and checks started on demand never run at the same
     * time.
     */
    private final ScheduledExecutorService statusCheckExecutor = Executors.newSingleThreadScheduledExecutor();

    private JPanel input;

    /**
     * The component index at which the two manual-login rows are inserted, just after the system
     * id and URL rows.
     */
    private int credentialIndex;

    public UserLoginDialog(final String systemId, final String url, final UserAuthenticationService userAuthenticationService) {
        super((Frame) null, "", Dialog.ModalityType.APPLICATION_MODAL);

        // Both the service and the url must be non-null; Preconditions throws NullPointerException
        // otherwise.
        this.authenticationService = Preconditions.checkNotNull(userAuthenticationService);
        this.systemId = systemId;
        this.url = Preconditions.checkNotNull(url);

        try {
            Image applicationIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/app-icon.png"));
            if (applicationIcon != null) {
                setIconImage(applicationIcon);
            }
        } catch (Exception e) {
            System.out.println("Not able to locate application icon.");
        }

        actionButton = new JButton();
        // Both login buttons stay hidden until updateAuthenticationMethod decides which login
        // methods the server supports.
        actionButton.setVisible(false); // wait for first status check

        credentials = new CredentialInputFields(actionButton, new JPasswordField(), new JTextField());

        delegatedSignInButton = new JButton("Login");
        delegatedSignInButton.setVisible(false); // wait for first status check

        delegatedSignInButton.addActionListener(e -> {
            // Disabling the button blocks a second delegated login while one is running. Every
            // path below turns it back on.
            delegatedSignInButton.setEnabled(false);

            Supplier<DelegatedLoginResult> delegatedLoginAction = chooseDelegatedLoginAction();
            if (delegatedLoginAction == null) {
                delegatedSignInButton.setEnabled(true);
                return;
            }

            // doInBackground runs the browser round trip and the server call off the event thread,
            // and done() then runs on the event thread.
            SwingWorker<DelegatedLoginResult, Void> sw = new SwingWorker<>() {

                @Override
                protected DelegatedLoginResult doInBackground() {
                    return delegatedLoginAction.get();
                }

                @Override
                protected void done() {
                    try {
                        // get() rethrows any exception from the background work as an
                        // ExecutionException.
                        DelegatedLoginResult result = get();
                        switch (result.stage()) {
                            case IDP_FAILED -> {
                                setErrorLabel("Kunne ikke logge ind");
                                // Starts a health check at once, so the indicator and controls
                                // reflect the server's current state after the failure.
                                runStatusCheck();
                            }
                            case SERVER_FAILED -> {
                                // the server rejected the IdP-issued identity
                                logger.severe("Delegated login: server rejected token");
                                credentials.clear();
                                credentials.requestFocusOnLoginID();
                                setErrorLabel("Ugyldigt login id eller password");
                                runStatusCheck();
                            }
                            case SUCCESS -> {
                                setErrorLabel("");
                                Pair<User, String> p = result.userToken();
                                Properties properties = System.getProperties();
                                // The token is stored under the authentication header name.
                                // requestLogout later reads it back from the same system property.
                                properties.put(AuthenticationTokenUtil.getHeaderName(), p.getSecond());
                                System.setProperties(properties);

                                credentials.clear();
                                currentUser = p.getFirst();
                                pref.put("lastlogin", currentUser.getId());
                                setVisible(false);
                            }
                        }
                    } catch (InterruptedException | ExecutionException m) {
                        m.printStackTrace();
                    }
                    // Runs after every outcome, including an exception, so the button never stays
                    // disabled.
                    delegatedSignInButton.setEnabled(true);
                }
            };
            sw.execute();
        });

        JButton closeButton = new JButton("Afbryd");

        credentials.requestFocusOnLoginID();

        // The server call runs directly on the event thread, and the credentials are cleared
        // whether or not it succeeds. The link offer is made before the dialog is hidden.
        ActionListener loginAction = actionEvent -> {
            setErrorLabel("");
            Pair<User, String> result = authenticationService.loginUser(credentials.getLoginId(), credentials.getPassword());
            credentials.clear();
            if (result != null) {
                Properties properties = System.getProperties();
                properties.put(AuthenticationTokenUtil.getHeaderName(), result.getSecond());
                System.setProperties(properties);

                currentUser = result.getFirst();
                pref.put("lastlogin", currentUser.getId());
                maybeOfferLink(currentUser);
                setVisible(false);
            } else {
                credentials.requestFocusOnLoginID();
                setErrorLabel("Ugyldigt login id eller password");
                runStatusCheck();
            }
        };

        final String title = "Login";
        final String subtitle = Release.getPresentationVersionName();
        setTitle(title + " " + subtitle);

        actionButton.setText(title);
        actionButton.addActionListener(loginAction);

        // Alt-click toggles between manual and delegated login; otherwise a running
        // delegated login is stopped, or the application exits.
        closeButton.addActionListener(event -> {
            // Alt-click only switches the login method and leaves any running delegated login
            // alone.
            if ((event.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK) {
                manualLoginOverride = !manualLoginOverride;
                updateAuthenticationMethod();
            } else if (helper != null) {
                helper.stop();
                helper = null;
                delegatedSignInButton.setEnabled(true);
            } else if (oidcHelper != null) {
                oidcHelper.stop();
                oidcHelper = null;
                delegatedSignInButton.setEnabled(true);
            } else {
                // This ends the whole JVM, not just the dialog.
                System.exit(0);
            }
        });

        String lastlogin = pref.get("lastlogin", null);
        // A stored login id of "token" is ignored.
        if (lastlogin != null && !lastlogin.equals("token")) {
            credentials.setLoginId(lastlogin);
            credentials.requestFocusOnPassword();
        }

        errorMessageLabel = new JLabel();
        errorMessageLabel.setFocusable(false);
        errorMessageLabel.setFocusTraversalKeysEnabled(false);
        errorMessageLabel.setVerifyInputWhenFocusTarget(false);
        errorMessageLabel.setRequestFocusEnabled(false);

        // This must run after errorMessageLabel is created, because the label is added to the
        // grid.
        createUserDialog(actionButton, closeButton, delegatedSignInButton);

        // Update the state of the dialog according to the current state of the ID field.
        // Just in case the login id was loaded from the preferences.
        credentials.checkLoginId();
    }

    /**
     * Inserts the login-id and password label/field pairs at credentialIndex and rebuilds the
     * grid, using half the component count as the row count. Swing removes a component from its
     * current parent before adding it, so calling this on every status check moves the rows back
     * into place instead of duplicating them. For example, with the system id and URL equal there
     * are 12 components, which gives 6 rows.
     */
    private void addManualLogin() {
        input.add(currentLoginIdLabel, credentialIndex);
        input.add(credentials.getLoginField(), credentialIndex + 1);
        input.add(currentPasswordLabel, credentialIndex + 2);
        input.add(credentials.getPasswordField(), credentialIndex + 3);
        SpringUtilities.makeCompactGrid(input, input.getComponentCount()/2, 2, 6, 6, 16, 6);
    }

    private void createUserDialog(JButton actionButton, JButton closeButton, JButton delegatedSignInButton) {
        setResizable(false);
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(300, 100));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(closeButton);
        buttonPanel.add(actionButton);
        buttonPanel.add(delegatedSignInButton);

        input = new JPanel(new SpringLayout());

        input.add(new JLabel("System id"));
        // Clicking the system id and confirming sets systemIdReset and hides the dialog. UserLogin
        // then reports a reset, unless a user had already logged in.
        final JButton systemIdButton = new JButton(systemId);
        systemIdButton.addActionListener(e -> {
            int result = JOptionPane.showConfirmDialog(UserLoginDialog.this, "Nulstil system-ID", "System-ID", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                // Close the dialog and report that the system id should be reset
                systemIdReset = true;
                setVisible(false);
            }
        });
        input.add(systemIdButton);
        // Objects.equals also handles a null systemId, in which case the URL row is shown.
        if (!Objects.equals(systemId, url)) {
            //only useful to show if the url and the system id are not the same
            input.add(new JLabel("System URL"));
            input.add(new JLabel(String.valueOf(url)));
        }

        // Recorded before the server rows are added, so the credential rows end up between the
        // system rows and the server-status rows.
        credentialIndex = input.getComponentCount();
        currentLoginIdLabel = new JLabel("Login id");
        currentPasswordLabel = new JLabel("Kodeord");

        if (url != null) {
            input.add(new JLabel("Serverversion"));
            input.add(serviceVersion);
            input.add(new JLabel("Serveradgang"));
            input.add(getOnlineIndicator());
        }

        // this is to get a small gap under the network status field
        input.add(new JLabel(""));
        input.add(errorMessageLabel);

        // Lay out the input panel as a two-column grid
        SpringUtilities.makeCompactGrid(input, input.getComponentCount()/2, 2, 6, 6, 16, 6);

        JPanel p = new JPanel(new FlowLayout());
        p.add(buttonPanel);

        add(input, BorderLayout.CENTER);
        add(p, BorderLayout.SOUTH);
        pack();

        // authenticationInfo is still null here, so every control starts disabled until the first
        // check has run.
        updateAuthenticationMethod();

        // The first check runs at once, and later checks follow every 30 seconds.
        statusCheckExecutor.scheduleAtFixedRate(this::checkAccess, 0, 30, TimeUnit.SECONDS);
    }

    private JLabel getOnlineIndicator() {
        networkStatus = new JLabel("❤");
        // Stays white, which reads as unknown, until the first check sets the online or offline
        // colour.
        networkStatus.setForeground(Color.WHITE); // Color check needs a first status update check
        return networkStatus;
    }

    private void runStatusCheck() {
        // The check is queued behind any check already running on the single scheduler thread.
        statusCheckExecutor.submit(this::checkAccess);
    }

    /**
     * Runs on the scheduler thread and expects a JSON response with a boolean "healthy" and a
     * string "version". Missing keys raise JSONException, which is logged, leaving healthy and the
     * version as they were. Any exception other than ClientException or JSONException stops later
     * scheduled runs, as ScheduledExecutorService does for a failing task. All UI changes are
     * posted to the event thread at the end.
     */
    private void checkAccess() {
        String checkUrl = url + "/monitor/health";
        logger.info("Checking server access url=" + checkUrl);
        Color c;
        String t;
        try {
            String response = Client.get(checkUrl);
            try {
                healthy = new JSONObject(response).getBoolean("healthy");
                String rawVersion = new JSONObject(response).getString("version");
                if(rawVersion != null){
                    UserLogin.setServerVersion(Release.getVersion(rawVersion));
                }else{
                    UserLogin.setServerVersion(null);
                }
                String version = Optional.ofNullable(new JSONObject(response).getString("version")).map(Release::getPresentationVersionName).orElse(null);
                serviceVersion.setText(version);
            } catch (JSONException e) {
                // The health response could not be parsed
                logger.log(Level.SEVERE, "Malformed JSON response received from health endpoint response=" + response, e);
            }
            // Runs even when the JSON could not be parsed, as long as the server answered.
            if (authenticationInfo == null) {
                authenticationInfo = authenticationService.getUserAuthenticationProviderInfo();
            }
            if (healthy) {
                // The service is online and the health status is ok
                c = Color.GREEN.darker();
                t = "❤  (online)";
            } else {
                // The service is online but report non-ok health status
                c = Color.RED.darker();
                t = "❤  (online, but server is not healthy)";
            }

        } catch (ClientException e) {
            logger.log(Level.WARNING, "Health endpoint returned error code=" + e.getResponseCode());
            healthy = false;
            // the server did not return an ok status for the health status
            c = Color.BLACK;
            t = "❤  (offline)";
        }
        // Copied into effectively final locals so the event-thread lambda can capture them.
        Color color = c;
        String text = t;

        SwingUtilities.invokeLater(() -> {
            updateAuthenticationMethod();
            networkStatus.setForeground(color);
            networkStatus.setText(text);
            pack();
        });
    }

    /**
     * Enables or disables the controls from the health flag, then picks a layout. Because the
     * override branch enables the controls again afterwards, manual login stays usable even on an
     * unhealthy server. Without the override: delegated login plus link offers shows both methods,
     * delegated login alone shows only the delegated button, and otherwise only manual login is
     * shown. With no provider info yet, the controls are only disabled and the layout is left
     * unchanged.
     */
    private void updateAuthenticationMethod() {
        if (authenticationInfo != null) {
            if (healthy) {
                enableLoginMethod();
            } else {
                disableLoginMethod();
            }
            // Just in case the server has been switch from one authentication method to another,
            // check that the current login window shows the available options.
            if (manualLoginOverride) {
                useManualLogin();
                enableLoginMethod();
            } else {
                if (authenticationInfo.canDelegateLogin() && authenticationInfo.isLinkOfferEnabled()) {
                    useBothLogin();
                } else if (authenticationInfo.canDelegateLogin()) {
                    useDelegateLogin();
                } else {
                    useManualLogin();
                }
            }
        } else {
            disableLoginMethod();
        }
    }

    private void disableLoginMethod() {
        delegatedSignInButton.setEnabled(false);
        credentials.setEnabled(false);
        actionButton.setEnabled(false);
    }

    private void enableLoginMethod() {
        delegatedSignInButton.setEnabled(true);
        credentials.setEnabled(true);
        actionButton.setEnabled(true);
    }

    private void useManualLogin() {
        addManualLogin();
        delegatedSignInButton.setVisible(false);
        currentLoginIdLabel.setVisible(true);
        currentPasswordLabel.setVisible(true);
        credentials.setVisible(true);
        actionButton.setVisible(true);
        actionButton.requestFocus();
        pack();
    }

    /**
     * The credential rows are hidden but stay in the grid, so switching back to manual only has to
     * make them visible again.
     */
    private void useDelegateLogin() {
        delegatedSignInButton.setText("Login");
        delegatedSignInButton.setVisible(true);
        delegatedSignInButton.requestFocus();
        currentLoginIdLabel.setVisible(false);
        currentPasswordLabel.setVisible(false);
        credentials.setVisible(false);
        actionButton.setVisible(false);
        pack();
    }

    private void useBothLogin() {
        addManualLogin();
        currentLoginIdLabel.setVisible(true);
        currentPasswordLabel.setVisible(true);
        credentials.setVisible(true);
        actionButton.setVisible(true);
        // Label the delegated-login button with the provider's display name, if any.
        delegatedSignInButton.setText(ssoButtonLabel());
        delegatedSignInButton.setVisible(true);
        actionButton.requestFocus();
        pack();
    }

    /**
     * A display name of "X" gives "Login via X"; a null or blank name gives "Single sign-on".
     */
    private String ssoButtonLabel() {
        String dn = authenticationInfo != null ? authenticationInfo.getDisplayName() : null;
        return (dn != null && !dn.isBlank()) ? "Login via " + dn : "Single sign-on";
    }

    public User getUser() {
        return currentUser;
    }

    public boolean isSystemIdReset() { return systemIdReset; }

    public void close() {
        if(statusCheckExecutor != null) {
            // shutdown stops further scheduled runs, but a check that is already running still
            // finishes.
            statusCheckExecutor.shutdown();
        }
    }

    public void requestLogout() {
        // Ends the session on the server. The client's next request is refused, and the login
        // dialog comes back (SmartboardServiceOSGi's login status handler).
        authenticationService.logoutUser(System.getProperty(AuthenticationTokenUtil.getHeaderName()));
        if (helper != null) {
            helper.logout();
        }
        if (oidcHelper != null) {
            oidcHelper.logout();
        }
    }

    /**
     * Runs on the event thread from the delegated button. The legacy helper is used when the
     * system property forces it, when no issuer can be derived, or when OIDC discovery throws
     * IOException. Otherwise an OidcLoginHelper is built: a non-blank provider id selects the
     * id-token exchange, and any other value sends the access token to loginUser. Whichever helper
     * is chosen is stored in a field, so the cancel button can stop it.
     */
    private Supplier<DelegatedLoginResult> chooseDelegatedLoginAction() {
        if (Boolean.parseBoolean(System.getProperty(OIDC_LEGACY_PROPERTY, "false"))) {
            logger.info("OIDC: legacy path (forced via " + OIDC_LEGACY_PROPERTY + "=true)");
            return useLegacyHelper();
        }
        Optional<URI> issuer = OidcLoginHelper.deriveIssuer(authenticationInfo);
        if (issuer.isEmpty()) {
            logger.info("OIDC: legacy path (issuer not derivable from auth-info)");
            return useLegacyHelper();
        }
        String clientId = OidcLoginHelper.resolveClientId(authenticationInfo);
        try {
            oidcHelper = new OidcLoginHelper(issuer.get(), clientId, BrowserFactory.create());
        } catch (IOException ex) {
            logger.log(Level.WARNING, "OIDC: discovery failed for issuer=" + issuer.get() + "; falling back to legacy", ex);
            oidcHelper = null;
            return useLegacyHelper();
        }
        // The supplier captures this local, so it keeps using the same helper even if the cancel
        // button later sets the field to null.
        final OidcLoginHelper bound = oidcHelper;
        String providerId = authenticationInfo.getProviderId();
        boolean useExchange = providerId != null && !providerId.isBlank();
        logger.info("OIDC: nimbus path (issuer=" + issuer.get() + " clientId=" + clientId
            + " providerId=" + providerId
            + " path=" + (useExchange ? "exchange" : "legacy-loginUser") + ")");
        if (useExchange) {
            return () -> nimbusExchangeLogin(bound, providerId);
        }
        return () -> nimbusLegacyLogin(bound);
    }

    private Supplier<DelegatedLoginResult> useLegacyHelper() {
        helper = new LoginHelper(authenticationInfo, BrowserFactory.create());
        final LoginHelper bound = helper;
        return () -> legacyLogin(bound::login);
    }

    /**
     * Runs the identity-provider round trip and then logs in to the server with the returned
     * username and token in place of a password.
     */
    private DelegatedLoginResult legacyLogin(java.util.function.Supplier<TokenResponse> idpRoundtrip) {
        TokenResponse token = idpRoundtrip.get();
        if (!token.isValid()) return DelegatedLoginResult.idpFailed();
        Pair<User, String> result = authenticationService.loginUser(token.getUsername(), token.getToken());
        return result != null
            ? DelegatedLoginResult.success(result)
            : DelegatedLoginResult.serverFailed();
    }

    private DelegatedLoginResult nimbusLegacyLogin(OidcLoginHelper helper) {
        OidcLoginHelper.TokenResult result = helper.login();
        if (!result.isValid()) return DelegatedLoginResult.idpFailed();
        // Both the OIDC result and the TokenResponse built from its access token must be valid
        // before the server is called.
        TokenResponse token = new TokenResponse(result.accessToken());
        if (!token.isValid()) return DelegatedLoginResult.idpFailed();
        Pair<User, String> serverResult = authenticationService.loginUser(
            token.getUsername(), token.getToken());
        return serverResult != null
            ? DelegatedLoginResult.success(serverResult)
            : DelegatedLoginResult.serverFailed();
    }

    /**
     * Needs a non-empty id token from the provider. The server exchanges that token together with
     * the provider id for its own user and token.
     */
    private DelegatedLoginResult nimbusExchangeLogin(OidcLoginHelper helper, String providerId) {
        OidcLoginHelper.TokenResult result = helper.login();
        if (!result.isValid()) return DelegatedLoginResult.idpFailed();
        String idToken = result.idToken();
        if (idToken == null || idToken.isEmpty()) {
            logger.warning("OIDC: nimbus path produced no id_token; cannot run /auth/exchange");
            return DelegatedLoginResult.idpFailed();
        }
        Pair<User, String> serverResult = authenticationService.exchangeOidcToken(providerId, idToken);
        return serverResult != null
            ? DelegatedLoginResult.success(serverResult)
            : DelegatedLoginResult.serverFailed();
    }

    /**
     * After a successful manual login, offer the user to link the account when the server
     * enables link offers, a provider id is known and the user is not yet linked.
     */
    private void maybeOfferLink(User user) {
        // Every condition must hold for the offer to appear: provider info is present, link offers
        // are enabled, the user is not yet linked, and the provider id is not blank.
        if (authenticationInfo == null) return;
        if (!authenticationInfo.isLinkOfferEnabled()) return;
        if (user.isLinked()) return;
        if (authenticationInfo.getProviderId() == null || authenticationInfo.getProviderId().isBlank()) return;
        LinkAccountDialog dlg = new LinkAccountDialog(this, authenticationInfo, authenticationService);
        dlg.setVisible(true);
    }
}
