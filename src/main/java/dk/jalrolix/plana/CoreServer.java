package dk.jalrolix.plana;

import dk.jalrolix.dispatch.core.loader.Server;
import dk.jalrolix.dispatch.notification.impl.NotificationServiceLoader;

public class CoreServer {
    /**
     * Builds the server with the notification module (the device registrations the private client
     * shows) and starts it.
     */
    public static void main(String[] args) {
        Server.create()
                .withModule(new NotificationServiceLoader())
                . build().start();
    }
}
