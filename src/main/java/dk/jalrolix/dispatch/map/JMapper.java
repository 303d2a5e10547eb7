package dk.jalrolix.dispatch.map;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.location.google.GoogleGeoEncodingClient;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.webservice.UrlTools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * GUI component that displays a map. Can be displayed on a Java Swing GUI.
 * 
 * Use the &quot;update&quot; method to set the center and zoom scale. Use the
 * &quot;show&quot; method to display a specific area.
 * 
 * The mapper will load and cache local images when possible. Otherwise it will
 * try to download tiles from the configured map source.
 */
@SuppressWarnings("serial")
public class JMapper extends JComponent implements Mapper {

	private final static int tileWidth = 256;
	private final static int tileHeight = 256;

	// The size of the internal image buffer. Need to be bigger than the display
	// size for scrolling effects.
	private final static int bufferWidth = 6 * tileWidth;
	private final static int bufferHeight = 6 * tileHeight;

	private static final int maxZoomLevel = 17;
	private static final int minZoomLevel = 5;

	public static class Settings {
	
	public Settings(){}
	
		public static enum MapSource {
			NONE, GOOGLE, GOOGLESAT, OSMTILE, OSM2
		};

	/**
	 * Set mapper to greyscale.
	 */
	public boolean useGreyscale = false;

		public MapSource mapSource = MapSource.OSMTILE;

		public String mapsDirectory =  new File(System.getProperty("java.io.tmpdir"), "maps").getAbsolutePath();

		public String mapKey;

	/**
	 * The full URL for OsmTile server. {@code osmTileUrl + /zoom/xi/yi.png}
	 * should download an image tile at the given zoom level and coordinates.
	 */
	public String osmTileUrl = "https://tile-server.example/tile/";

		public String userMapsFileName = "usermaps.txt";
		
		/**
		 * The initial map center latitude when opened.
		 */
		public double centerLat = 56.1018;

		/**
		 * The initial map center longitude when opened.
		 */
		public double centerLon = 10.1129;

		/**
		 * The initial zoom latitude span when opened.
		 */
		public double minLatZoom = 0.0016684054135275871;
		
		/**
		 * The initial zoom longitude span when opened.
		 */
		public double minLonZoom = 0.0030212402343750035;

	/**
	 * Set to false to prevent the Mapper from downloading informations
	 * of their own accord.
	 */
	public boolean downloadMaps = true;

	/**
	 * Set this to true if you want the mapper to allow users to 
	 * scroll the view.
	 */
	public boolean userScroll = true;

		public String cacheServer = "http://cache-server.example/maps/";

		public Settings (PropertyService properties) {
			// The callback overwrites mapKey with each key it receives. mapKey stays null until
			// then.
			new GoogleGeoEncodingClient(properties).addAPIKeyMonitor(key -> mapKey = key);
			FeatureConfigurationMonitor m = properties.getFeatureMonitor("routeMap");
			
			osmTileUrl = m.getString("tileServer", osmTileUrl);
			// The map source comes from the "routeMap" feature's "source" parameter, and the field
			// default is kept when it is absent.
			mapSource = m
					.getEnumParameterMonitor("source", MapSource.class, mapSource).getValue();
		}
	}
	
	/**
	 * This class represents a map tile (used for double buffering during
	 * scroll operations) and meta information about a full map.
	 */
	private class TileEntry {
		/**
		 * Normalises the corners so that lat1 is the northern edge, lat2 the southern, lon1 the
		 * western and lon2 the eastern, whatever order the user maps file gives. zoomLevel 0 marks
		 * this as a user map rather than a grid tile.
		 */
		public TileEntry(String filename, double lat1, double lon1, double lat2, double lon2) {
			this.filename = filename;
			this.lat1 = Math.max(lat1, lat2);
			this.lon1 = Math.min(lon1, lon2);
			this.lat2 = Math.min(lat1, lat2);
			this.lon2 = Math.max(lon1, lon2);
		xi = 0;
		yi = 0;
			zoomLevel = 0;
		allNeighboursDownloaded = false;
		}

	/**
	 * Construct a new tile entry from a tile image with coordinates and a zoom
	 * level.
	 */
	public TileEntry(String filename, int xi, int yi, int zoomLevel) {
		this.filename = filename;
		this.xi = xi;
		this.yi = yi;
		this.zoomLevel = zoomLevel;
			this.lat1 = yiToLat(yi, 0, zoomLevel);
			this.lon1 = xiToLon(xi, 0, zoomLevel);
			this.lat2 = yiToLat(yi, tileHeight, zoomLevel);
			this.lon2 = xiToLon(xi, tileWidth, zoomLevel);
		this.allNeighboursDownloaded = false;
		}

		public boolean contains(double lat, double lon) {
			// Edges are inclusive. A point on a shared border is contained in both neighbouring
			// tiles.
			return lat >= lat2 && lat <= lat1 && lon >= lon1 && lon <= lon2;
	}

		public boolean intersects(double lat1, double lon1, double lat2,
				double lon2) {
			// The arguments must follow the same orientation as the fields: lat1 north and lon1
			// west.
			return Math.max(this.lon1, lon1) <= Math.min(this.lon2, lon2)
					&& Math.max(this.lat2, lat2) <= Math.min(this.lat1, lat1);
		}

