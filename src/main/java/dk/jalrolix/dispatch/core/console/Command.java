/*
 * Wraps one reflectively found provider method as a console command. The command's name is the
 * method name without its first character. Running it passes the method a fresh interpreter over
 * the argument string and returns whatever the method printed.
 */
package dk.jalrolix.dispatch.core.console;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Command {
    
    private static final Logger log = LoggerFactory.getLogger(Command.class);

    private final CommandGroup commandGroup;
    private final Method method;
    
    public Command(CommandGroup commandGroup, Method method) {
        this.commandGroup = commandGroup;
        this.method = method;
    }

    public String getName() {
        return method.getName().substring(1);
    }
    
    public String execute(String args) {
        CustomCommandInterpreter ci = new CustomCommandInterpreter(args);
        try {
            // The method must take exactly one parameter that accepts the interpreter; any other
            // signature fails here with IllegalArgumentException.
            method.invoke(commandGroup.getProvider(), ci);
        } catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
            // Reflection failures, including exceptions thrown inside the command, go into the
            // output and the log instead of propagating to the caller.
            ci.println(String.format("Error executing command %s (%s)", getName(), args));
            log.error("Error executing command {} ({})", getName(), args, e);
        }
        return ci.getResult();
    }
}
