package dk.jalrolix.dispatch.smartboard;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.login.UserLoginDialog;
import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;

/** The client as its README start runs it: the host from a setting, the login dialog, the main window, logout. */
class ClientStartTest {

    @TempDir
    static Path home;

    private static TestServer server;

    @AfterAll
    static void restore() {
        if (server != null) server.restore();
        System.clearProperty(AuthenticationTokenUtil.getHeaderName());
    }

    @Test
    void clientLogsInOpensItsMainWindowAndLogsOutToTheLoginDialog() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        server = new TestServer(home, "s1").start();
        // A new tenant has no role; the admin gives one, as the README says, for the login organisation to offer
        RoleUtil.getRoleService(server.clientProperties(server.login())).setRole("1", "Planner", Map.of("profiles", "config,user"),
                DefaultVersionModifierFactory.getVersionModifier(Version.getNullVersion(), User.SYSTEM_ADMINISTRATOR_EXTERNAL_ID, false));
        TenantExecutors.clearTenantThreadContext();
        server.set("host", server.url);
        server.set("systemId", "s1");

        SmartboardServiceOSGi client = startClient();
        Window dialog = waitFor(() -> window(w -> w instanceof UserLoginDialog));
        type(dialog, "admin", "wrong");
        waitFor(() -> find(dialog, JLabel.class, l -> "Ugyldigt login id eller password".equals(l.getText())));
        assertTrue(dialog.isShowing());
        type(dialog, "admin", "admin");
        Window frame = pickRole();

        // Logout: the icon at the lower right, then OK to "Logout?"
        JLabel logout = waitFor(() -> find(frame, JLabel.class, l -> "Logout".equals(l.getToolTipText())));
        SwingUtilities.invokeLater(() -> logout.dispatchEvent(new MouseEvent(logout, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
        Window confirm = waitFor(() -> window(w -> w instanceof JDialog d && "Logout".equals(d.getTitle())));
        SwingUtilities.invokeLater(() -> find(confirm, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION));
        Window again = waitFor(() -> window(w -> w instanceof UserLoginDialog));
        type(again, "admin", "admin");
        waitFor(() -> !again.isShowing());
        assertTrue(frame.isShowing());
        client.deactivate();
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * The client as main starts it, kept so that the test can stop it for the tests after it in this
     * JVM. The client sets up its texts at the start; those an earlier test in this JVM set are dropped.
     */
    static SmartboardServiceOSGi startClient() {
        GuiConstants.initializeInstance((Translator) null);
        ReportConstants.initializeInstance((TranslatorProxy) null);
        HelpConstants.initializeInstance((HelpTextTranslator) null);
        CookieManager cookies = new CookieManager();
        cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
        SmartboardServiceOSGi client = new SmartboardServiceOSGi(cookies);
        client.activate();
        return client;
    }

    /** The login organisation: the tenant's one role picked, as given; then the main window. */
    static Window pickRole() throws Exception {
        List<Window> earlier = Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList(); // a frame an earlier test left is not this client's
        Window groups = waitFor(() -> window(w -> w instanceof JFrame f && "Vælg login organisation".equals(f.getTitle())));
        JButton ok = waitFor(() -> find(groups, JButton.class, b -> "OK".equals(b.getText().trim())));
        SwingUtilities.invokeAndWait(() -> find(groups, JComboBox.class, c -> c.getItemCount() == 1).setSelectedIndex(0));
        SwingUtilities.invokeLater(ok::doClick);
        return waitFor(() -> window(w -> w instanceof PlanAFrame && !earlier.contains(w)));
    }

    /** As the user does it: both fields typed, then Enter in the password field. */
    static void type(Window dialog, String user, String password) throws Exception {
        waitFor(() -> find(dialog, JButton.class, b -> b.isShowing() && "Login".equals(b.getText())));
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            JPasswordField field = find(dialog, JPasswordField.class, f -> true);
            field.setText(password);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
    }
}
