package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.measurement.Measurement;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows a list of all tags spotted in te GUI specified interval.
 * 
 *
 */
public class TagLogPanel extends JPanel{
	
	private boolean liveUpdate = true;

	private ServiceManager serviceManager;

	private TagsListModel tagsListModel;
	private long focustime;
	private WhenDate dataInterval;
	private TreeMap<Long, Measurement> measurements;
	
	public TagLogPanel(ServiceManager serviceManager){
		setPreferredSize(new Dimension(200,300));
		this.serviceManager = serviceManager;
		setLayout(new BorderLayout());
		tagsListModel = new TagsListModel();
		JList<Measurement> list = new JList<Measurement>(tagsListModel);
		add(list, BorderLayout.CENTER);

		// The polling thread starts as soon as the panel is built and runs while liveUpdate is
		// true.
		test.start();
	}
	Thread test = new Thread(new Runnable() {

		public void run() {
			// Every 5 seconds it reloads the current sensor, but only while the focus time lies in
			// the future.
			while(liveUpdate){

				Date now = new Date();
				if(now.getTime() < focustime)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							loadMeasurements(currentSensorId, dataInterval);
						}
					});

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		};

	});
	private String currentSensorId;
	private Date currentFrom;


	private Date currentTo;
	

	/**
	 * Model storing the log information for display in the list.
	 * 
	 *
	 */
	class TagsListModel extends AbstractListModel<Measurement> {

		private List<Measurement> tagsList = null;

		public void addTagsList(Measurement tag) {
			tagsList.add(tag);
			fireIntervalAdded(this, tagsList.size() - 1, tagsList.size());
		}

		public void clearTagsList() {
			int n = tagsList.size();
			tagsList.clear();
			fireIntervalRemoved(this, 0, n);
		}

		public TagsListModel() {
			tagsList = new ArrayList<Measurement>();
		}

		public int getSize() {
			return tagsList.size();
		}

		public  Measurement getElementAt(int index) {
			return tagsList.get(index);
		}
	}
	
	
	/**
	 * Measurements are cached for one sensor over the window currentFrom..currentTo. Switching
	 * sensor drops the cache. A null interval resets the sensor and returns without loading.
	 */
	private void loadMeasurements(String sensorId, WhenDate dataInterval){
		if(sensorId == null)
			return;
		if(currentSensorId == null || !sensorId.equals(currentSensorId)){
			currentSensorId = sensorId;
			currentFrom = null;
			currentTo = null;
			measurements = new TreeMap<Long, Measurement>();
		}
		if(dataInterval == null)
			return;
		try{	
			Date from = dataInterval.onThisDay(dataInterval.getFrom());
			Date to = dataInterval.onThisDay(dataInterval.getTo());

			// Only the missing edges are fetched. currentTo moves forward only to the newest
			// timestamp actually returned, so the next call fetches again from there.
			if(currentFrom != null && currentTo != null){
				if(from.before(currentFrom)){
					forceFetchMeasurements(sensorId, from, currentFrom);
					currentFrom = from;
				}
				if(currentTo.before(to)){
					Date d = forceFetchMeasurements(sensorId, currentTo, to);
					if(d != null && currentTo.before(d))
						currentTo = d;
				}
			}else{
				currentFrom = from;
				// If nothing is returned, currentTo stays null and the next call fetches the whole
				// interval again.
				currentTo = forceFetchMeasurements(sensorId, from, to);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached only with a non-null interval and sensor, which refreshModel relies on.
		refreshModel();
	}

	/**
	 * Refresh the model with the specified measurements
	 */
	private void refreshModel(){
		Date from = dataInterval.onThisDay(dataInterval.getFrom());
		Date to = dataInterval.onThisDay(dataInterval.getTo());

		tagsListModel.clearTagsList();
		// tailMap includes from and headMap excludes to, so the list shows measurements in [from,
		// to).
		for(Measurement m : measurements.tailMap(from.getTime()).headMap(to.getTime()).values()){
			tagsListModel.addTagsList(m);
		}
	}
	
	/**
	 * Fetch the specified measurements from the server. The local data is not check for new data.
	 * @param sensorId the sensor id to get measurements for
	 * @param from the first time interval to fetch data for
	 * @param to the end of the time interval to fetch data for
	 * @return the newest timestamp for the fetched measurements, or null if nothing is returned
	 */
	private Date forceFetchMeasurements(String sensorId, Date from, Date to){
		Date d = null;
		try{
			Collection<Measurement> m = serviceManager.getMeasurementService().getMeasurements(sensorId, from, to);
			for(Measurement measurement : m){
				measurements.put(measurement.getTimeOfMeasurement(), measurement);
				if(d == null || d.before(new Date(measurement.getTimeOfMeasurement())))
					d = new Date(measurement.getTimeOfMeasurement());
			}
		}catch(Exception e){
			// A failure is passed on to the caller, so the interval is not recorded as fetched.
			throw new RuntimeException(e);
		}
		return d;
	}

	/**
	 * Set the time interval to display
	 * @param dataInterval
	 */
	public void setTimeInterval(WhenDate dataInterval){
		this.dataInterval = dataInterval;
		// The focus is the middle of the interval. For example, from 1000 and to 5000 give 3000,
		// placed on the interval's day.
		setFocusTime(dataInterval.onThisDay((dataInterval.getTo()+dataInterval.getFrom())/2));
		loadMeasurements(currentSensorId, dataInterval);
	}

	/**
	 * Focusin on a specific timestamp, i.e. showing the measurements from around that time
	 * @param now
	 */
	public void setFocusTime(Date now){
		focustime = now.getTime();
	}

	public void setFocusInterval(When when) {
	}

	/**
	 * 
	 * @param id the tag id of the sensor
	 * @param type the type of the sensor
	 */
	public void setSensorId(String id, String type) {
		if(id == null){
			// A null id clears the list but keeps the cached measurements and the current sensor.
			tagsListModel.clearTagsList();
			return;
		}

		// The sensor key joins id and type with '#', e.g. id "42" and type "x" give "42#x".
		String sid = id+"#"+type;
		loadMeasurements(sid, dataInterval);
	}

}
