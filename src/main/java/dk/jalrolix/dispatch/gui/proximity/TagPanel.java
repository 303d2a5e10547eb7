/*
 * Shows a table of items with a column that sums up how often each item's tags were seen in the
 * focus interval, or in the whole data interval when no focus is set. refreshModel clears three
 * per-item maps and builds a tag-to-item map from every table row. It then walks the stored
 * measurements in time order, counting hits and tracking the longest gap between consecutive hits.
 * The ItemTime column reads those maps, so it reflects only the last refresh. insertMeasurement
 * rejects every measurement and painting draws nothing.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.tabs.ItemTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.ItemUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.ProximityMeasurement;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

public class TagPanel extends AbstractMeasurementPanel<ProximityMeasurement>{
		
	private ItemTableModel itemModel;
	
	/**
	 * These are keyed by item id and hold the time of the latest hit, the hit count and the
	 * longest gap in milliseconds. All three are filled together, so a key in itemObserved implies
	 * keys in the other two.
	 */
	protected Map<String, Long> itemObserved = new HashMap<>();
	protected Map<String, Integer> itemCount = new HashMap<>();
	protected Map<String, Long> itemElapse = new HashMap<>();
		
	class ItemTime extends AbstractResourceAttribute<Item>{
		public ItemTime(){
			super("itemtime");
		}

		@Override
		public Object getAttribute(Item r) {
			// A count of 12 and a gap of 95000 ms print as 12 and 95 in six-wide fields, and
			// seconds are truncated.
			if (itemObserved.containsKey(r.getId()))
				return String.format("%6d m\u00e5linger - max %6d sekunder", itemCount.get(r.getId()), itemElapse.get(r.getId())/1000);
			return "not observed";
		}
		
	}
	
	public TagPanel(ServiceManager serviceManager){
		super(serviceManager);
		JTable table = new JTable();
		setLayout(new BorderLayout());
		add(table,BorderLayout.CENTER);
		this.itemModel = new ItemTableModel(serviceManager,"tagpanel");
		itemModel.addAttributeHandler(new ItemTime());
		table.setModel(itemModel);
	}

	@Override
	protected void paintMeasurement(Graphics2D g2, ProximityMeasurement m) {
		
	}

	@Override
	protected boolean insertMeasurement(Measurement m) {
		return false;
	}

	@Override
	protected void refreshModel() {
        itemObserved.clear();
        itemCount.clear();
        itemElapse.clear();
        Map<String,String> itemsTags = new HashMap<String,String>();
		for(int i=0;i<itemModel.getRowCount();i++){
			Item item = itemModel.getResource(i);
			itemsTags.putAll(ItemUtil.getTagItemMap(item));
			itemModel.refreshRow(item.getId());
		}
        // The focus interval wins over the data interval, but both ends are placed on
        // dataInterval's day, so dataInterval must be set.
        When w = (focusInterval != null ? focusInterval : dataInterval);
        Date from = dataInterval.onThisDay(w.getFrom());
        Date to = dataInterval.onThisDay(w.getTo());

        // The tailMap/headMap pair keeps times from 'from' inclusive up to 'to' exclusive, in
        // ascending order, which the gap calculation depends on.
        for(ProximityMeasurement m : measurements.tailMap(from.getTime()).headMap(to.getTime()).values()){
			String item = itemsTags.get(m.getProximity().getProximityId());
			if(item!=null){
				Long last = itemObserved.put(item, m.getTimeOfMeasurement());
				Integer n = itemCount.get(item);
				itemCount.put(item,(n!=null ? n+1 : 1));
				Long max = itemElapse.get(item);
				// An item's first hit counts as a gap of 0. Hits at 1000, 4000 and 5000 ms give
				// gaps of 0, 3000 and 1000, so the max is 3000.
				Long elapse = (last!=null ? m.getTimeOfMeasurement()-last : 0);
				itemElapse.put(item, max != null ? Math.max(max, elapse) : elapse);
                itemModel.refreshRow(item);
			}
        }
	}
	
	@Override
	public void setSensorId(Employee e, String id){
		// A null id clears only the observation times, so every row reads "not observed" once it
		// is redrawn.
		if(id==null){
			itemObserved.clear();
			return;
		}
		super.setSensorId(e, id);
	}

}
