/*
 * Draws proximity measurements from the inherited store, placing each at the index its tag has in
 * tagIndex and colouring it from the item linked to that tag. Only ProximityMeasurement values are
 * kept, keyed by timestamp, so a later one with the same time replaces the earlier.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.items.Item;
import dk.jalrolix.dispatch.items.attributes.ItemName;
import dk.jalrolix.sensing.measurement.Measurement;
import dk.jalrolix.sensing.measurement.ProximityMeasurement;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Panel to display proximity trace
 * 
 *
 */
public class ProximityTracePanel extends AbstractMeasurementPanel<ProximityMeasurement>{

    public ProximityTracePanel(ServiceManager serviceManager) {
        super(serviceManager);
    }
    @Override
    protected boolean insertMeasurement(Measurement m){
        if(m instanceof ProximityMeasurement){
            observedTags.add(((ProximityMeasurement)m).getProximity().getProximityId());
            measurements.put(m.getTimeOfMeasurement(), (ProximityMeasurement)m);
            return true;
        }
        return false;
    }
    
    @Override
    public void paintMeasurement(Graphics2D g2,ProximityMeasurement m){
        // A tag with no index is skipped, and nothing is painted for it.
        Integer index = tagIndex.get(m.getProximity().getProximityId());
        String id = m.getProximity().getProximityId();
        if(index != null){
            Color color;
            Item i = serviceManager.getItemService().getItemByTagId(id);
            String c = (i!=null ? i.getProperty("color") : null);
            // The property holds the colour as a decimal RGB integer, e.g. "16711680" is 0xFF0000,
            // pure red. A tag without an item or without the property is drawn black, and a
            // non-numeric value makes parseInt throw.
            if(c!=null)
                color = new Color(Integer.parseInt(c));
            else
                color = Color.BLACK;
            
            paintMeasurement(g2, m, index, color);
        }
    }

	@Override
	protected String getToolTopText(String key) {
		Item i = serviceManager.getItemService().getItemByTagId(key);
		// The tooltip shows the item's name when the tag belongs to an item, otherwise the raw tag
		// id.
		return (i != null) ? new ItemName().getAttribute(i).toString() : key;
	}
	@Override
	protected void refreshModel() {
	    // This is set before super.refreshModel so the base refresh sees the current item tags.
	    visibleTags = serviceManager.getItemService().getItemTags();
	    super.refreshModel();
    }

}
