/*
 * Starts the telnet console controller on a free port under a temporary user.home. It registers a
 * ConsoleService for tenant "t1" and loads the database and property services through it, as the
 * tenant start does. It then connects as a client and checks that the greeting lists t1, that a
 * known tenant command completes and that an unknown one is reported as not found.
 */
package dk.jalrolix.dispatch.core.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.database.impl.DatabaseServiceLoader;
import dk.jalrolix.dispatch.TestServer;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.impl.PropertyServiceLoader;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TelnetConsoleTest {

    @TempDir
    Path home;

    /**
     * Collects lines up to and including the first one containing end; if end never comes, it
     * returns only when the stream ends, or it blocks.
     */
    private static String readUntil(BufferedReader in, String end) throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line).append('\n');
            if (line.contains(end)) {
                break;
            }
        }
        return sb.toString();
    }

    @Test
    void tenantCommandsAnswerOnTheConsole() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        int port = TestServer.freePort();
        // The console port is set before the controller is created from the global environment
        // properties.
        System.setProperty("dk.jalrolix.dispatch.core.console.port", Integer.toString(port));
        ConsoleServiceTelnetController controller = new ConsoleServiceTelnetController(PropertyUtils.getGlobalEnvironmentPropertyUtils());

        // The tenant's console and property service, as TenantManager.loadServices wires them
        PropertyUtils propertyUtils = PropertyUtils.getTenantPropertyUtils("t1");
        TenantExecutors.addApprovedTenant("t1");
        TenantExecutors.setTenantThreadContext("t1");
        ConsoleService console = new ConsoleService("t1");
        // The console service is added to the controller before any service is loaded through it.
        controller.addConsoleService("t1", console);
        // serviceLoading hands back the service it is given, so the loaded service is used
        // directly.
        DatabaseService databaseService = console.serviceLoading(DatabaseServiceLoader.load(propertyUtils));
        PropertyService propertyService = console.serviceLoading(PropertyServiceLoader.load(propertyUtils, databaseService));
        ((ServerModule) propertyService).activate();

        Socket socket = null;
        // Retries for up to 50 times 100 ms while the console's listener comes up; if it never
        // does, socket stays null and the try below fails on it.
        for (int i = 0; socket == null && i < 50; i++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            // Reading up to the greeting also positions the reader at the first command's answer.
            assertTrue(readUntil(in, "Available tenants").contains("t1"));
            // Commands are prefixed with the tenant name, here "t1.".
            out.println("t1.showPropertySets");
            String answer = readUntil(in, "Execution complete");
            assertTrue(answer.contains("Execution complete"), answer);
            out.println("t1.noSuchCommand");
            // Reading stops at the line that names the unknown command, and that line must say
            // "not found".
            assertTrue(readUntil(in, "noSuchCommand").contains("not found"));
        } finally {
            ((ServerModule) propertyService).deactivate();
            System.setProperty("user.home", userHome);
        }
    }
}
