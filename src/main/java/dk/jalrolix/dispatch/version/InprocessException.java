/*
 * A version exception that only passes a message, and optionally the resource involved, to
 * VersionException's constructors.
 */
package dk.jalrolix.dispatch.version;

public class InprocessException extends VersionException {

    private static final long serialVersionUID = 268950602300902028L;

    public InprocessException(String message) {
        super(message);
    }

    public InprocessException(String message, AbstractResource r) {
        super(message, r);
    }
}
