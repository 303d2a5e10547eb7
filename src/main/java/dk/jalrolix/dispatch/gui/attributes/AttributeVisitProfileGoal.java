/*
 * Edits goal numbers for each resource group and part of day, showing one double field per part of
 * day for the selected group. setValue decodes stored goals into profileGoals and drops all cached
 * fields. setSelectedResourceGroup lays out the fields for that group. The fields are built only
 * once both a value and a group have been set, in either order. Fields are created lazily and
 * cached by group and part of day, so edits survive switching groups. getGoals merges the field
 * values over the stored goals, and getValue encodes the result. The label, editability and focus
 * listener are stored, so fields created later receive them as well.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoal;
import dk.jalrolix.dispatch.visitprofile.VisitProfileGoalUtil;

import java.awt.FlowLayout;
import java.awt.event.FocusListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class AttributeVisitProfileGoal extends JPanel implements AttributeInput {

    /**
     * Cache of resource group to part of day to field. It is cleared on each setValue so that
     * fields are rebuilt from the new goals.
     */
    private Map<String, Map<PartOfDay, AttributeDoubleField>> visitCountGoal = new HashMap<>();
    private PartOfDayUtil partOfDayUtil;
    private VisitProfileGoalUtil visitProfileGoalUtil;
    /**
     * This stays null until setValue runs. getGoals and getValue dereference it, so they need
     * setValue to have been called first.
     */
    private VisitProfileGoal profileGoals;
    private String selectedResourceGroup;
    private boolean isEditable = true;
    private FocusListener keyListener;
    private JLabel label;
    private ResourceGroupService resourceGroupService;


    public AttributeVisitProfileGoal(PropertyService propertyService, ResourceGroupService resourceGroupService) {
        super(new FlowLayout(FlowLayout.LEFT, 3, 1));
        partOfDayUtil = new PartOfDayUtil(propertyService);
        visitProfileGoalUtil = new VisitProfileGoalUtil(partOfDayUtil);
        this.resourceGroupService = resourceGroupService;
    }

    public void setSelectedResourceGroup(String selectedResourceGroup) {
        this.selectedResourceGroup = selectedResourceGroup;
        if (profileGoals != null) {
            setupGoal(selectedResourceGroup);
        }
    }

    private void setupGoal(String selectedResourceGroup) {
        // Removes the previous group's components from the panel, but their fields stay in
        // visitCountGoal with any values they hold.
        removeAll();
        add(new JLabel("Mål (antal forskellige medarbejdere over 4 uger): "));
        for (PartOfDay part : partOfDayUtil.getPartsOfDay()) {
            add(new JLabel(part.getName() + ": ")); //TODO localize
            // An existing cached field is reused as it is; the lines inside the lambda run only
            // the first time a group and part pair is shown.
            AttributeDoubleField field = visitCountGoal.computeIfAbsent(selectedResourceGroup, x -> new HashMap<>()).computeIfAbsent(part, x -> {
                AttributeDoubleField f = new AttributeDoubleField();
                f.setLabel(label);
                if (keyListener != null) f.addFocusListener(keyListener);
                f.setEditable(isEditable);
                // The resource's own goal is shown only as hint text, and only when getResource
                // returns a non-null value.
                Optional<Double> defaultGoal = Optional.ofNullable(resourceGroupService.getResource(selectedResourceGroup)).map(visitProfileGoalUtil::getVisitProfileGoal).map(g -> g.getGoal(selectedResourceGroup, part));
                if (defaultGoal.isPresent()) {
                    f.setDefaultText(Double.toString(defaultGoal.get()));
                }
                // A part with no stored goal gets an empty, disabled field. toggleField is given a
                // callback that clears the field's value.
                Optional<Double> goal = Optional.ofNullable(profileGoals).map(g -> g.getGoal(selectedResourceGroup, part));
                if (goal.isPresent()) {
                    f.setDouble(goal.get());
                } else {
                    f.setEnabled(false);
                }
                AttributeTimeOfDay.toggleField(f, c -> c.setValue(null));
                return f;
            });
            add(field);
        }
    }

    @Override
    public void setValue(String value) {
        if (value != null) {
            profileGoals = visitProfileGoalUtil.decode(value);
        } else {
            // A null value becomes an empty goal set rather than null, so getGoals and
            // hasInputChanged still work.
            profileGoals = new VisitProfileGoal(Map.of());
        }
        visitCountGoal.clear();
        if (selectedResourceGroup != null) {
            setupGoal(selectedResourceGroup);
        }
    }

    public VisitProfileGoal getGoals() {
        Map<String, Map<PartOfDay, Double>> newGoals = new HashMap<>();
        // Groups that have no fields keep their stored goals in the result. A group in both
        // sources is simply written twice with the same values.
        Stream.concat(profileGoals.getResourceGroups().stream(), visitCountGoal.keySet().stream()).forEach(rg -> {
            for (PartOfDay part : partOfDayUtil.getPartsOfDay()) {
                // Fields override stored goals for any group that has them. For example, if group
                // A stores morning=2 and its morning field is cleared, getDouble gives null and
                // morning is dropped from the result.
                Double goal = visitCountGoal.containsKey(rg)
                        ? Optional.ofNullable(visitCountGoal.get(rg)).map(x -> x.get(part)).map(AttributeDoubleField::getDouble).orElse(null)
                        : profileGoals.getGoal(rg, part);
                if (goal != null) {
                    newGoals.computeIfAbsent(rg, x -> new HashMap<>()).put(part, goal);
                }
            }
        });
        return new VisitProfileGoal(newGoals);
    }
    
    @Override
    public String getValue() {
        if (!isInputValid()) return null;
        // A fresh VisitProfileGoalUtil is built for each call, using the same partOfDayUtil.
        return new VisitProfileGoalUtil(partOfDayUtil).encode(getGoals());
    }

    @Override
    public void setLabel(JLabel label) {
        this.label = label;
        visitCountGoal.values().stream().map(Map::values).flatMap(Collection::stream).forEach(a -> a.setLabel(label));
    }


    @Override
    public boolean hasInputChanged() {
        // This is false before setValue. After that it compares the stored goals with the merged
        // result using VisitProfileGoal.equals.
        return profileGoals != null && !profileGoals.equals(getGoals());
    }

    @Override
    public boolean isInputValid() {
        // This is true when no fields exist yet, because allMatch on an empty stream returns true.
        return visitCountGoal.values().stream().map(Map::values).flatMap(Collection::stream).allMatch(AttributeTextField::isInputValid);
    }

    @Override
    public void setEditable(boolean b) {
        isEditable = b;
        visitCountGoal.values().stream().map(Map::values).flatMap(Collection::stream).forEach(a -> a.setEditable(b));
    }

    @Override
    public synchronized void addFocusListener(FocusListener l) {
        // Only the latest listener is kept for fields created later, while existing fields receive
        // every listener passed in. The panel itself does not register the listener.
        this.keyListener = l;
        visitCountGoal.values().stream().map(Map::values).flatMap(Collection::stream).forEach(a -> a.addFocusListener(l));
    }
}
