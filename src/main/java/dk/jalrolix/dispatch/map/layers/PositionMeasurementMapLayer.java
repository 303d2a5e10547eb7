/*
 * Shows one sensor's position measurements for one day on the map. setTimeInterval records the
 * interval and focus time, then starts a background thread that waits until the interval stops
 * changing and calls loadMeasurements. loadMeasurements keeps a cached window per sensor and day
 * and asks MeasurementService only for the parts not yet fetched. forceFetchMeasurements builds a
 * new TreeMap copy and swaps the volatile field. paintComponent reads that field once, so it
 * iterates a map that no load mutates. Painting draws a coloured route, an optional accuracy ring
 * per point, a red dot at the in-focus point nearest the focus time, and a text header.
 */
package dk.jalrolix.dispatch.map.layers;

import dk.jalrolix.dispatch.gui.proximity.DayDisplayInterface;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.map.Mapper;
import dk.jalrolix.dispatch.map.MapperLayer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.measurement.AccuracyMeasurement;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.MeasurementService;
import dk.jalrolix.sensing.measurement.PositionMeasurement;
import dk.jalrolix.track.position.WGS84Position;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Map layer that shows WGS84Positions on the map. Positions that are less
 * than two minutes apart are connected with lines. Accuracy indicators are
 * shown when the ALT key is pressed down, and the position closest to the
 * focus time is marked with a red dot.
 */
public class PositionMeasurementMapLayer implements MapperLayer, DayDisplayInterface{
	private Mapper mapper;
	private MeasurementService measurementService;
	/**
	 * Replaced as a whole instead of being mutated, and volatile, so the paint thread sees either
	 * the old map or the complete new one.
	 */
	private volatile TreeMap<Long, PositionMeasurement> measurements;
	private long focustime;
	private String currentSensorId;
	private WhenDate dataInterval;
	private When focusInterval;
	/**
	 * Forwards each WhenDate event to setTimeInterval.
	 */
	EventHandler<ValueEventArgs<WhenDate>> timespanHandler = new EventHandler<ValueEventArgs<WhenDate>>() {
		@Override
		public void handle(Object source, ValueEventArgs<WhenDate> e) {
			setTimeInterval(e.getValue());
		}
	};
	private Date currentFrom;
	private Date currentTo;
	/**
	 * Wall-clock millis of the last fetch that extended the window forward; used to throttle
	 * repeated fetches.
	 */
	private long lastFetch;

	public PositionMeasurementMapLayer(final Mapper mapper, MeasurementService measurementService, PropertyService propertyService) {
		this.mapper = mapper;
		this.measurementService = measurementService;
	}
	
