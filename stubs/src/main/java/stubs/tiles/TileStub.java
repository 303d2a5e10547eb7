/*
 * Stand-in for a map tile server (OpenStreetMap-style z/x/y.png tiles, and Google's static map
 * with size=WxH). NOT a real tile server: every tile is a blank PNG of the requested size
 * (default 256x256; settings "color" as hex, default f2efe9). Listens on 127.0.0.1 only.
 *
 * Start: java -cp <classpath> stubs.tiles.TileStub [stubs/tiles.properties]
 * Answers: GET /tile/{z}/{x}/{y}.png (any path ending in .png, or /maps/api/staticmap), size from ?size=WxH.
 */
package stubs.tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

import stubs.StubHttp;

/**
 * Serves a single-colour PNG for every tile or static-map request and ignores z/x/y and all other
 * map parameters. Clients therefore get correctly sized but empty images, sized from ?size=WxH and
 * capped at 2048 per side.
 */
public class TileStub {

    private final Properties settings;

    public TileStub(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Properties p = StubHttp.settings(args.length > 0 ? args[0] : null);
        HttpServer server = new TileStub(p).start(Integer.parseInt(p.getProperty("port", "5003")));
        System.out.println("Tile stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/tile/");
    }

    public HttpServer start(int port) throws IOException {
        return StubHttp.serve(port, settings, this::handle);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String size = StubHttp.first(StubHttp.query(ex), "size");
        if (!path.endsWith(".png") && !path.endsWith("/staticmap")) {
            StubHttp.send(ex, 404, "text/plain", "not a tile".getBytes());
            return;
        }
        int w = 256, h = 256;
        if (size != null && size.matches("\\d+x\\d+")) {
            w = Math.min(2048, Integer.parseInt(size.split("x")[0]));
            h = Math.min(2048, Integer.parseInt(size.split("x")[1]));
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(settings.getProperty("color", "f2efe9"), 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
        StubHttp.send(ex, 200, "image/png", out.toByteArray());
    }
}
