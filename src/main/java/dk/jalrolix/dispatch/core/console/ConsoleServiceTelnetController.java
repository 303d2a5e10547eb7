/*
 * Routes commands from one shared loopback telnet server to per-tenant console services. A command
 * has the form tenant.command: the part before the first dot selects the tenant's ConsoleService,
 * and the rest goes to it with the arguments. Services are held through weak references, so a
 * tenant whose service has been garbage collected answers as unknown.
 */
package dk.jalrolix.dispatch.core.console;

import dk.jalrolix.dispatch.MultiTenantSafe;
import dk.jalrolix.dispatch.util.PropertyUtils;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

public class ConsoleServiceTelnetController {

    private static final String COMMAND_HELP = "help";
    private static final String COMMAND_HELP_TENANTS = "help.tenants";
    /**
     * The TreeMap keeps tenant ids sorted. This fixes the order of the help.tenants output and
     * decides which tenant's commands the welcome text shows.
     */
    private final TreeMap<String, WeakReference<ConsoleService>> consoleServices;
    @MultiTenantSafe
    private TelnetServer telnetServer;

    public ConsoleServiceTelnetController(PropertyUtils globalEnvironmentPropertyUtil) {
        consoleServices = new TreeMap<>();
        setupTelnetServer(globalEnvironmentPropertyUtil.getInt("dk.jalrolix.dispatch.core.console.port", 1023));

    }

    /**
     * Creates and starts the server only once per controller. The port comes from the property and
     * defaults to 1023.
     */
    private synchronized void setupTelnetServer(int port) {
        if (telnetServer == null) {
            telnetServer = new TelnetServer(port, this::getWelcomeMessage, this::execute);
            telnetServer.start();
        }
    }

    public void addConsoleService(String tenantId, ConsoleService consoleService) {
        consoleServices.put(tenantId, new WeakReference<ConsoleService>(consoleService));
    }

    private String execute(String command, String args) {
        // "help" and "help.tenants" are answered here before tenant routing, so they work even
        // with no tenants registered.
        if (COMMAND_HELP.equals(command)) {
            return getWelcomeMessage();
        }
        if (COMMAND_HELP_TENANTS.equals(command)) {
            return String.join(",", consoleServices.keySet());
        }
        if (consoleServices.isEmpty()) {
            return "No commands registered";
        }
        // Splits at the first dot only, so "t1.a.b" goes to tenant "t1" as command "a.b".
        int i = command.indexOf('.');
        if (i == -1) {
            return "tenant not specified";
        }
        String tenantId = command.substring(0, i);
        WeakReference<ConsoleService> service = consoleServices.get(tenantId);
        if (service == null) {
            return "unknown tenant id=" + tenantId;
        }
        ConsoleService consoleService = service.get();
        // A reference whose service has been collected gets the same reply as an unregistered
        // tenant.
        if (consoleService == null) {
            return "unknown tenant id=" + tenantId;
        }
        String commandOnly = command.substring(i + 1);
        return consoleService.execute(commandOnly, args);
    }

    private String getWelcomeMessage() {
        StringBuilder sb = new StringBuilder("Welcome to the command console!\n");
        if (consoleServices.isEmpty()) {
            sb.append("No commands registered");
        }
        // Tenant names come from the help.tenants branch of execute. The commands listed below
        // belong to the first tenant in sort order, on the assumption that all tenants share the
        // same commands.
        sb.append("Available tenants: " + execute(COMMAND_HELP_TENANTS, "") + "\n");
        if (!consoleServices.isEmpty()) {
            ConsoleService firstService = consoleServices.firstEntry().getValue().get();
            if (firstService != null) {
                sb.append(firstService.getAvailableCommand());
            }
        }
        return sb.toString();
    }

}