		public boolean isDownloaded() {
		// Only grid tiles have zoomLevel > 0. loadTiles rejects non-positive levels from
		// filenames, so zoomLevel 0 always means a user map.
		return (zoomLevel > 0);
	}
	
		Image image = null;
		String filename;
		double lat1;
		double lon1;
		double lat2;
		double lon2;
		int xi;
	    int yi;
		int zoomLevel;
	    boolean allNeighboursDownloaded;
	}
	
	/**
	 * This class represent a request for downloading a specific map and 
	 * storing it in the cache.
	 */
	private class MapDownloadRequest {
		public MapDownloadRequest(int xi, int yi, int zoomLevel) {
			this.xi = xi;
			this.yi = yi;
			this.zoomLevel = zoomLevel;
	}
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MapDownloadRequest))
				return false;
			MapDownloadRequest r = (MapDownloadRequest) o;
			// Equality on (xi, yi, zoomLevel) is what lets the deque's remove() find an earlier
			// copy of the same request.
			return r.xi == xi && r.yi == yi && r.zoomLevel == zoomLevel;
		}
		int xi;
		int yi;
		int zoomLevel;
	}

	private LinkedBlockingDeque<MapDownloadRequest> mapDownloadRequests = null;
	private JMapper.Settings settings;

	private List<TileEntry> tiles = null;

	private int displayWidth = 0;
	private int displayHeight = 0;
	private BufferedImage displayBuffer = null;

	private Graphics displayBufferGraphics = null;
	private double lat1 = 0.0;
	private double lon1 = 0.0;
	private double lat2 = 0.0;
	private double lon2 = 0.0;
	private double latZoom = 0.0;
	private double lonZoom = 0.0;
	private double bufferLat1 = 0.0;
	private double bufferLon1 = 0.0;
	private double bufferLat2 = 0.0;
	private double bufferLon2 = 0.0;
	private boolean needsRedraw = true;
	private int lastMouseX;
	private int lastMouseY;
	private int currentZoomLevel;
	private Map<String, Integer> failedDownloadAttemptsByMapUrl;

	// Pixel offset and radius of the world in pixel-coordinates at zoomlevel 21.
	private static final double offset = 2.68435456E08;
	/**
	 * World width at zoom 21 is 256 * 2^21 = 2^29 = 536870912 pixels. The offset is half of that,
	 * and the radius is that width / (2 * PI), about 85445659.4, so one radian of longitude spans
	 * radius pixels.
	 */
	private static final double radius = 8.544565944705395E07;
	
	
	public JMapper(JMapper.Settings settings) {
		this.settings = settings;
	
		// Create the map directory, if it does not exist.
		File mapsDirectory = new File(this.settings.mapsDirectory);
		if (!mapsDirectory.exists()) {
			if (!mapsDirectory.mkdir())
				System.err.println("Could not create directory " + mapsDirectory
						+ ".");
		}

		this.tiles = new LinkedList<TileEntry>();
		// Tiles are loaded before the download thread starts, so its duplicate check sees the
		// cached files.
		this.loadTiles();

		// Create the map downloader thread.
		this.mapDownloadRequests = new LinkedBlockingDeque<MapDownloadRequest>();
		Thread mapDownloadThread = new Thread("Map Download") {
			@Override
			public void run() {
				runMapDownloadThread();
			}
		};
		// As a daemon, this thread does not keep the JVM alive.
		mapDownloadThread.setDaemon(true);
		mapDownloadThread.start();

		this.displayBuffer = new BufferedImage(bufferWidth, bufferHeight,
				BufferedImage.TYPE_INT_ARGB);
		this.displayBufferGraphics = this.displayBuffer.getGraphics();

		this.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent componentEvent) {
				// Handle the user resizing the JComponent.
				displayWidth = getWidth();
				displayHeight = getHeight();
				needsRedraw = true;
				// The view is rebuilt around the stored centre and span once the real size is
				// known. update ignores calls until the buffer exists.
				update(settings.centerLat, settings.centerLon, settings.minLatZoom,
						settings.minLonZoom);
			}

			@Override public void componentMoved(ComponentEvent componentEvent) {}

			@Override public void componentShown(ComponentEvent componentEvent) {}

			@Override public void componentHidden(ComponentEvent componentEvent) {}
		});

		this.addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				lastMouseX = mouseEvent.getX();
				lastMouseY = mouseEvent.getY();
			}

			@Override public void mouseClicked(MouseEvent mouseEvent) {}

			@Override public void mouseReleased(MouseEvent mouseEvent) {}

			@Override public void mouseEntered(MouseEvent mouseEvent) {}

			@Override public void mouseExited(MouseEvent mouseEvent) {}
		});

		this.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent mouseEvent) {
				if (settings.userScroll)
					scroll(lastMouseX - mouseEvent.getX(), lastMouseY - mouseEvent.getY());
				
				lastMouseX = mouseEvent.getX();
				lastMouseY = mouseEvent.getY();
			}

			@Override public void mouseMoved(MouseEvent mouseEvent) {}
		});
		
		this.failedDownloadAttemptsByMapUrl = new HashMap<String, Integer>();
	}

	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);

		if (displayHeight > 0 && displayWidth > 0) {
			// Pixel offset of the view's top-left corner inside the buffer. Example: with an
			// 800-pixel-wide display, offsetX = (1536 - 800) / 2 = 368.
			int offsetY = (int) ((bufferLat1 - lat1) / latZoom + 0.5);
			int offsetX = (int) ((lon1 - bufferLon1) / lonZoom + 0.5);

			if (this.displayBuffer != null) {
				graphics.drawImage(this.displayBuffer, -offsetX, -offsetY, null);
			}
		}
	}
		
	/* --------
	Mapper Interface 
	-------- */
	
	@Override
	public int lonToDisplayX(double lon) {
		// Linear within the visible area. Adding 0.5 rounds only non-negative results, since the
		// cast truncates toward zero.
		return (int) ((lon - lon1) / (lon2 - lon1) * displayWidth + 0.5);
	}
	
	@Override
	public int latToDisplayY(double lat) {
		return (int) ((lat1 - lat) / (lat1 - lat2) * displayHeight + 0.5);
	}
	
	@Override
	public double metersToDisplay(double meters) {
		WGS84Position p1 = new WGS84Position(lat1, lon1, 0);
		WGS84Position p2 = new WGS84Position(lat2, lon2, 0);
		double dist = p1.distance2D(p2);
		// Display diagonal in pixels divided by the visible diagonal in meters gives pixels per
		// meter.
		double d = Math.sqrt((double) displayHeight * (double) displayHeight
				+ (double) displayWidth * (double) displayWidth)
				/ dist;
		return d * meters;
	}
	
	/**
	 * Zoom the map display a bit out.
	 */
	@Override
	public void zoomOut() {
		// Widens the current actual scale by 10%.
		this.update(settings.centerLat, settings.centerLon, latZoom * 1.1, lonZoom * 1.1);
		this.repaint();
	}
	
	/**
	 * Zoom the map display a bit in.
	 */
	@Override
	public void zoomIn() {
		// Halves the requested span, which raises the computed zoom level by one.
		this.update(settings.centerLat, settings.centerLon, settings.minLatZoom * 0.5, settings.minLonZoom * 0.5);
		this.repaint();
	}

	/**
	 * Get the current zoom level of the mapper.
	 * 
	 * @return The current zoom level.
	 */
	@Override
	public int getCurrentZoomLevel() {
		return this.currentZoomLevel;
	}

	/**
	 * Scroll the map display by a fixed amount of pixels.
	 * 
	 * @param deltax
	 *            The amount of pixels to scroll in the x direction.
	 * @param deltay
	 *            The amount of pixels to scroll in the y direction.
	 */
	@Override
	public void scroll(int deltax, int deltay) {
		// Positive deltay moves the centre south, because latitude decreases down the screen.
		this.update(settings.centerLat - latZoom * deltay, settings.centerLon
				+ lonZoom * deltax, settings.minLatZoom, settings.minLonZoom);
		this.repaint();

	}
	
	/**
	 * Show a specific area of the map
	 * 
	 * @param lat1
	 *            The top left latitude.
	 * @param lon1
	 *            The top left longitude.
	 * @param lat2
	 *            The bottom right latitude. (South of latitude 1).
	 * @param lon2
	 *            The bottom right longitude. (East of longitude 1).
	 */
	@Override
	public void show(double lat1, double lon1, double lat2, double lon2) {
		// The display size is only known after the first resize event.
		if (displayHeight == 0 || displayWidth == 0) {
			throw new RuntimeException("zero width/height display");
		}

		double centerLat = (lat1 + lat2) / 2.0;
		double centerLon = (lon1 + lon2) / 2.0;
		// Degrees per display pixel for each axis.
		double latZoom = Math.abs(lat2 - lat1) / displayHeight;
		double lonZoom = Math.abs(lon2 - lon1) / displayWidth;
		this.update(centerLat, centerLon, latZoom, lonZoom);
		this.repaint();
	}

	/**
	 * Update the maps to focus on new (lat, lon) coordinates.
	 * 
	 * @param centerLat
	 *            Map center latitude.
	 * @param centerLon
	 *            Map center longitude.
	 * @param minLatZoom
	 *            Minimum Latitude span zoom level.
	 * @param minLonZoom
	 *            Minimum Longitude span zoom level.
	 */
	@Override
	public synchronized void update(double centerLat, double centerLon,
			double minLatZoom, double minLonZoom) {
		if (displayBuffer == null) {
			System.err.println("Display size not set.");
			return;
		}
	
		settings.centerLat = centerLat;
		settings.centerLon = centerLon;
		settings.minLatZoom = minLatZoom;
		settings.minLonZoom = minLonZoom;
		
		// Find zoom level for the center tile.
		TileEntry centerTile = null;

		double oldLatZoom = latZoom;
		double oldLonZoom = lonZoom;
		
		boolean canDownload = settings.downloadMaps
				&& settings.mapSource != Settings.MapSource.NONE;
		
		double previousLatZoom = Double.MAX_VALUE;
		double previousLonZoom = Double.MAX_VALUE;
		
		boolean found11 = false;
		boolean found12 = false;
		boolean found21 = false;
		boolean found22 = false;

		List<TileEntry> displayTiles = this.queryTilesThatWouldIntersectDisplay();
		TileEntry previousTile = null;

		// Tiles arrive with user maps first and then from finest to coarsest latitude span. The
		// corner flags are only meaningful for a run of tiles that share one scale, so any scale
		// change resets them.
		for (TileEntry tile : displayTiles) {
			double tileLatZoom = (tile.lat1 - tile.lat2) / tileHeight;
			double tileLonZoom = (tile.lon2 - tile.lon1) / tileWidth;

			// Let us find a tile that can be used for scrolling. We don't want
			// the tile to change after a scroll already started. If we already
			// has a complete over-lapping map set, we need to restart our find
			// process.
			boolean tileCompatibleWithPrevious = true;
			if (previousTile == null)
				tileCompatibleWithPrevious = false;
			else if (!previousTile.isDownloaded() && tile.isDownloaded())
				tileCompatibleWithPrevious = false;
			else if (!tile.isDownloaded()) {
				double latQuotient = tileLatZoom / previousLatZoom;
				double lonQuotient = tileLonZoom / previousLonZoom;
				// A tolerance of 2% is allowed because non-grid tiles of the "same" scale never
				// match exactly.
				if (latQuotient < 0.98 || latQuotient > 1.02 || lonQuotient < 0.98
						|| lonQuotient > 1.02) {
					tileCompatibleWithPrevious = false;
				}
			} else if (previousTile.zoomLevel != tile.zoomLevel)
				tileCompatibleWithPrevious = false;
			if (!tileCompatibleWithPrevious) {
				found11 = false;
				found12 = false;
				found21 = false;
				found22 = false;
				previousTile = tile;
				previousLatZoom = tileLatZoom;
				previousLonZoom = tileLonZoom;
			}

			if (tile.contains(centerLat, centerLon)) {
				latZoom = tileLatZoom;
				lonZoom = tileLonZoom;
				centerTile = tile;
			}

			// We need four tiles for scroll buffering, that is, one for each
			// corner.
			double lat1 = centerLat + tileLatZoom * displayWidth / 1;
			double lon1 = centerLon - tileLonZoom * displayHeight / 1;
			double lat2 = centerLat - tileLatZoom * displayWidth / 1;
			double lon2 = centerLon + tileLonZoom * displayHeight / 1;

			if (tile.contains(lat1, lon1)) {
				found11 = true;
			}
			if (tile.contains(lat1, lon2)) {
				found12 = true;
			}
			if (tile.contains(lat2, lon1)) {
				found21 = true;
			}
			if (tile.contains(lat2, lon2)) {
				found22 = true;
			}

			// The search stops once a centre tile is known and either all four corners are covered
			// or a better tile can still be downloaded.
			if (centerTile != null) {
				if (found11 && found12 && found21 && found22) {
					break;
				} else if (!centerTile.isDownloaded() || canDownload) {
					break;
				}
			}
		} // Found tiles for buffering.

		// The zoom level comes from the requested span, not from the tile found.
		currentZoomLevel = zoomValueToLevel(minLatZoom, minLonZoom, centerLat, centerLon);
		
		// If we haven't found any tile, or the center tile is not valid, 
		// then start download it.
		if (centerTile == null || 
				(centerTile.isDownloaded() && centerTile.zoomLevel != currentZoomLevel && canDownload)) {
			// The tile at the wanted level is requested, and the scale is set from that tile's
			// geometry. The view then already has the right scale when the tile arrives and
			// triggers a redraw.
			centerTile = null;
			int xi = lonToXi(centerLon, currentZoomLevel);
			int yi = latToYi(centerLat, currentZoomLevel);
			requestTile(xi, yi, currentZoomLevel);
			latZoom = (yiToLat(yi, 0, currentZoomLevel) - yiToLat(yi, tileHeight,
					currentZoomLevel)) / tileHeight;
			lonZoom = (xiToLon(xi, tileWidth, currentZoomLevel) - xiToLon(xi, 0,
					currentZoomLevel)) / tileWidth;
		}

		// Request the neighbours of the center tile, if not yet downloaded.
		if (centerTile != null) {
			if (centerTile.isDownloaded() && !centerTile.allNeighboursDownloaded && canDownload) {
				// The flag is set optimistically and cleared again if any of the 48 surrounding
				// tiles (a 7x7 block minus the centre) is still missing, so a later update
				// retries.
				centerTile.allNeighboursDownloaded = true;
				for (int x = -3; x <= 3; x++)
					for (int y = -3; y <= 3; y++)
						if (x != 0 || y != 0) {
							// Do we already have?
							boolean found = false;
							for (TileEntry tile : this.tiles) {
								if (tile.xi == centerTile.xi + x
										&& tile.yi == centerTile.yi + y) {
									found = true;
									break;
								}
							}
							if (!found) {
								requestTile(centerTile.xi + x, centerTile.yi + y,
										centerTile.zoomLevel);
								centerTile.allNeighboursDownloaded = false;
							}
						}
			}
		}

		this.lat1 = centerLat + latZoom * displayHeight / 2;
		this.lon1 = centerLon - lonZoom * displayWidth / 2;
		this.lat2 = centerLat - latZoom * displayHeight / 2;
		this.lon2 = centerLon + lonZoom * displayWidth / 2;

		// No redraw is needed when the scale is unchanged and the visible area still lies strictly
		// inside the rendered buffer.
		if (!this.needsRedraw && latZoom == oldLatZoom && lonZoom == oldLonZoom
				&& lat2 > bufferLat2 && lon1 > bufferLon1 && lat1 < bufferLat1
				&& lon2 < bufferLon2) {
			return; // nothing to update
		}

		// The buffer is 1536x1536 pixels centred on the view centre, leaving room for scrolling
		// without re-rendering.
		this.bufferLat1 = centerLat + latZoom * bufferHeight / 2;
		this.bufferLon1 = centerLon - lonZoom * bufferWidth / 2;
		this.bufferLat2 = centerLat - latZoom * bufferHeight / 2;
		this.bufferLon2 = centerLon + lonZoom * bufferWidth / 2;
		needsRedraw = false;

		// Erase the background.
		this.displayBufferGraphics.setColor(Color.BLACK);
		this.displayBufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	
		// Render the map tile images.
		final TileEntry t = centerTile;
		this.tiles.stream().forEach(
			tile -> loadTile(tile, t, centerLat, centerLon)
		);
	}

	private void loadTile(TileEntry tile, TileEntry centerTile, double centerLat, double centerLon) {
		int offsetY = (int) ((bufferLat1 - lat1) / latZoom + 0.5);
		int offsetX = (int) ((lon1 - bufferLon1) / lonZoom + 0.5);

		// Do we intersect?
		if (tile.intersects(bufferLat1, bufferLon1, bufferLat2, bufferLon2)) {
			// If this (or a neighbour) is of a different zoom level we ignore
			// it!
			// (we don't stretch or shrink, you know?)
			int x = 0;
			int y = 0;
			boolean hasRightZoom;
			
			if (tile.isDownloaded() && centerTile != null && centerTile.isDownloaded()) {
				hasRightZoom = centerTile.zoomLevel == tile.zoomLevel;
				if (hasRightZoom) {
					// The zoom-21 pixel distance from the centre to the tile's north-west corner
					// is shifted down to the tile's zoom, so grid tiles land on exact pixel
					// positions.
					x = displayWidth / 2
							- ((LToX(centerLon) - LToX(tile.lon1)) >> (21 - tile.zoomLevel))
							+ offsetX;
					y = displayHeight / 2
							- ((LToY(centerLat) - LToY(tile.lat1)) >> (21 - tile.zoomLevel))
							+ offsetY;
					}
				} else {
				double tileLatZoom = (tile.lat1 - tile.lat2) / (double) tileHeight;
				double tileLonZoom = (tile.lon2 - tile.lon1) / (double) tileWidth;
				double latQuotient = tileLatZoom / latZoom;
				double lonQuotient = tileLonZoom / lonZoom;
				// Non-grid tiles are drawn only when their pixel scale is within 2% of the view's,
				// because images are never stretched.
				hasRightZoom = latQuotient > 0.98 && latQuotient < 1.02
						&& lonQuotient > 0.98 && lonQuotient < 1.02;
				if (hasRightZoom) {
					x = (int) (displayWidth / 2.0 - (centerLon - tile.lon1) / lonZoom + 0.5) + offsetX;
					y = (int) (displayHeight / 2.0 - (tile.lat1 - centerLat) / latZoom + 0.5) + offsetY;
				}
				}

			if (hasRightZoom) {
					// If not in memory, load from disk.
					if (tile.image == null)
					try {
							BufferedImage image = loadImage(settings.mapsDirectory + File.separator + tile.filename);

						// Apply a filter for color conversion
							if (settings.useGreyscale) {
								ColorConvertOp op = new ColorConvertOp(
										ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
								// Converts in place, so the cached image is stored already greyed.
								op.filter(image, image);
							}
							
							tile.image = image;
						} catch (IOException e) {
							System.err.println(e);
						// The tile is skipped for this render, and the load is retried on the next
						// update because image is still null.
						return;
					}

					displayBufferGraphics.drawImage(tile.image, x, y, null);

				} else {
					// Images are kept in memory only for tiles being drawn at the current scale.
					tile.image = null; // use too much memory otherwise
				}
			} else {
				tile.image = null; // use too much memory otherwise
			}
		}

	/**
	 * Returns the tiles that would (potentially) intersect with the display
	 * screen at the current scroll pane offset.
	 */
	private List<TileEntry> queryTilesThatWouldIntersectDisplay() {
		List<TileEntry> result = new LinkedList<TileEntry>();

		for (TileEntry tile : this.tiles) {
			double tileLatZoom = (tile.lat1 - tile.lat2) / (double) tileHeight;
			double tileLonZoom = (tile.lon2 - tile.lon1) / (double) tileWidth;

			// The tile has to be at least as wide and tall than the screen.
			// Otherwise the viewer has zoomed of it.
			if (tileLatZoom >= settings.minLatZoom && tileLonZoom >= settings.minLonZoom) {

				// Compute the geographical area shown on the display.
				double lat1 = settings.centerLat + tileLatZoom * displayWidth / 2;
				double lon1 = settings.centerLon - tileLonZoom * displayHeight / 2;
				double lat2 = settings.centerLat - tileLatZoom * displayWidth / 2;
				double lon2 = settings.centerLon + tileLonZoom * displayHeight / 2;

				if (tile.intersects(lat1, lon1, lat2, lon2)) {
					result.add(tile);
				}
			}
		}

		Collections.sort(result, new Comparator<TileEntry>() {
			public int compare(TileEntry o1, TileEntry o2) {
				// User maps (not downloaded) sort first, then tiles by ascending latitude span, so
				// the most detailed match comes first.
				if (!o1.isDownloaded() && o2.isDownloaded())
					return -1;
				else if (o1.isDownloaded() && !o2.isDownloaded())
					return 1;
				else if (o1.lat1 - o1.lat2 < o2.lat1 - o2.lat2) {
					return -1;
				} else if (o1.lat1 - o1.lat2 > o2.lat1 - o2.lat2) {
					return 1;
				} else {
					return 0;
					}
				}
			});

		return result;
	}

	public synchronized void loadTiles() {
		this.tiles.clear();

		// Load user maps.
		try {
			BufferedReader is;
			String line;

			String userMapsFilename = this.settings.mapsDirectory + File.separator
					+ this.settings.userMapsFileName;
			is = openFile(userMapsFilename);

			int row = 0;
			while (is.ready()) {
				// Line format: filename,lat1,lon1,lat2,lon2, with surrounding spaces trimmed.
				// Lines starting with # are comments.
				line = is.readLine().trim();
				row++;
				if (line.isEmpty() || line.startsWith("#"))
					continue; // Whitespace or comment.
				String tokens[] = line.split(",");
				if (tokens.length != 5) {
					System.err.println("Error in " + this.settings.userMapsFileName
							+ " line " + row + ": Expected five comma-separated elements.");
					continue;
				}
				double lat1, lon1, lat2, lon2;
				try {
					lat1 = Double.parseDouble(tokens[1].trim());
					lon1 = Double.parseDouble(tokens[2].trim());
					lat2 = Double.parseDouble(tokens[3].trim());
					lon2 = Double.parseDouble(tokens[4].trim());
				} catch (NumberFormatException e) {
					System.err.println("Error in " + this.settings.userMapsFileName
							+ " line " + row + ": Illegal number format.");
					continue;
				}
				this.tiles.add(new TileEntry(tokens[0], lat1, lon1, lat2, lon2));
			}

			is.close();
		} catch (IOException e) {
			if (!(e instanceof FileNotFoundException))
				System.err.println(e);
		}

		File mapsDirectory = new File(this.settings.mapsDirectory);

		String[] files = mapsDirectory.list();
		if (files == null) {
			System.err.println("No maps folder '" + this.settings.mapsDirectory + "'.");
			return;
		}

		for (String filename : files) {
			// Take map filename into components.
			String tokens[] = filename.split("_");
			if (tokens.length != 5)
				continue;

			if (!tokens[0].equals("map")
					|| !tokens[4].equals(this.settings.mapSource + ".png"))
				continue;

			// Parse the three number elements.
			int xi, yi, zoomLevel;
			try {
				xi = Integer.parseInt(tokens[1].trim());
				yi = Integer.parseInt(tokens[2].trim());
				zoomLevel = Integer.parseInt(tokens[3].trim());
				if (zoomLevel <= 0)
					throw new NumberFormatException("negative zoomLevel");
			} catch (NumberFormatException e) {
				System.err.println("Error in map filename '" + filename + "'.");
				continue;
			}

			this.tiles.add(new TileEntry(filename, xi, yi, zoomLevel));
		}
	}

	/**
	 * Request the downloader thread to download a particular map image onto the
	 * local disk and add it to the "tiles" list.
	 */
	private void requestTile(int xi, int yi, int zoomLevel) {
		try {
			MapDownloadRequest request = new MapDownloadRequest(xi, yi, zoomLevel);
			
			// Bring this request to the front, if there are several.
			this.mapDownloadRequests.remove(request);
			this.mapDownloadRequests.putFirst(request);
			
		} catch (InterruptedException e) {
			System.err.println(e);
		}
	}

	private void runMapDownloadThread() {
		while (true) {
			try {
				MapDownloadRequest request = this.mapDownloadRequests.takeFirst();
				if (!settings.downloadMaps || settings.mapSource == Settings.MapSource.NONE) {
					// Requests are not handled (user does not want to download
					// maps).
					// Clear all cached requests.
					this.mapDownloadRequests.clear();
					continue;
				}
				
				// Put it *back* into the map download queue.
				// We remove it again down below if download successfully.
				this.mapDownloadRequests.putFirst(request);
				
				// Load the actual tile. This will block for a long time during
				// download.
				if (this.loadAndAddTile(request) != null) {

					// Remove the request from the pending requests.
					this.mapDownloadRequests.remove(request);
					
					// Only redraw if the new tile has the same zoom level as
					// the current center tile.
					int currentzoomLevel = JMapper.zoomValueToLevel(
							settings.minLatZoom, settings.minLonZoom, settings.centerLat, settings.centerLon);
					// Tiles at another zoom level would not be drawn anyway (see loadTile), so a
					// redraw is skipped for them. update runs on this thread, and only the repaint
					// is handed to the Swing event thread.
					if (request.zoomLevel == currentzoomLevel ) {
						this.needsRedraw = true;
						this.update(settings.centerLat, settings.centerLon, settings.minLatZoom,
								settings.minLonZoom);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								repaint();
							}
						});
					}
					
				}
				else {
					// Wait one second before trying again.
					sleep(1000);
				}
			} catch (Exception e) {
				// Wait 100ms before handling the next request.
				this.sleep(100);
			}
		}
	}

	/**
	 * Load a specific map tile onto the disk. And add it to the list of tiles.
	 */
	private TileEntry loadAndAddTile(MapDownloadRequest request) {
		int xi = request.xi;
		int yi = request.yi;
		int zoomLevel = request.zoomLevel;

		// Check that this tile has not already been loaded (in another thread).
		synchronized (this) {
			for (TileEntry tile : this.tiles) {
				if (tile.xi == xi && tile.yi == yi && tile.zoomLevel == zoomLevel) {
					System.err.println("Requested map that already exists: " + xi + "_"
							+ yi + "_" + zoomLevel + ".");
					// Returning the existing tile counts as success, so the caller removes the
					// request.
					return tile;
				}
			}
		}

		// Static-map services are addressed by the tile's centre point rather than by tile
		// indices.
		double lat = yiToLat(yi, tileHeight / 2, zoomLevel);
		double lon = xiToLon(xi, tileWidth / 2, zoomLevel);
		String filename = "map_" + xi + "_" + yi + "_" + zoomLevel + "_"
				+ this.settings.mapSource + ".png";

		// Default: download from the cache server.
		String mapUrl = settings.cacheServer + filename;

		BufferedImage image = null;

		if (image == null) {

			// Load from the web otherwise.
			switch (this.settings.mapSource) {
				case NONE:
					System.err.println("Request tile when settings.mapSource == NONE.");
					return null;
					
				case GOOGLE:
					mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + lat
							+ "," + lon + "&zoom=" + zoomLevel + "&size=256x356&.png";
					// The key is appended only once the API-key monitor has delivered one.
					if (settings.mapKey != null)
						mapUrl += "&key=" + settings.mapKey;
					break;
					
				case GOOGLESAT:
					mapUrl = "https://maps.googleapis.com/maps/api/staticmap?maptype=satellite"
							+ "&center=" + lat + "," + lon
							+ "&zoom=" + zoomLevel + "&size=256x356&.png";
					if (settings.mapKey != null)
						mapUrl += "&key=" + settings.mapKey;
					break;
					
				case OSMTILE:
					// The tile server path is zoom/x/y.png, as described for osmTileUrl.
					mapUrl = this.settings.osmTileUrl + zoomLevel + "/" + xi + "/" + yi
							+ ".png";
					break;
					
				case OSM2:
					mapUrl = "http://staticmap.openstreetmap.de/staticmap.php?"
							+ "center=" + lat + "," + lon 
							+ "&zoom=" + zoomLevel + "&size=256x356";
					break;
					
				default:
					System.err.println("Unknown map source type '"
							+ this.settings.mapSource + "'.");
					return null;
			}
			
			// Failures are counted per URL for the lifetime of this mapper. After two failures the
			// request is dropped and that URL is never tried again.
			int errorCount = failedDownloadAttemptsByMapUrl.getOrDefault(mapUrl, 0);

			// No need to try more than twice. Failed once, try again, failure twice - then give up.
			if (errorCount >= 2) {
				mapDownloadRequests.remove(request);
				return null;
			}

			// Now fetch the image.
			try {
				image = downloadImage(mapUrl);
			} catch (IOException e) {
				this.failedDownloadAttemptsByMapUrl.put(mapUrl, 1 + errorCount);
				System.err.println("Error downloading URL " + mapUrl + ": "
						+ e.getMessage() + ".");
				e.printStackTrace();
				return null;
			}

			// Crop the extra height, keeping the vertical center.
			if (image.getHeight() > tileHeight)
				image = image.getSubimage(0, (image.getHeight() - tileHeight) / 2, tileWidth,
						tileHeight);

		}

		// Save the map onto the disk.
		try {
			saveImage(image, this.settings.mapsDirectory + File.separator + filename, "png");
		} catch (Exception e) {
			System.err.println(e);
			return null;
		}

		// Add to the list of known maps.
		TileEntry result = new TileEntry(filename, xi, yi, zoomLevel);
		synchronized (this) {
			this.tiles.add(result);
		}
		
		return result;
	}

	private static BufferedReader openFile(String filename) throws IOException {
		// First try to load from JAR.
		URL url = JMapper.class.getResource(filename.replace('\\', '/'));
		if (url != null)
			return new BufferedReader(new InputStreamReader(url.openStream()));

		// Then from the local filesystem.
		return new BufferedReader(new FileReader(filename));
	}

	private static BufferedImage loadImage(String filename) throws IOException {
		// First try to load from JAR.
		Image loadedImage;
		URL url = JMapper.class.getResource(filename.replace('\\', '/'));
		if (url != null)
			loadedImage = ImageIO.read(url);
		else {
			// Then from the local filesystem.
			File imageFile = new File(filename);
			loadedImage = ImageIO.read(imageFile);
		}

		if (loadedImage == null)
			throw new IOException("Failed to load image " + filename + ".");

		// Convert to a BufferedImage.
		BufferedImage image = new BufferedImage(loadedImage.getWidth(null),
				loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.drawImage(loadedImage, 0, 0, null);

		return image;
	}

	private static BufferedImage downloadImage(String url) throws IOException {
		// Download from the web.
		URL imageUrl = UrlTools.toURL(url);

		BufferedImage image = null;
		try {
			Image loadedImage = ImageIO.read(imageUrl);

			if (loadedImage == null)
				throw new IOException("Failed to download image " + url + ".");

			// Convert to a BufferedImage.
			image = new BufferedImage(loadedImage.getWidth(null),
					loadedImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.drawImage(loadedImage, 0, 0, null);
		} catch (IOException e) {
			// The original exception message is replaced by this one.
			throw new IOException("Failed to read " + imageUrl);
		}
		return image;
	}

	private static void saveImage(BufferedImage image, String filename, String format)
			throws IOException {
		ImageIO.write(image, format, new File(filename));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);	
		}
		catch (InterruptedException e) {}
	}

	private static int zoomValueToLevel(double minLatZoom, double minLonZoom,
			double latitude, double longitude) {
		// Multiplies degrees per display pixel by zoom-21 pixels per degree, which gives zoom-21
		// pixels per display pixel. Every halving of that ratio is one level closer to 21. A ratio
		// of 1 means level 21, and 2^4 = 16 means level 17.
		double yZoomLevel = 21 - log2(minLatZoom * (LToY(latitude) - LToY(latitude + 1)));
		double xZoomLevel = 21 - log2(minLonZoom * (LToX(longitude + 1) - LToX(longitude)));
		
		// Clamp the zoom level to the valid range.
		int zoomLevel = (int) Math.min(xZoomLevel, yZoomLevel);

		return Math.max(minZoomLevel, Math.min(maxZoomLevel, zoomLevel));
	}

	private static int lonToXi(double lon, int zoomLevel) {
		// Shifting by (21 - zoomLevel) scales zoom-21 pixels to the given zoom, and dividing by
		// the tile width gives the tile column. Example: longitude 0 at zoom 5 gives 2^28 >> 16 =
		// 4096, and 4096 / 256 = 16, the middle of 32 columns.
		return (LToX(lon) >> (21 - zoomLevel)) / tileWidth;
	}

	private static int latToYi(double lat, int zoomLevel) {
		return (LToY(lat) >> (21 - zoomLevel)) / tileHeight;
	}

	private static double xiToLon(int xi, int x, int zoomLevel) {
		// Inverse of lonToXi. The pixel x inside the tile (0..tileWidth) is added before scaling
		// back to zoom 21. For zoom 5..17 the product stays at or below 2^29, so it fits an int.
		return XToL((xi * tileWidth + x) * (1 << (21 - zoomLevel)));
	}

	private static double yiToLat(int yi, int y, int zoomLevel) {
		return YToL((yi * tileHeight + y) * (1 << (21 - zoomLevel)));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2.0);
	}

	/**
	 * Converts from geographic coordinats to pixel-coordinates at zoomlevel 21.
	 */
	private static int LToX(double x) {
		// Longitude is linear in x. -180 maps to 0, 0 maps to 2^28, and +180 maps to 2^29, the
		// full world width at zoom 21.
		return (int) (Math.round(offset + radius
				* x * Math.PI / 180.));
	}

	/**
	 * Converts from geographic coordinats to pixel-coordinates at zoomlevel 21.
	 */
	private static int LToY(double y) {
		// Mercator projection, with y growing southward: latitude 0 maps to offset, north is
		// smaller. At latitude ±90 the logarithm becomes infinite, so the poles cannot be
		// projected.
		return (int) (Math.round(offset - radius
				* Math.log((1 + Math.sin(y * Math.PI / 180.))
						/ (1 - Math.sin(y * Math.PI / 180.))) / 2.));
	}

	/**
	 * Converts from pixel-coordinates at zoomlevel 21 to geographic
	 * coordinates.
	 */
	private static double XToL(double x) {
		// Rounds to a whole zoom-21 pixel before converting back to degrees.
		return (Math.round(x) - offset) / radius
				* 180. / Math.PI;
	}

	/**
	 * Converts from pixel-coordinates at zoomlevel 21 to geographic
	 * coordinates.
	 */
	private static double YToL(double y) {
		// Inverse Mercator matching LToY.
		return (Math.PI / 2 - 2 * Math.atan(Math.exp((Math.round(y) - offset)
				/ radius))) * 180. / Math.PI;
	}
}
