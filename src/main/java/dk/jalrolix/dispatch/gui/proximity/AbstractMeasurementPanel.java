/*
 * Base for a transparent Swing panel that plots one sensor's measurements for one day as short
 * horizontal bars. Each visible tag gets one column, and time runs down the y axis. Setting the
 * sensor and the day interval both go through loadMeasurements, which caches the day's
 * measurements in a time-keyed map and fetches only the uncovered ends of a wider request; after
 * each load, refreshModel rebuilds the tag-to-column map. Nothing loads unless the interval is set
 * before the sensor, and painting, tooltips and the time/pixel conversions all read dataInterval
 * and translateY.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.measurement.Measurement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JPanel;

public abstract class AbstractMeasurementPanel<M extends Measurement>  extends JPanel implements DayDisplayInterface {

	protected ServiceManager serviceManager;
	
	protected long focustime;
	protected WhenDate dataInterval;
	protected When focusInterval;
	
	protected int translateY;
	
	/**
	 * Column position of each shown tag; refreshModel replaces the whole map.
	 */
	protected Map<String, Integer> tagIndex = new TreeMap<>();
	/**
	 * When null, every observed tag gets a column; otherwise only the listed ones do.
	 */
	protected Set<String> visibleTags;
	
	protected TreeSet<String> observedTags;
	/**
	 * Keyed by time of measurement in epoch milliseconds, so a later measurement at the same
	 * millisecond replaces the earlier one.
	 */
	protected TreeMap<Long, M> measurements = new TreeMap<Long, M>();
	
	protected String currentSensorId;
	/**
	 * Bounds of the span already fetched for currentSensorId; both are null until the first fetch
	 * after a reset.
	 */
	private Date currentFrom;
	private Date currentTo;
	protected Employee employee;
	
	public AbstractMeasurementPanel(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;

		setOpaque(false);
		// A non-null tooltip text registers the panel with Swing's tooltip manager, so
		// getToolTipText(MouseEvent) is asked at each pointer position.
		setToolTipText("");		
	}
	
	public void setTranslateY(int translateY) {
		this.translateY = translateY;
	}
			
	private void loadMeasurements(String sensorId, WhenDate dataInterval) {

		if (sensorId == null || dataInterval == null) {
			return;
		}

		// Switching sensor or day discards the cache and restarts the tag set from the defaults.
		if (currentSensorId == null
				|| !sensorId.equals(currentSensorId)
				|| currentFrom == null || !dataInterval.getLocalDate().equals(TimeUtility.asLocalDate(currentFrom))) {
			
			currentSensorId = sensorId;
			
			currentFrom = null;
			currentTo = null;
			observedTags = getDefaultTags();
			measurements = new TreeMap<>();
		}
			
		try {

			Date from = dataInterval.getStartTime();
			Date to = dataInterval.getEndTime();
			
			// Only the parts of the request outside the cached span are fetched. Example: with
			// 08:00–12:00 cached, a request for 06:00–14:00 fetches 06:00–08:00 and 12:00–14:00,
			// and the span becomes 06:00–14:00.
			if (currentFrom != null && currentTo != null) {

				if (from.before(currentFrom)) {
					forceFetchMeasurements(sensorId, from, currentFrom);
					currentFrom = from;
				}

				if (currentTo.before(to)) {
					forceFetchMeasurements(sensorId, currentTo, to);
					currentTo = to;
				}

			} else {
				forceFetchMeasurements(sensorId, from, to);
				currentFrom = from;
				currentTo = to;
			}
			
		} catch (Exception e) {
			// A failed fetch leaves the span bounds unchanged, so that range is asked for again
			// next time; the column model is still rebuilt.
			e.printStackTrace();
		}
		
		refreshModel();
		
	}

	protected TreeSet<String> getDefaultTags() {
		return new TreeSet<String>();
	}

	@Override
	public void paintComponent(Graphics g) {
		
		Graphics2D g2 = (Graphics2D) g;
		
		When when = dataInterval;
		// The interval's minute offsets become dates on its own day; the sub-map includes from and
		// excludes to.
		Date from = dataInterval.onThisDay(when.getFrom());
		Date to = dataInterval.onThisDay(when.getTo());
		
		for (M m : measurements.tailMap(from.getTime()).headMap(to.getTime()).values()) {
			paintMeasurement(g2, m);
		}
		
	}
	
	protected abstract void paintMeasurement(Graphics2D g2, M m);

	public void paintMeasurement(Graphics2D g2,  Measurement m, int index, Color color) {

		g2.setColor(color);
		
		int t1 = WhenDate.minutesOnThisDay(new Date(m.getTimeOfMeasurement()));
		// The bar sits inside its minute by the seconds past the minute. Example: 10:30:30 gives
		// minute 630 plus half a minute's pixels.
		int y1 = getYfromTime(t1) + (int) (getYfromDuration(1) * (m.getTimeOfMeasurement() % (60 * 1000) / (60.0f * 1000)));
		// Bar height is a twelfth of a minute's pixels, with a minimum of one.
		int h = Math.max(1, getYfromDuration(1) / 12);
		
		// Columns split the width evenly with integer division. Example: 305 px and 3 tags give
		// 101 px columns, with the third starting at x 202.
		double width = getWidth() / tagIndex.size();
		int x1 = (int) (width * index);
		
		g2.fillRect(x1, y1, (int) width - 1, h);
			
	}

	protected void refreshModel() {
		
		tagIndex = new TreeMap<String, Integer>();
		int i = 0;
		
		Iterator<String> it = observedTags.iterator();
		while (it.hasNext()) {
			
			String id = it.next(); 
			
			if (visibleTags != null && !visibleTags.contains(id)) {
				continue;
			}
			
			// Indexes follow the sorted tag order and skip hidden tags. Example: observed {A, B,
			// C} with visible {A, C} gives A→0 and C→1.
			tagIndex.put(id, i++);
		}
		
	}
		
	protected String getTagId(MouseEvent event) {
		Dimension d = getSize();
		int x = (int) event.getPoint().getX();
		for (Map.Entry<String, Integer> entry : tagIndex.entrySet()) {
			double width = d.getWidth() / tagIndex.size();
			int x1 = (int) (width * entry.getValue());
			// A point maps to the column whose pixel range contains it; points outside every
			// column give null.
			if (x1 <= x && x <= x1 + width - 1) {
				return entry.getKey();	
			}
		}
		return null;
	}

	
	@Override
	public String getToolTipText(MouseEvent event) {

		String tagId = getTagId(event);
		return (tagId != null)? getToolTopText(tagId) : null;
		
	}
	
	protected String getToolTopText(String key) {
		return key;
	}
	
	protected abstract boolean insertMeasurement(Measurement m);
	
	/**
	 * Returns the latest accepted time, or null if nothing was found; a failed fetch is passed on
	 * to the caller.
	 */
	private Date forceFetchMeasurements(String sensorId, Date from, Date to) {

		// Tracks the latest time of any measurement the subclass accepted; a failure is wrapped so
		// loadMeasurements can catch it.
		Date latest = null;

		try {

			Collection<Measurement> found = serviceManager.getMeasurementService().getMeasurements(sensorId, from, to);
			
			for (Measurement m : found) {
				if (insertMeasurement(m)) {
					if (latest == null || latest.before(new Date(m.getTimeOfMeasurement()))) {
						latest = new Date(m.getTimeOfMeasurement());
					}
				}
			}
				
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
				
		return latest;
	}

	@Override
	public void setTimeInterval(WhenDate dataInterval) {
		this.dataInterval = dataInterval;
		// The display keeps the given interval, but loading always covers the whole day from 00:00
		// to 23:59. This matches the day-keyed cache, so moving the interval within the same day
		// fetches nothing new.
		loadMeasurements(currentSensorId, new WhenDate(dataInterval.getLocalDate(), 0, 23 * 60 + 59));
	}
	
	@Override
	public void setFocusTime(Date now) {
		focustime = now.getTime();
		repaint();
		
	}
	
	@Override
	public void setFocusInterval(When when) {
		focusInterval = when;
		repaint();
	}
	
	public void setSensorId(Employee e, String id) {
		employee = e;
		// Nothing is loaded while no interval is set; a later setTimeInterval does not load this
		// sensor either.
		loadMeasurements(id, dataInterval);
		repaint();
	}
	
	protected int getTime(int yOnScreen) {
		// Converts a screen y to minutes by first making it relative to this panel.
		return getTimeLocal(yOnScreen - (int) getLocationOnScreen().getY());
	}
	
	private int getTranslatedHeight() {
		return getHeight() - translateY;
	}
	
	protected int getTimeLocal(int y) {
		int h = getTranslatedHeight();
		double delta = h / ((double) dataInterval.getTo() - dataInterval.getFrom());
		// Inverse of getYfromTime. Example: a translated height of 720 over the interval 0–1440
		// gives 0.5 px per minute, so y 320 with translateY 20 maps to minute 600.
		int t = (int) ((y - translateY) / delta) + dataInterval.getFrom();
		return t;
	}
	
	protected int getTimeLocalSeconds(int y) {
		int h = getTranslatedHeight();
		double delta = h / ((double) dataInterval.getTo() - dataInterval.getFrom());
		double t = (y - translateY) / delta + dataInterval.getFrom();
		// Same mapping as getTimeLocal, but keeps the fraction and returns seconds.
		return (int) (t * 60);
	}

	protected int getYfromTime(double minutes) {
		double delta = (double) getTranslatedHeight() / dataInterval.getDuration();
		// Pixels per minute times the minutes past the interval start, shifted down by translateY.
		return (int) (delta * (minutes - dataInterval.getFrom())) + translateY;
	}
	
	protected int getYfromDuration(double minutes) {
		double delta = (double) getTranslatedHeight() / dataInterval.getDuration();
		// The added pixel keeps even a tiny span at least one pixel tall.
		return (int) (delta * minutes ) + 1;
	}
	
	protected int getDurationFromY(int dy) {
		double delta = (double) getTranslatedHeight() / dataInterval.getDuration();
		// Inverse of pixels per minute, truncated to whole minutes.
		return (int) (dy / delta);
	}

}
