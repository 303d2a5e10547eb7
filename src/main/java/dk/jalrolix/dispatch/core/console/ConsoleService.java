/*
 * Holds one tenant's console command groups and runs commands for that tenant. As a load listener,
 * it receives each service being loaded and registers that service's commands through the scanner.
 * execute then searches the groups in registration order, runs the first match inside the tenant
 * thread context and returns the captured output.
 */
package dk.jalrolix.dispatch.core.console;

import dk.jalrolix.dispatch.core.loader.LoadListener;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.util.TenantExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleService implements LoadListener, ServerModule {

    private static final Logger log = LoggerFactory.getLogger(ConsoleService.class);

    private final CommandScanner scanner;
    private final List<CommandGroup> commandGroups;
    private final String tenantId;

    public ConsoleService(String tenantId) {
        this.tenantId = tenantId;
        this.commandGroups = new ArrayList<>();
        this.scanner = new CommandScanner(this);
    }

    /**
     * Package-private because registration always comes through CommandScanner.
     */
    void addCommandGroup(CommandGroup commandGroup) {
        this.commandGroups.add(commandGroup);
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    protected String execute(String command, String args) {
        for (CommandGroup commandGroup : commandGroups) {
            Optional<Command> cmd = commandGroup.getCommand(command);
            if (cmd.isPresent()) {
                try {
                    // The tenant context is set only around the command and cleared in finally, so
                    // it never stays on the calling thread. A null tenant id is recorded as
                    // "undefined".
                    TenantExecutors.setTenantThreadContext(Optional.ofNullable(tenantId).orElse("undefined"));
                    log.info("Executing command {}({})", command, args);
                    String result = cmd.get().execute(args);
                    log.info("Command results {}({}):{}", command, args, result.isEmpty() ? "none" : "\n" + result);
                    return result;
                } catch (Throwable e) {
                    // Every throwable, Errors included, is rethrown as ConsoleCommandException,
                    // which the telnet session reports as a command error.
                    throw new ConsoleCommandException(e);
                } finally {
                    TenantExecutors.clearTenantThreadContext();
                }
            }
        }
        // Reached only when no group has the command. The message rejoins the arguments with
        // commas, so args "a b" for "list" read "list(a,b)".
        throw new ConsoleCommandNotFoundException(command + "(" + String.join(",", args.split(" ")) + ")");
    }

    protected String getAvailableCommand() {
        StringBuilder sb = new StringBuilder("Available command groups:");
        for (CommandGroup commandGroup : commandGroups) {
            if (commandGroup.hasCommands()) {
                sb.append(commandGroup);
            }
        }
        return sb.toString();
    }

    @Override
    public <T> T serviceLoading(T service) {
        // Hands the service back unchanged; registering its commands is the only side effect.
        scanner.scanService(service);
        return service;
    }

}
