/*
 * Stand-in for the outside hosts whose https:// address the code fixes (no setting names them):
 * maps.googleapis.com (Directions, Geocoding, Static Maps) and api.dataforsyningen.dk (DAWA).
 * NOT the real services: one HTTPS server on 127.0.0.1 that hands each path to the routing,
 * geocoding and tile stand-ins. The program under try then needs -Djdk.net.hosts.file (mapping the
 * names to 127.0.0.1) and a trust store holding this server's certificate; stubs/fixed-hosts.sh
 * makes both and starts this.
 *
 * Start: java -cp <classpath> -Dstub.keystore=target/stand-ins/stand-ins.p12 stubs.FixedHosts [port, default 443]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Properties;

import stubs.geocoding.GeocodingStub;
import stubs.routing.RoutingStub;
import stubs.tiles.TileStub;

public final class FixedHosts {

    private FixedHosts() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Properties p = StubHttp.settings(null);
        HttpServer server = StubHttp.create(args.length > 0 ? Integer.parseInt(args[0]) : 443, p);
        RoutingStub routing = new RoutingStub(p);
        GeocodingStub geocoding = new GeocodingStub(p);
        TileStub tiles = new TileStub(p);
        server.createContext("/maps/api/directions/", routing::handle);
        server.createContext("/maps/api/geocode/", geocoding::handle);
        server.createContext("/datavask/", geocoding::handle);
        server.createContext("/adresser/", geocoding::handle);
        server.createContext("/maps/api/staticmap", tiles::handle);
        server.start();
        System.out.println("Fixed-host stand-in (maps.googleapis.com, api.dataforsyningen.dk) on https://127.0.0.1:" + server.getAddress().getPort());
    }
}
