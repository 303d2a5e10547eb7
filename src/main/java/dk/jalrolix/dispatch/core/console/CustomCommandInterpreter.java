/*
 * Gives a command its arguments and an output buffer. The argument string is split on spaces with
 * empty pieces dropped, and everything printed goes to an in-memory writer whose text getResult
 * returns.
 */
package dk.jalrolix.dispatch.core.console;

import com.google.common.base.Splitter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Optional;

public class CustomCommandInterpreter implements CommandInterpreter {

    private final Iterator<String> arguments;
    private final StringWriter sw;
    private final PrintWriter pw;
    
    public CustomCommandInterpreter(String args) {
        // A null argument string is treated as empty, so nextArgument returns null at once. The
        // string "a  b" yields "a", then "b".
        this.arguments = Splitter.on(" ").omitEmptyStrings().split(Optional.ofNullable(args).orElse("")).iterator();
        this.sw = new StringWriter();
        this.pw = new PrintWriter(sw);
    }

    @Override
    public Object execute(String command) {
        throw new RuntimeException("Method not implemented");
    }

    @Override
    public String nextArgument() {
        // Returns null once the arguments run out instead of throwing, so commands can treat
        // missing arguments as optional.
        return arguments.hasNext() ? arguments.next() : null;
    }

    @Override
    public void print(Object value) {
        pw.print(value);
    }
    
    @Override
    public void printStackTrace(Throwable throwable) {
        throwable.printStackTrace(pw);
    }
    
    @Override
    public void println() {
        pw.println();
    }
    
    @Override
    public void println(Object value) {
        pw.println(value);
    }

    public String getResult() {
        // Returns all text printed so far; Command calls this once after the method finishes.
        return sw.toString();
    }
}
