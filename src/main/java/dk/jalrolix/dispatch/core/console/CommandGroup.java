/*
 * Collects one provider's console commands. The constructor scans the methods declared on the
 * provider's class and wraps each one whose name starts with an underscore. Lookups match the name
 * with that underscore stripped, and toString lists the names plus the provider's help for the
 * console overview.
 */
package dk.jalrolix.dispatch.core.console;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandGroup {
    
    private static final Logger log = LoggerFactory.getLogger(CommandGroup.class);

    private final CommandProvider service;
    private final List<Command> commands;
    public CommandGroup(CommandProvider service) {
        this.service = service;
        
        commands = new ArrayList<>();
        // getDeclaredMethods covers every visibility but only the exact class, so underscore
        // methods inherited from a superclass are not found. For example, _list becomes the
        // command "list".
        Method[] methods = service.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().startsWith("_")) {
                log.info("Command found {}::{}",service.getClass().getName(),method.getName());
                commands.add(new Command(this, method));
            }
        }
    }
    
    
    public String getHelp() {
        return this.service.getHelp();
    }
    
    CommandProvider getProvider() {
        return this.service;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\n============================================\nCommand group ");
        sb.append(this.service.getClass().getSimpleName());
        sb.append("\n");
        sb.append("\nAvailable commands:\n");
        for (Command command : commands) {
            sb.append(command.getName());
            sb.append("\n");
        }
        // A null help string from the provider is skipped rather than appended as "null".
        Optional.ofNullable(getHelp()).ifPresent(sb::append);
        sb.append("\n============================================\n");
        return sb.toString();
    }

    public boolean hasCommands() {
        return !this.commands.isEmpty();
    }

    public Optional<Command> getCommand(String command) {
        // If two methods yield the same name, the first in reflection order wins, and that order
        // is unspecified.
        return commands.stream().filter(cmd -> command.equals(cmd.getName())).findFirst();
    }
}
