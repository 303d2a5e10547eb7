/*
 * Checks that JMapper fetches map tiles from the URL in its settings and draws them. TileStub
 * serves every tile in the colour given by its color property. The mapper is sized on the Swing
 * event thread and painted into an image again and again until the centre pixel has that colour.
 */
package dk.jalrolix.dispatch.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.jalrolix.dispatch.TestServer;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.tiles.TileStub;

/**
 * The map tab's mapper fetches its tiles from the tile server set as osmTileUrl (here the tile
 * stand-in, drawing every tile in one colour) and draws them.
 */
class JMapperTileTest {

	@TempDir
	Path maps;

	@Test
	void tilesFromTheTileServerAreDrawn() throws Exception {
		Properties colour = new Properties();
		colour.setProperty("color", "336699");
		// The port is picked first because it is needed both to start the tile server and to build
		// osmTileUrl.
		int port = TestServer.freePort();
		HttpServer tiles = new TileStub(colour).start(port);
		try {
			JMapper.Settings settings = new JMapper.Settings();
			settings.osmTileUrl = "http://127.0.0.1:" + port + "/tile/";
			// Each run gets a fresh temporary maps directory.
			settings.mapsDirectory = maps.toString();
			JMapper mapper = new JMapper(settings);
			// Sizing happens on the event dispatch thread, which is where Swing components are
			// handled.
			SwingUtilities.invokeAndWait(() -> mapper.setSize(400, 300));

			BufferedImage drawn = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			// Tiles arrive asynchronously, so painting is repeated up to 100 times, 100 ms apart.
			// The check reads the centre pixel (200, 150) of the 400×300 image, and the 0xffffff
			// mask drops the alpha byte before the comparison.
			for (int i = 0; i < 100 && (drawn.getRGB(200, 150) & 0xffffff) != 0x336699; i++) {
				Thread.sleep(100);
				// Each pass takes a new Graphics on the same image and disposes it after painting.
				Graphics g = drawn.getGraphics();
				SwingUtilities.invokeAndWait(() -> mapper.paint(g));
				g.dispose();
			}
			assertEquals(0x336699, drawn.getRGB(200, 150) & 0xffffff);
		} finally {
			tiles.stop(0);
		}
	}
}