	private synchronized void loadMeasurements(String sensorId, WhenDate dataInterval) {
		if (sensorId == null || dataInterval == null) {
			return;
		}
		// The cache is dropped when the sensor changes, when nothing is loaded yet, or when the
		// requested day differs from the day of either cached bound.
		if (currentSensorId == null || !sensorId.equals(currentSensorId) || currentFrom == null || 
				!dataInterval.getLocalDate().equals(TimeUtility.asLocalDate(currentFrom)) ||
				!dataInterval.getLocalDate().equals(TimeUtility.asLocalDate(currentTo))) {
			currentSensorId = sensorId;
			currentFrom = null;
			currentTo = null;
			measurements = new TreeMap<Long, PositionMeasurement>();
		}
		try {
			// we make sure not to download the same data twice. (or between the same two times)
			Date from = dataInterval.onThisDay(dataInterval.getFrom());
			Date to = dataInterval.onThisDay(dataInterval.getTo());
			if (currentFrom != null && currentTo != null) {
				// Only the uncovered edges are fetched. For example, with 08:00–12:00 cached and
				// 07:00–13:00 requested, 07:00–08:00 is fetched here and 12:00–13:00 below.
				if (from.before(currentFrom)) {
					forceFetchMeasurements(sensorId, from, currentFrom);
					currentFrom = from;
				}
				if (currentTo.before(to)) {
					// The later edge is fetched only if the cached end was before the time of the
					// last such fetch, or more than 30000 ms have passed since it. Otherwise
					// currentTo stays put, so a later call tries again.
					if (currentTo.before(new Date(lastFetch)) || System.currentTimeMillis() > (lastFetch + 30000)) {
						lastFetch = System.currentTimeMillis();
						forceFetchMeasurements(sensorId, currentTo, to);
						currentTo = to;
					}
				}
			} else {
				// First load for this sensor and day: the whole interval is fetched in one call.
				forceFetchMeasurements(sensorId, from, to);
				currentFrom = from;
				currentTo = to;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects measurements to be non-null, which loadMeasurements ensures through its reset.
	 * Non-position measurements are dropped, and entries with the same time of measurement
	 * overwrite each other, so overlapping edge fetches add no duplicate points.
	 */
	private void forceFetchMeasurements(String sensorId, Date from, Date to) {
		Collection<Measurement> list =  measurementService.getMeasurements(sensorId, from, to);
		// store measurements in a tree map, sorted on TOM
		TreeMap<Long, PositionMeasurement> updated = new TreeMap<Long, PositionMeasurement>(measurements);
		for (Measurement m : list) {
			if (m instanceof PositionMeasurement) {
				updated.put(m.getTimeOfMeasurement(), (PositionMeasurement)m);
			}
		}
		measurements = updated;
	}
	
	public void addSensor(String sensorId) {
	}
	
	public void removeSensor(String sensorId) {

	}
	
	public synchronized void setSensorId(String id) {
		// Clearing the sensor also clears the data, so paintComponent draws nothing until a sensor
		// is set again.
		if (id == null) {
			currentSensorId = null;
			measurements = null;
			return;
		}
		// Loads on the caller's thread; this does nothing while no interval has been set.
		loadMeasurements(id, dataInterval);
		mapper.repaint();
	}
	
	/**
	 * Non-null while a waiting thread is running, so a burst of interval changes starts only one
	 * thread.
	 */
	Thread loader;
	@Override
	public void setTimeInterval(WhenDate dataInterval) { 
		this.dataInterval = dataInterval;
		// The focus time moves to the end of the new interval on its day.
		setFocusTime(dataInterval.onThisDay(dataInterval.getTo()));
		if (loader == null) {
			// wait until the interval has stopped changing before loading
			Thread t = new Thread (() -> {
				WhenDate when = null;
				// Loops until dataInterval is unchanged across one 500 ms sleep. For example, with
				// changes at 0 ms and 300 ms, the thread sees the new value after its first sleep,
				// sleeps again and loads at about 1000 ms.
				while (!Objects.equals(when, this.dataInterval)) {
					when = this.dataInterval;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
				// Cleared before loading, so an interval change during the load starts a new
				// thread.
				loader = null;
				loadMeasurements(currentSensorId, when);
			});
			loader = t;
			t.start();
		}
		// Repaints at once with the data already loaded; the new data appears after the waiting
		// thread loads it.
		mapper.repaint();
	}
	

	@Override
	public void setFocusTime(Date now) {
		focustime = now.getTime();
	}

	@Override
	public void setFocusInterval(When when) {
		focusInterval = when;
	}
	
	private boolean inFocus(Date tagTime) {
		// Compares only the minute of the day of the tag time, so the date part is ignored.
		return focusInterval != null && focusInterval.contains(WhenDate.minutesOnThisDay(tagTime));
	}
	
	/**
	 * The main paint method, that draws the route of the positions and
	 * marks the position closest to the focus time.
	 */
	@Override
	public void paintComponent(Graphics graphics) {
		// Reads the volatile field once, so a swap during painting cannot mix two maps.
		TreeMap<Long, PositionMeasurement> measurements = this.measurements;
		if (measurements == null || dataInterval == null) return;
		Graphics2D g2d = (Graphics2D) graphics;
		Font f = g2d.getFont();
		Color c = g2d.getColor();
		
		double R = 100.0;
		// Each point outside the focus interval steps the colour toward (255,100,220), dividing by
		// the size of the whole map and not of the painted range. For example, 155 measurements
		// give r_add=1.0.
		double r_add = (255.0-R)/measurements.size();
		
		double G = 90.0;
		double g_add = (100.0-G)/measurements.size();
		
		double B = 30.0;
		double b_add = (220.0-B)/measurements.size();
		
		Integer closestX = null;
		Integer closestY = null;
		long closestTime = Long.MAX_VALUE;
		Date from = dataInterval.onThisDay(dataInterval.getFrom());
		Date to = dataInterval.onThisDay(dataInterval.getTo());
		Integer x0 = null;
		Integer y0 = null;
		long time0 = 0;
		// Order objects according to time
		for (PositionMeasurement pm : measurements.tailMap(from.getTime()).headMap(to.getTime()).values()) {
			Date tagTime = new Date(pm.getTimeOfMeasurement());
			WGS84Position p = pm.getPosition();
			int x = mapper.lonToDisplayX(p.getLongitude());
			int y = mapper.latToDisplayY(p.getLatitude());
			// Saved for each point so the faded composite set below is undone once the point is
			// drawn.
			Composite neutral = g2d.getComposite();
			long time1 = tagTime.getTime();
			if (inFocus(tagTime)) {
				g2d.setColor(Color.BLUE);
				long timediff = Math.abs(time1-focustime);
				
				// Only in-focus points compete for the marker; on equal distance the earlier point
				// wins.
				if (timediff < closestTime) {
					closestTime = timediff;
					closestX = x;
					closestY = y;
				}
			} else {
				g2d.setColor(new Color((int)R,(int)G, (int)B));
				R += r_add;
				B += b_add;
				G += g_add;
				
				// fade positions outside the focus interval
				if (focusInterval != null) {
					// Points outside the focus interval are drawn at 10% opacity, but only when a
					// focus interval exists; otherwise they are fully opaque.
					int type = AlphaComposite.SRC_OVER;
					AlphaComposite composite = 
					  AlphaComposite.getInstance(type, 0.1f);
					g2d.setComposite(composite);
				}
			}
			
			// Measurements without an accuracy use 2 m. A negative accuracy draws nothing, and the
			// point does not become the previous point for the route.
			double accuracy = 2;
			if (pm instanceof AccuracyMeasurement) {
				accuracy = ((AccuracyMeasurement)pm).getAccuracy();
			}
			
			if (accuracy >= 0) { 

				// Draw a route from corner to corner
				// If the last tag is reasonably close to this 
				if ((x0 != null) && (y0 != null) && Math.abs(time1-time0) < 120000) {
					g2d.drawLine(x0, y0, x, y);
				}
				
				// Show or don't show accuracy indicator (if alt is pressed)
				if (KeyboardUtil.isAltPressed()) {
					// Converts the accuracy in metres to a radius in screen pixels.
					int radius = (int)mapper.metersToDisplay(accuracy);
					g2d.fillOval(x - radius, y - 1, 2, 2);
					g2d.drawOval(x - radius, y - radius, 2 * radius, 2 * radius);
				}
				g2d.setComposite(neutral);
				
				x0 = x;
				y0 = y;
				time0 = time1;
			}
		}
		
		// draw marker to indicate the location closest to the time in focus
		if (closestX != null) {
			g2d.setColor(Color.RED);
			g2d.fillOval(closestX-4, closestY-4, 8, 8);
		}
		
		g2d.setColor(Color.BLACK);
		g2d.drawString("Datainterval: "+ dataInterval.getLocalDate() + " " + dataInterval.toHourInterval(), 10, 30);
		g2d.drawString("Fokustidspunkt: " + DateFormatter.formatDateHour(new Date(focustime)), 10, 50);
		if (focusInterval != null) {
			g2d.drawString("Fokusinterval: " + focusInterval.toHourInterval(), 10, 70);
		}
		g2d.setFont(f);
		g2d.setColor(c);
	}
}
