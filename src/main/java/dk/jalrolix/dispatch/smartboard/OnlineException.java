/*
 * An unchecked exception for online-access failures, built empty, with a message, or wrapping a
 * ClientException as its cause.
 */
package dk.jalrolix.dispatch.smartboard;

import dk.au.perpos.core.webservice.client.ClientException;

public class OnlineException extends RuntimeException {
    public OnlineException() {
    }

    public OnlineException(String msg) {
        super(msg);
    }

    public OnlineException(ClientException e) {
        super(e);
    }
}
