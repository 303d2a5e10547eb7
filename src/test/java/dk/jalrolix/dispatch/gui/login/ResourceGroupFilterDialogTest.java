/*
 * Starts a test server for tenant "r1", logs in as admin, stores one role through the client's
 * role service, then builds the resource-group filter dialog on a thread of its own, because its
 * constructor blocks until OK is pressed. The test polls the open frames until the dialog's frame
 * shows, gathers its components, picks the combo box whose first item is a Role and asks its
 * renderer for that item's label. It then clicks OK on the event thread and joins the starting
 * thread. The finally block resets the server, the auth header property and the tenant thread
 * context even when a step fails.
 */
package dk.jalrolix.dispatch.gui.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.au.perpos.core.userauthentication.AuthenticationTokenUtil;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.gui.Components;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.smartboard.webclient.PropertyServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.ResourceGroupServiceProxy;
import dk.jalrolix.dispatch.smartboard.webclient.authentication.UserAuthenticationServiceProxy;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.version.DefaultVersionModifierFactory;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ResourceGroupJSONUtil;

/**
 * The login organisation dialog lists the server's roles, as the client start builds it, by their names.
 */
class ResourceGroupFilterDialogTest {

    /**
     * JUnit gives each test run a fresh temporary directory as the server's home, so no earlier
     * data is present.
     */
    @TempDir
    Path home;

    @Test
    void roleListShowsTheRolesName() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        TestServer server = new TestServer(home, "r1").start();
        server.login(); // the tenant answers logins and its data API
        try {
            Pair<User, String> login = new UserAuthenticationServiceProxy(server.url).loginUser("admin", "admin");
            PropertyServiceProxy properties = server.clientProperties(login.getSecond());
            RoleService roles = RoleUtil.getRoleService(properties);
            // Role "1" with profiles config and user; the version modifier starts from the null
            // version with the logged-in user's external system id as editor.
            roles.setRole("1", "Planner", Map.of("profiles", "config,user"), DefaultVersionModifierFactory
                    .getVersionModifier(Version.getNullVersion(), login.getFirst().getExternalSystemId(), false));
            ResourceGroupServiceProxy groups = new ResourceGroupServiceProxy(server.url, new ResourceGroupJSONUtil());
            groups.setOnline(server.url, true);

            // The dialog blocks its thread until OK, as at the client start.
            Thread start = new Thread(() -> new ResourceGroupFilterDialog(groups, roles, null));
            start.start();
            List<Component> shown = new ArrayList<>();
            // The loop ends only once a showing frame with the dialog's title is found; it has no
            // time limit.
            while (shown.isEmpty()) {
                Thread.sleep(100);
                Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Vælg login organisation".equals(f.getTitle()))
                        .forEach(f -> shown.addAll(Components.find(f, Component.class)));
            }
            // The role combo is told apart from other combo boxes by a Role as first item; if no
            // combo matches, orElseThrow fails the test.
            @SuppressWarnings("unchecked")
            JComboBox<Role> roleList = (JComboBox<Role>) shown.stream()
                    .filter(c -> c instanceof JComboBox<?> b && b.getItemAt(0) instanceof Role).findFirst().orElseThrow();
            // A throwaway JList is enough because only the rendered text is read; the cast expects
            // a label-based renderer.
            JLabel cell = (JLabel) roleList.getRenderer().getListCellRendererComponent(new JList<Role>(), roleList.getItemAt(0), 0, false, false);
            assertEquals("Planner", cell.getText());

            // Every button whose trimmed text is OK is clicked, on the event thread, as a user
            // click would be.
            SwingUtilities.invokeAndWait(() -> shown.stream().filter(c -> c instanceof AbstractButton b && b.getText().trim().equals("OK"))
                    .forEach(c -> ((AbstractButton) c).doClick()));
            // The join returns only once the dialog's constructor has returned after OK.
            start.join();
        } finally {
            server.restore();
            System.clearProperty(AuthenticationTokenUtil.getHeaderName());
            TenantExecutors.clearTenantThreadContext();
        }
    }
}
