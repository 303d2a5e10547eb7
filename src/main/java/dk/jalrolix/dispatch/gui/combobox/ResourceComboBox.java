/*
 * An abstract Swing combo box that edits a reference to one resource, read and written as its id,
 * on top of FilterableComboBoxModel. Items come from fetchResources and, when addHandler is set,
 * from the service's refresh events, each of which adds or removes one resource. addItem admits
 * only resources that acceptResource passes. The first resolved selection is kept as original, and
 * checkValue colours the background and bolds an attached label to show whether the choice is
 * valid and has changed. Cells show the attribute text, cut to textCutOff.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.attributes.AttributeDispose;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.au.perpos.core.events.EventHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings("serial")
public abstract class ResourceComboBox<R extends AbstractResource> extends JComboBox<R> implements AttributeInput, AttributeInput.Shrink, AttributeDispose {

    /**
     * Key of the gui_config property that sets the visible row count.
     */
    private static final String RESOURCE_COMBOBOX_ROW_COUNT = "resourceComboboxRowCount";
    protected final Logger log = Logger.getLogger(getClass().getName());

    protected ResourceAttribute<R> attribute;

    private EventHandler<VersionRefreshResourceEvent<R>> handler;

    private JLabel label;

    private Color originalColor;

    /**
     * Stays null until setSelectedResource first resolves a resource; the constructor's null
     * selection leaves it unset.
     */
    private R original;

    private FilterableComboBoxModel<R> filterModel;

    private boolean allowNullSelection = false;

    private boolean changeBackground = true;

    private String nullText = GuiConstants.noResourceSelected();

    DefaultListCellRenderer renderer = new DefaultListCellRenderer() {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {

            // Anything that is not a resource, including the null row, is drawn as renderNullText,
            // which subclasses can override.
            if (value != null && value instanceof AbstractResource) {
                value = cutOff(getResourceAsString((R) value));
            } else {
                value = renderNullText();
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

    };

    private ResourceService<R> resourceService;

    private boolean enableFiltering = true;

    /**
     * Zero or less turns cutting off.
     */
    private int textCutOff = 0;

    public void reload() {
        // removeAllItems reaches the model's removeAllElements, so the map, the shown list and any
        // null row are cleared before refetching.
        removeAllItems();
        fetchResources();
    }

    public String getResourceAsString(R r) {
        Object o = attribute.getAttribute(r);
        // A null attribute renders as empty text.
        return o != null ? o.toString() : "";
    }

    @Override
    public void setValue(String value) {
        // Only ids already loaded into the model resolve; any other id selects nothing.
        setSelectedResource(value);
    }

    @Override
    public String getValue() {
        R r = getSelectedResource();
        return r != null ? r.getId() : null;
    }

    protected boolean acceptResource(R r) {
        // Versions in any state other than Created or Modified are refused by addItem and removed
        // by the refresh handler.
        Version version = r.getVersion();
        return version.getState() == Version.State.Created || version.getState() == Version.State.Modified;
    }

    private String cutOff(String s) {
        if (s != null && textCutOff > 0 && s.length() > textCutOff)
            return s.substring(0, textCutOff) + "...";
        return s;
    }

    public ResourceComboBox(ServiceManager serviceManager, ResourceAttribute<R> attribute,
                            ResourceService<R> service, boolean addHandler) {

        this.handler = (sender, args) -> {

            // The selection is captured and all action listeners are detached so the add or remove
            // does not fire checkValue or selection listeners; they are reattached afterwards,
            // with duplicates dropped by the set.
            R r = ((VersionResource<R>) args.getValue()).getResource();

            R selected = getSelectedResource();

            ActionListener[] listners = this.getActionListeners();

            for (ActionListener l : listners) {
                this.removeActionListener(l);
            }
            // Only add object we want to be in the box.
            if (acceptResource(r)) {
                addItem(r);
            } else {
                removeItem(r);
            }
            Set<ActionListener> uniqueActionListeners = new HashSet<>();
            uniqueActionListeners.addAll(Arrays.asList(listners));
            for (ActionListener l : uniqueActionListeners) {
                this.addActionListener(l);
            }

            // Reselects by id so the stored object for that id is the one selected after the
            // update.
            if (selected != null) {
                setSelectedResource(selected.getId());
            }
        };

        this.resourceService = service;
        this.filterModel = new FilterableComboBoxModel<>(serviceManager, attribute);
        // The model must be in place before the first setSelectedResource and fetchResources
        // below.
        setModel(filterModel);

        int rowCount = PropertySetValueMonitor.getIntegerValue(serviceManager.getPropertyService(), "gui_config",
                RESOURCE_COMBOBOX_ROW_COUNT, getMaximumRowCount()).get();
        this.setMaximumRowCount(rowCount);
        this.attribute = attribute;
        this.attribute.setTranslater(GuiConstants.getInstance());
        // Taken before checkValue changes the background, so an unchanged choice can restore it.
        this.originalColor = getBackground();
        this.setSelectedResource(null);
        this.addActionListener(event -> checkValue());
        if (addHandler) {
            service.resourceUpdated().addRefreshHandler(handler);
        }
        // allowNullSelection is still false here, so with no selection the box starts marked
        // invalid.
        checkValue();
        this.setRenderer(renderer);
        // Runs before subclass constructors assign their fields, so overrides must cope with them
        // unset.
        fetchResources();
    }

    protected String renderNullText() {
        return this.nullText;
    }

    public void includePathToRoot(boolean include) {
        this.filterModel.includePathToRoot(include);
    }

    public void enableFiltering(boolean enabled) {
        this.enableFiltering = enabled;
        this.filterModel.enableFiltering(enabled);
    }

    public void allowNullSelection() {
        allowNullSelection = true;
        // Reaches the model's insertElementAt, which keeps at most one null at the front, so
        // repeat calls add nothing.
        insertItemAt(null, 0);
    }

    public void setTextCutOff(int textCutOff) {
        this.textCutOff = textCutOff;
    }

    public void setNullText(String nullText) {
        this.nullText = nullText;
    }

    public void dispose() {
        // The handler is always set; the service check covers boxes built without one.
        if (handler != null && resourceService != null) {
            resourceService.resourceUpdated().removeRefreshHandler(this.handler);
        }
        this.filterModel.dispose();
    }

    protected void fetchResources() {
        // Filtering is switched off for the bulk add and restored to this box's setting
        // afterwards.
        this.filterModel.enableFiltering(false);
        this.resourceService.getResources().forEach(this::addItem);
        this.filterModel.enableFiltering(enableFiltering);
    }

    public void setSelectedResource(String id) {
        // Only the model's map is searched, so the id must already be loaded.
        R r = id != null ? this.filterModel.getResourceById(id) : null;
        if (this.original == null) {
            this.original = r;
        }
        if (!Objects.equals(r, getSelectedResource())) {
            // Update the filter model before the combo box itself.
            this.filterModel.setSelectedItem(r);
            super.setSelectedItem(r);
        }
    }

    public void setIsSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    protected int compareResources(R r1, R r2) {
        // Both attribute values must be non-null, or toString fails.
        String s1 = attribute.getAttribute(r1).toString();
        String s2 = attribute.getAttribute(r2).toString();
        return s1.compareToIgnoreCase(s2);
    }

    @Override
    public synchronized void addItem(R r) {
        // Nulls are skipped here; the empty row comes only from allowNullSelection. Refused
        // resources are not stored at all.
        if (r != null && !acceptResource(r)) {
            return;
        }
        if (r != null) {
            this.filterModel.addElement(r);
        }
    }

    public R getResourceAt(int i) {
        return getItemAt(i);
    }

    public R getResourceById(String id) {
        return this.filterModel.getResourceById(id);
    }

    public List<R> getResources(boolean selectableOnly) {
        return selectableOnly ? this.filterModel.getSelectableResoures() : this.filterModel.getResoures();
    }

    public synchronized void removeItem(R r) {
        this.filterModel.removeElement(r);
        // The superclass call reaches the same model's removeElement, where the id is already
        // gone.
        super.removeItem(r);
    }

    public synchronized void removeItem(String id) {
        // Unknown ids are ignored.
        R r = this.filterModel.getResourceById(id);
        if (r != null) {
            removeItem(r);
        }
    }

    public R getSelectedResource() {
        @SuppressWarnings("unchecked")
        R r = (R) getSelectedItem();
        return r;
    }

    public void setLabel(JLabel label) {
        this.label = label;
    }

    public void changeBackground(boolean changeBackground) {
        this.changeBackground = changeBackground;
    }

    protected void checkValue() {

        if (this.changeBackground) {
            // Valid and changed gives VALID_COLOR, valid and unchanged gives back the original
            // colour, and invalid gives INVALID_COLOR.
            if (isInputValid()) {
                setBackground(hasInputChanged() ? AttributeInput.VALID_COLOR : originalColor);
            } else {
                setBackground(AttributeInput.INVALID_COLOR);
            }
        }
        if (label != null) {
            label.setFont(label.getFont().deriveFont(hasInputChanged() ? Font.BOLD : Font.PLAIN));
        }
    }

    @Override
    public boolean hasInputChanged() {
        R r = getSelectedResource();
        // Same object or both null means unchanged; exactly one null means changed; otherwise
        // equals decides.
        if (r == original) {
            return false;
        }
        if (r != null && original != null) {
            return !original.equals(r);
        } else {
            return true;
        }
    }

    @Override
    public boolean isInputValid() {
        return allowNullSelection || getSelectedResource() != null;
    }

    /**
     * True while the popup is open; addSelectionListener and setIsSelecting set it.
     */
    boolean selecting = false;

    public void addSelectionListener(ResourceSelectionListener<R> resourceSelectionListener) {
        // While the popup is open, action events are held back and the choice is reported once
        // when it closes; changes made with the popup closed are reported by the action listener.
        this.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                selecting = true;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                if (selecting) {
                    resourceSelectionListener.resourceSelected(getSelectedResource());
                }
                selecting = false;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
                selecting = false;
            }
        });
        this.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (!selecting) {
                    resourceSelectionListener.resourceSelected(getSelectedResource());
                }
            }
        });
    }

    protected void setFilterByResourceGroup(boolean b) {
        this.filterModel.setFilterByResourceGroup(b);
        // Refetching passes each resource through insertElementAt again, so the new flag takes
        // effect.
        fetchResources();
    }

    public void setFilter(Function<R, Boolean> filter) {
        this.filterModel.setFilter(filter);
        // The rebuild in setFilter drops the null row, so it is put back when null selection is
        // allowed.
        if(allowNullSelection){
            allowNullSelection();
        }
    }
}
