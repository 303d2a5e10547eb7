/*
 * Shows a modal login dialog that signs a user in to a dispatch server, either with a login id and
 * password or through a delegated sign-in run by LoginHelper, and hands the signed-in User to the
 * caller afterwards. A single-thread scheduler checks the server's /monitor/health endpoint every
 * 30 seconds and again after each failed login, recording the health flag, the server version and,
 * once it can be fetched, the provider info. After each check, the event thread chooses between
 * the password fields and the delegated button, enabling or disabling them according to health and
 * an Alt-toggled manual override. A successful login stores the returned key in system properties,
 * remembers the user id in preferences and hides the dialog; close() shuts the scheduler down.
 */
package dk.jalrolix.dispatch.gui.login;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.gui.authentication.CredentialInputFields;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.ServiceKeySerializer;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.openidconnect.LoginHelper;
import dk.au.perpos.core.userauthentication.openidconnect.TokenResponse;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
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

public class UserLoginDialog extends JDialog {

    private static final Logger logger = Logger.getLogger(UserLoginDialog.class.getName());

    /**
     * Set only when a delegated sign-in starts; the cancel button and requestLogout act on it only
     * while it is non-null.
     */
    private LoginHelper helper;

    private JLabel currentLoginIdLabel;
    private JLabel currentPasswordLabel;

    /**
     * Written by checkAccess on the scheduler thread; it stays false until a check reports
     * healthy, and a malformed JSON reply leaves the previous value.
     */
    private boolean healthy;

    private final UserAuthenticationService authenticationService;
    private final CredentialInputFields credentials;

    private final JButton actionButton;
    private final JButton delegatedSignInButton;
    private final String systemId;
    private final String url;

    private User currentUser;

    /**
     * Loaded lazily by checkAccess; while it is null, every login control stays disabled.
     */
    private UserAuthenticationProviderInfo authenticationInfo;
    /**
     * When true, the password fields are shown and enabled even if the provider can delegate and
     * even if the server is unhealthy.
     */
    private boolean manualLoginOverride = false;

    private final Preferences pref = LocalPreferences.userAndProductRoot().node(UserLogin.class.getName());
    private final JLabel errorMessageLabel;

    /**
     * Repacks later so the dialog resizes to fit the new message text.
     */
    private void setErrorLabel(String s) {
        errorMessageLabel.setText(s);
        SwingUtilities.invokeLater(this::pack);
    }

    /**
     * Set when the user confirms the reset; the caller reads it through isSystemIdReset after the
     * dialog closes.
     */
    private boolean systemIdReset = false;
    private JLabel networkStatus;
    private final JLabel serviceVersion = new JLabel();
    /**
     * One thread runs both the periodic checks and the extra checks queued after failed logins, so
     * two checks never overlap.
     */
    private final ScheduledExecutorService statusCheckExecutor = Executors.newSingleThreadScheduledExecutor();
    private JPanel input;
    /**
     * Component index where the login id and password rows are inserted, fixed once
     * createUserDialog has added the system rows.
     */
    private int credentialIndex;

