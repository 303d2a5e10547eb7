package dk.jalrolix.dispatch.smartboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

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
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.Components;
import dk.jalrolix.dispatch.gui.PlanAFrame;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.login.UserLoginDialog;
import dk.jalrolix.dispatch.language.HelpTextTranslator;
import dk.jalrolix.dispatch.language.Translator;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.TranslatorProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.PropertySetJSONUtil;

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
        server.login();
        Pair<User, String> admin = new UserAuthenticationServiceProxy(server.url).loginUser("admin", "admin");
        System.setProperty(AuthenticationTokenUtil.getHeaderName(), admin.getSecond());
        TenantExecutors.addApprovedTenant("clientTenant");
        TenantExecutors.setTenantThreadContext("clientTenant");
        PropertyServiceProxy properties = new PropertyServiceProxy(server.url, new PropertySetJSONUtil());
        properties.setOnline(server.url, true);
        RoleUtil.getRoleService(properties).setRole("1", "Planner", Map.of("profiles", "config,user"),
                DefaultVersionModifierFactory.getVersionModifier(Version.getNullVersion(), admin.getFirst().getExternalSystemId(), false));
        TenantExecutors.clearTenantThreadContext();
        server.set("host", server.url);
        server.set("systemId", "s1");

        // The client sets up its texts at the start; drop those an earlier test in this JVM set.
        GuiConstants.initializeInstance((Translator) null);
        ReportConstants.initializeInstance((TranslatorProxy) null);
        HelpConstants.initializeInstance((HelpTextTranslator) null);
        // As main starts it, kept here so that the test can stop it for the tests after it in this JVM
        CookieManager cookies = new CookieManager();
        cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookies);
        SmartboardServiceOSGi client = new SmartboardServiceOSGi(cookies);
        client.activate();
        UserLoginDialog dialog = await(() -> showing(UserLoginDialog.class));
        type(dialog, "admin", "wrong");
        await(() -> Components.find(dialog, JLabel.class).stream()
                .filter(l -> "Ugyldigt login id eller password".equals(l.getText())).findFirst());
        assertTrue(dialog.isShowing());
        type(dialog, "admin", "admin");
        // The login organisation: the resource groups and role to work with, as given
        JFrame groups = await(() -> showing(JFrame.class).filter(f -> "Vælg login organisation".equals(f.getTitle())));
        JButton ok = await(() -> Components.find(groups, JButton.class).stream().filter(b -> "OK".equals(b.getText().trim())).findFirst());
        SwingUtilities.invokeAndWait(() -> Components.find(groups, JComboBox.class).stream()
                .filter(c -> c.getItemCount() == 1).findFirst().orElseThrow().setSelectedIndex(0));
        SwingUtilities.invokeLater(ok::doClick);
        PlanAFrame frame = await(() -> showing(PlanAFrame.class));

        // Logout: the icon at the lower right, then OK to "Logout?"
        JLabel logout = await(() -> Components.find(frame, JLabel.class).stream().filter(l -> "Logout".equals(l.getToolTipText())).findFirst());
        SwingUtilities.invokeLater(() -> logout.dispatchEvent(new MouseEvent(logout, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
        JDialog confirm = await(() -> showing(JDialog.class).filter(d -> "Logout".equals(d.getTitle())));
        SwingUtilities.invokeLater(() -> Components.find(confirm, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION));
        UserLoginDialog again = await(() -> showing(UserLoginDialog.class));
        type(again, "admin", "admin");
        await(() -> again.isShowing() ? Optional.empty() : Optional.of(again));
        assertTrue(frame.isShowing());
        client.deactivate();
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private static <T extends Window> Optional<T> showing(Class<T> type) {
        return Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).findFirst();
    }

    /** As the user does it: both fields typed, then Enter in the password field. */
    private static void type(Window dialog, String user, String password) throws Exception {
        await(() -> Components.find(dialog, JButton.class).stream().filter(b -> b.isShowing() && "Login".equals(b.getText())).findFirst());
        SwingUtilities.invokeAndWait(() -> {
            Components.find(dialog, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField))
                    .findFirst().orElseThrow().setText(user);
            JPasswordField field = Components.find(dialog, JPasswordField.class).get(0);
            field.setText(password);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    private static <T> T await(Supplier<Optional<T>> what) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Optional<T> found = what.get();
            if (found.isPresent()) return found.get();
            Thread.sleep(100);
        }
        throw new AssertionError("not seen in a minute");
    }
}
