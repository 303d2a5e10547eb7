package dk.jalrolix.plana;

import dk.jalrolix.dispatch.core.loader.Server;

public class CoreServer {
    /**
     * Builds the server with no extra options and starts it.
     */
    public static void main(String[] args) {
        Server.create()
                . build().start();
    }
}
