/*
 * build refills the popup's panel with one check box per area from the geo location filter. Each
 * box's action listener copies the controller's current areas, adds or removes its own area and
 * sets the copy back, so this class never changes the controller's set in place.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A button whose popup lists the areas of the geo location filter, one check box each. The checked
 * areas become the current areas of the resource group controller, which then shows only external
 * customers located in one of them; with none checked there is no area restriction.
 */
public class GeoLocationFilterButton extends JButtonPopupDialog {

    private static final long serialVersionUID = 1L;

    private final ServiceManager sm;
    private final JPanel areaPanel = new JPanel();

    public GeoLocationFilterButton(String name, ServiceManager sm) {
        super(name);
        this.sm = sm;
        areaPanel.setLayout(new BoxLayout(areaPanel, BoxLayout.Y_AXIS));
    }

    @Override
    protected JComponent getPopupComponent() {
        return areaPanel;
    }

    /**
     * The areas are read again on each build, sorted by name, and checked as the controller holds
     * them.
     */
    @Override
    protected void build() {
        // Removing the old boxes first keeps a repeated build from adding a second set.
        areaPanel.removeAll();
        Set<String> current = sm.getResourceGroupController().getCurrentAreas();
        // The TreeSet sorts the areas by name and drops duplicates.
        for (String area : new TreeSet<>(sm.getGeoLocationFilter().getAreas())) {
            JCheckBox box = new JCheckBox(area, current.contains(area));
            box.addActionListener(e -> setArea(area, box.isSelected()));
            areaPanel.add(box);
        }
        areaPanel.revalidate();
    }

    private void setArea(String area, boolean selected) {
        // The change is made on a copy; for example, with current areas {A, B}, unchecking B sends
        // {A}.
        Set<String> areas = new HashSet<>(sm.getResourceGroupController().getCurrentAreas());
        if (selected) {
            areas.add(area);
        } else {
            areas.remove(area);
        }
        sm.getResourceGroupController().setCurrentAreas(areas);
    }

    @Override
    protected boolean downwards() {
        return false;
    }
}