    public UserLoginDialog(String systemId, String url, UserAuthenticationService userAuthenticationService) {
        // APPLICATION_MODAL with no owner, so showing the dialog blocks the caller until
        // setVisible(false) is called.
        super(null, "", Dialog.ModalityType.APPLICATION_MODAL);

        this.authenticationService = Preconditions.checkNotNull(userAuthenticationService);
        this.systemId = systemId;
        this.url = Preconditions.checkNotNull(url);


        try {
            // The catch only prints to stdout, so the dialog still opens without an icon.
            Image applicationIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/app-icon.png"));
            if (applicationIcon != null)
                setIconImage(applicationIcon);
        } catch (Exception e) {
            System.out.println("Not able to locate application icon.");
        }

        actionButton = new JButton();
        actionButton.setVisible(false);

        credentials = new CredentialInputFields(actionButton, new JPasswordField(), new JTextField());

        delegatedSignInButton = new JButton("Login");
        delegatedSignInButton.setVisible(false);
        // Disabled while a delegated login runs so a second click cannot start another
        // LoginHelper; done() re-enables it whatever the outcome.
        delegatedSignInButton.addActionListener(e1 -> {
            delegatedSignInButton.setEnabled(false);
            helper = new LoginHelper(authenticationInfo, new DefaultBrowser());
            SwingWorker<TokenResponse, Void> worker = new SwingWorker<TokenResponse, Void>() {
                @Override
                protected TokenResponse doInBackground() {
                    // Runs off the event thread because helper.login() is awaited here and its
                    // result is read in done().
                    return helper.login();
                }

                @Override
                protected void done() {
                    TokenResponse token;
                    try {
                        token = get();
                        if (token.isValid()) {
                            setErrorLabel("");
                            // The token's username and token value are passed to the service in
                            // place of a login id and password.
                            Pair<User, String> result = authenticationService.loginUser(token.getUsername(), token.getToken());
                            if (result != null) {
                                Properties properties = System.getProperties();
                                properties.put(ServiceKeySerializer.getKey(), result.getSecond());
                                System.setProperties(properties);
                                credentials.clear();
                                currentUser = result.getFirst();
                                pref.put("lastlogin", currentUser.getId());
                                setVisible(false);
                            } else {
                                logger.severe("Error logging in with user=" + token.getUsername());
                                credentials.clear();
                                credentials.requestFocusOnLoginID();
                                setErrorLabel("Ugyldigt login id eller password");
                                runStatusCheck();
                            }
                        } else {
                            setErrorLabel("Kunne ikke logge ind");
                            runStatusCheck();
                        }
                    } catch (InterruptedException | ExecutionException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    delegatedSignInButton.setEnabled(true);
                }
            };
            worker.execute();
        });


        final JButton closeButton = new JButton("Afbryd");

        credentials.requestFocusOnLoginID();

        // Runs on the event thread, so the UI waits for the service call; the fields are cleared
        // whether or not the login succeeds.
        ActionListener loginAction = e -> {
            setErrorLabel("");

            Pair<User, String> result = authenticationService.loginUser(credentials.getLoginId(), credentials.getPassword());
            credentials.clear();
            if (result != null) {
                // Stores the second value of the pair as a JVM-wide system property under the
                // serializer's key, visible to other code in the process.
                Properties properties = System.getProperties();
                properties.put(ServiceKeySerializer.getKey(), result.getSecond());
                System.setProperties(properties);

                currentUser = result.getFirst();
                pref.put("lastlogin", currentUser.getId());
                // Hiding the modal dialog returns control to the code that showed it, which can
                // then read getUser.
                setVisible(false);
            } else {
                credentials.requestFocusOnLoginID();
                setErrorLabel("Ugyldigt login id eller password");
                // A failed login also queues an immediate health check, so a server outage shows
                // up next to the credential error.
                runStatusCheck();
            }
        };

        String title = "Login";

        String subtitle = Release.getPresentationVersionName();

        setTitle(title + " " + subtitle);
        actionButton.setText(title);
        actionButton.addActionListener(loginAction);

        closeButton.addActionListener(e1 -> {
            // Each Alt-click flips the override, so a second Alt-click goes back to the method the
            // provider prefers.
            if ((e1.getModifiers() & 8) == 8) {
                // Alt held down
                manualLoginOverride = !manualLoginOverride;
                updateAuthenticationMethod();
            } else {
                // While a delegated login is pending, the button only stops it and re-enables the
                // sign-in button; otherwise it ends the JVM.
                if (helper != null) {
                    helper.stop();
                    helper = null;
                    delegatedSignInButton.setEnabled(true);
                } else {
                    System.exit(0);
                }
            }
        });

        String lastlogin = pref.get("lastlogin", null);
        // Any remembered id other than the literal "token" is prefilled, and focus moves to the
        // password field.
        if (lastlogin != null && !lastlogin.equals("token")) {
            credentials.setLoginId(lastlogin);
            credentials.requestFocusOnPassword();
        }

        // Must exist before createUserDialog, which places it in the grid.
        errorMessageLabel = new JLabel();
        errorMessageLabel.setFocusable(false);
        errorMessageLabel.setFocusTraversalKeysEnabled(false);
        errorMessageLabel.setVerifyInputWhenFocusTarget(false);
        errorMessageLabel.setRequestFocusEnabled(false);

        // Runs after the buttons and the label exist, because it lays them out and starts the
        // health scheduler.
        createUserDialog(actionButton, closeButton, delegatedSignInButton);

        credentials.checkLoginId();
    }

    private void addManualLogin() {
        // Container.add detaches a component from its current parent first, so calling this on
        // every refresh moves the same four components instead of adding copies.
        input.add(currentLoginIdLabel, credentialIndex);
        input.add(credentials.getLoginField(), credentialIndex + 1);
        input.add(currentPasswordLabel, credentialIndex + 2);
        input.add(credentials.getPasswordField(), credentialIndex + 3);

        // Two columns, so rows are count/2: with the System URL row shown, 10 components plus
        // these 4 make 14, giving 7 rows.
        SpringUtilities.makeCompactGrid(input, input.getComponentCount() / 2, 2, 6, 6, 16, 6);
    }

    /**
     * Create the GUI for this dialog
     */
    private void createUserDialog(JButton actionButton, JButton closeButton, JButton delegatedSignInButton) {
        setResizable(false);
        setLayout(new BorderLayout());
        setMinimumSize(new Dimension(300, 100));

        final JPanel buttonPanel = new JPanel();

        buttonPanel.add(closeButton);
        buttonPanel.add(actionButton);
        buttonPanel.add(delegatedSignInButton);

        input = new JPanel(new SpringLayout());
        input.add(new JLabel("System id"));

        JButton systemIdButton = new JButton(systemId);
        systemIdButton.addActionListener(e -> {
            // 0 is JOptionPane.OK_OPTION; confirming hides the dialog without a user and flags the
            // reset instead.
            if (JOptionPane.showConfirmDialog(this, "Nulstil system-ID", "System-ID", JOptionPane.OK_CANCEL_OPTION) == 0) {
                systemIdReset = true;
                setVisible(false);
            }
        });
        input.add(systemIdButton);

        // The URL row appears only when the URL differs from the system id.
        if (!Objects.equals(systemId, url)) {
            input.add(new JLabel("System URL"));
            input.add(new JLabel(String.valueOf(url)));
        }

        // This is 4 with the URL row shown, otherwise 2.
        credentialIndex = input.getComponentCount();
        currentLoginIdLabel = new JLabel("Login id");
        currentPasswordLabel = new JLabel("Kodeord");

        if (url != null) {
            input.add(new JLabel("Serverversion"));
            input.add(serviceVersion);

            input.add(new JLabel("Serveradgang"));
            input.add(getOnlineIndicator());
        }

        // The empty label fills the left column so the error message sits in the right column of
        // its own row.
        input.add(new JLabel(""));
        input.add(errorMessageLabel);

        // First layout without the credential rows; addManualLogin lays out the grid again after
        // inserting them.
        SpringUtilities.makeCompactGrid(input, input.getComponentCount() / 2, 2, 6, 6, 16, 6);

        JPanel footerPanel = new JPanel(new FlowLayout());
        footerPanel.add(buttonPanel);

        add(input, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);

        pack();

        // authenticationInfo is still null here, so this disables every login control until the
        // first check has fetched it.
        updateAuthenticationMethod();

        // An initial delay of 0 runs the first check at once on the scheduler thread.
        statusCheckExecutor.scheduleAtFixedRate(this::checkAccess, 0, 30, TimeUnit.SECONDS);
    }

    private JLabel getOnlineIndicator() {
        // White until the first check sets green, red or black.
        networkStatus = new JLabel("❤");
        networkStatus.setForeground(Color.WHITE);
        return networkStatus;
    }

    private void runStatusCheck() {
        statusCheckExecutor.submit(this::checkAccess);
    }

    private void checkAccess() {
        String checkUrl = url + "/monitor/health";
        logger.info("Checking server access url=" + checkUrl);
        Color color;
        String text;
        try {
            // A ClientException from this GET skips the parse and marks the server offline below.
            String response = Client.get(checkUrl);
            try {
                healthy = new JSONObject(response).getBoolean("healthy");
                // org.json throws when "version" is missing; the catch below then leaves the
                // earlier version shown, after healthy has already been updated.
                String version = Optional.ofNullable(new JSONObject(response).getString("version"))
                        .map(Release::getPresentationVersionName)
                        .orElse(null);
                serviceVersion.setText(version);
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "Malformed JSON response received from health endpoint response=" + response, e);
            }

            // Retried on each check until it is non-null, but not when the health request fails.
            if (authenticationInfo == null) {
                authenticationInfo = authenticationService.getUserAuthenticationProviderInfo();
            }

            if (healthy) {
                color = Color.GREEN.darker();
                text = "❤  (online)";
            } else {
                color = Color.RED.darker();
                text = "❤  (online, but server is not healthy)";
            }
        } catch (ClientException e) {
            logger.log(Level.WARNING, "Health endpoint returned error code=" + e.getResponseCode());
            // Forcing healthy false makes the next update disable the login controls.
            healthy = false;
            color = Color.BLACK;
            text = "❤  (offline)";
        }

        final Color statusColor = color;
        final String statusText = text;

        // Widget changes happen on the event thread, and the login method is chosen again after
        // every check.
        SwingUtilities.invokeLater(() -> {
            updateAuthenticationMethod();
            networkStatus.setForeground(statusColor);
            networkStatus.setText(statusText);
            pack();
        });
    }

