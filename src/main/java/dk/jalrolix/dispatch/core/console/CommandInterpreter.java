package dk.jalrolix.dispatch.core.console;

/**
 * Lets a command read its space-separated arguments one at a time and write output text.
 */
public interface CommandInterpreter {

    Object execute(String command);

    String nextArgument();
    
    void println(Object obj);
    
    void print(Object obj);

    void println();

    void printStackTrace(Throwable throwable);
}
