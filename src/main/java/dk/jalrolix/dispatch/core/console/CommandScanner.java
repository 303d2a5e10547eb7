/*
 * Turns loaded services into console command groups. Each object is checked, and only those
 * implementing CommandProvider are wrapped in a CommandGroup and registered with the owning
 * ConsoleService. Every other object is ignored, so any service can be passed in.
 */
package dk.jalrolix.dispatch.core.console;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandScanner {

    private static final Logger log = LoggerFactory.getLogger(CommandScanner.class);

    private final ConsoleService consoleService;

    public CommandScanner(ConsoleService consoleService) {
        this.consoleService = consoleService;
    }

    public void scan(Object... services) {
        for (int i = 0; i < services.length; i++) {
            Object service = services[i];
            scanService(service);
        }
    }

    public void scanService(Object service) {
        if (implementsCommandProvider(service)) {
            log.info("Service {} implements CommandProvider", service);
            consoleService.addCommandGroup(new CommandGroup((CommandProvider) service));
        }
    }

    private boolean implementsCommandProvider(Object o) {
        // isInstance is false for null, so a null service is skipped without error.
        return CommandProvider.class.isInstance(o);
    }

}