    private void updateAuthenticationMethod() {
        if (authenticationInfo != null) {
            if (healthy) {
                enableLoginMethod();
            } else {
                disableLoginMethod();
            }

            // Example: server unhealthy with the override on, so disableLoginMethod runs first and
            // enableLoginMethod then undoes it, leaving manual login usable.
            if (manualLoginOverride) {
                useManualLogin();
                enableLoginMethod();
            } else if (authenticationInfo.canDelegateLogin()) {
                useDelegateLogin();
            } else {
                useManualLogin();
            }
        } else {
            // Can not login yet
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

    private void useDelegateLogin() {
        delegatedSignInButton.setVisible(true);
        delegatedSignInButton.requestFocus();
        currentLoginIdLabel.setVisible(false);
        currentPasswordLabel.setVisible(false);
        credentials.setVisible(false);
        actionButton.setVisible(false);
        pack();
    }

    /**
     * Null until a login succeeds, and still null when the dialog closed through a system-id
     * reset.
     */
    public User getUser() {
        return currentUser;
    }

    public boolean isSystemIdReset() {
        return systemIdReset;
    }

    public void close() {
        if (statusCheckExecutor != null) {
            // With the executor's default policy, periodic checks stop running after shutdown.
            statusCheckExecutor.shutdown();
        }
    }

    public void requestLogout() {
        // Only the delegated sign-in creates helper, so after a password login this does nothing.
        if (helper != null) {
            helper.logout();
        }
    }
}
