/*
 * Starts the service process by selecting the PlanAService release variant, then building a server
 * with a SympaServiceLoader module and starting it.
 */
package dk.jalrolix.plana;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.core.loader.Server;
import dk.jalrolix.dispatch.sympa.impl.SympaServiceLoader;

public class ServiceServer {


    public static void main(String[] args)
    {
        Release.setVariant(Release.Variant.PlanAService);
        Server server = Server.create()
                .withModule(new SympaServiceLoader())
                .build();
        server.start();
    }



}
