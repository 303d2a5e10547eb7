/*
 * Keeps a combo box model of resources in two layers: a map of every resource added, keyed by id,
 * and a list of the ids currently shown, which are those passing the filter plus the selected one.
 * The default filter asks the resource group controller whether a resource is included. The
 * constructor registers the model with that controller so a group change rebuilds the shown list,
 * and dispose removes that registration. Each change marks the list dirty and fires one event, and
 * sorting by attribute text waits until the next getElementAt. List data listeners are kept in
 * this class's own list.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilterableComboBoxModel<R extends AbstractResource> extends DefaultComboBoxModel<R> implements MutableComboBoxModel<R>, ResourceGroupController.ReesourceGroupControllerListener {

    /**
     * The current selection; include always lets it pass, so it stays listed even when the filter
     * would hide it.
     */
    private R selected;

    /**
     * Ids shown, in display order, with at most one null at index 0 standing for the empty choice;
     * applyFilter sorts it under its own lock.
     */
    private List<String> model = Collections.synchronizedList(new ArrayList<>());

    /**
     * Every resource ever added and not removed, whether shown or hidden; the id list only indexes
     * into this map.
     */
    protected Map<String, R> resources = new HashMap<>();

    /**
     * True while the id list has changed since the last sort; setDirty fires once per dirty period
     * and applyFilter clears it.
     */
    protected boolean dirty = false;

    private List<ListDataListener> listeners = new LinkedList<>();

    private boolean enabled = true;

    private boolean filterByResourceGroup = true;

    private ServiceManager serviceManager;

    private ResourceAttribute<R> attribute;

    private boolean includePathToRoot;

    private Function<R, Boolean> filter;

    public FilterableComboBoxModel(ServiceManager serviceManager, ResourceAttribute<R> attribute) {
        super();
        this.includePathToRoot = false;
        // The lambda reads both flags and serviceManager each time it runs, so later setters
        // change its result without replacing it, and assigning serviceManager after it is built
        // is fine.
        this.filter = (r -> {
            if (!filterByResourceGroup) return true;
            return includePathToRoot ?
                    this.serviceManager.getResourceGroupController().isIncludedPathToRoot(r, this.serviceManager.getResourceGroupService()) :
                    this.serviceManager.getResourceGroupController().isIncluded(r);
        });
        this.serviceManager = serviceManager;
        this.attribute = attribute;
        // Registering here makes resourceGroupChanged fire on group changes until dispose is
        // called.
        serviceManager.getResourceGroupController().addListener(this);
    }

    /**
     * A replacement filter takes over entirely, so filterByResourceGroup and includePathToRoot no
     * longer affect the result; the list is rebuilt at once.
     */
    public void setFilter(Function<R, Boolean> filter) {
        this.filter = filter;
        reapplyFilter();
    }

    public void includePathToRoot(boolean include) {
        if (includePathToRoot != include) {
            includePathToRoot = include;
            reapplyFilter();
        }
    }

    /**
     * Unlike the other setters this does not rebuild the list; ResourceComboBox refetches after
     * calling it.
     */
    public void setFilterByResourceGroup(boolean filterByResourceGroup) {
        this.filterByResourceGroup = filterByResourceGroup;
    }

    public void dispose() {
        serviceManager.getResourceGroupController().removeListener(this);
    }

    public R getResourceById(String id) {
        return resources.get(id);
    }

    public List<R> getResoures() {
        return new ArrayList<>(resources.values());
    }

    public List<R> getSelectableResoures() {
        // Maps shown ids back to resources in list order; the nonNull step drops the null row.
        return model.stream().map(resources::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Default sorting on the attribute for this combo box
     */
    protected int compareResources(String id1, String id2) {
        // Missing ids, including the null row, sort first; otherwise the attribute text is
        // compared without case, so "alpha" sorts before "Beta", and a null attribute compares as
        // the text "null".
        R r1 = resources.get(id1);
        R r2 = resources.get(id2);

        if (r1 == null) return -1;
        if (r2 == null) return 1;

        String s1 = Objects.toString(attribute.getAttribute(r1));
        String s2 = Objects.toString(attribute.getAttribute(r2));
        return s1.compareToIgnoreCase(s2);
    }

    @Override
    public void resourceGroupChanged() {
        reapplyFilter();
    }

    public void reapplyFilter() {
        // Rebuilt from the map in map order; the null row is not in the map, so a rebuild drops
        // it.
        model = Collections.synchronizedList(
                new ArrayList<>(resources.values().stream().filter(this::include).map(AbstractResource::getId).collect(Collectors.toList()))
        );
        setDirty();
    }

    private void setDirty() {
        // Fires only on the false-to-true change, so many additions before the next read give one
        // event.
        if (!dirty) {
            dirty = true;
            dispatchContentsChangedEvent(0, model.size(), ListDataEvent.CONTENTS_CHANGED);
        }
    }
    private void applyFilter() {
        // Sorting lazily here puts indices in sorted order before any read; clearing dirty lets
        // the next change fire again.
        synchronized (model) {
            if (dirty) {
                dirty = false;
                Collections.sort(model, this::compareResources);
            }
        }
    }

    private boolean include(R r) {
        // Null and the current selection always pass; anything else is up to the filter.
        return r == null || r == selected || filter.apply(r);
    }

    @Override
    public R getElementAt(int index) {
        // Sorts before indexing so index positions follow the sorted order.
        applyFilter();
        String id = model.get(index);
        return id != null ? resources.get(id) : null;
    }

    @Override
    public int getSize() {
        return model.size();
    }

    @Override
    public void addListDataListener(ListDataListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListDataListener(ListDataListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public Object getSelectedItem() {
        return this.selected;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void setSelectedItem(Object anItem) {
        // The selection is stored before the add so that include accepts it and the resource is
        // listed even if the filter hides it.
        selected = (R) anItem;
        // If model does not include the current selected attribute add it
        if (selected != null && !model.contains(selected.getId())) {
            this.addElement(selected);
        }
    }

    @Override
    public void addElement(R r) {
        insertElementAt(r, model.size());
    }

    @Override
    public void insertElementAt(R r, int index) {
        // A null is only ever put at the front, at most once, whatever index is given.
        if (r == null) {
            if (model.isEmpty() || model.get(0) != null) {
                model.add(0, null);
            }
        } else {
            // Inclusion is decided before the map is updated, and the new object replaces any
            // stored one with the same id. Example: a shown resource at index 3 that now fails the
            // filter is removed at 3 and listeners get an event for 3..3. A rejected new resource
            // is still stored in the map, only not listed.
            boolean include = include(r);
            R prev = resources.put(r.getId(), r);
            int i = prev != null ? model.indexOf(prev.getId()) : -1;
            if (i != -1) {
                // exists
                if (!include) {
                    model.remove(i);
                }
                dispatchContentsChangedEvent(i, i, ListDataEvent.INTERVAL_REMOVED);
            } else {
                if (include) {
                    model.add(index, r.getId());
                    setDirty();
                }
            }
        }
    }

    @Override
    public void removeElement(Object r) {
        // Matches by id, so another instance with the same id removes the row; hidden resources
        // stay in the map.
        if (r instanceof AbstractResource) {
            int index = model.indexOf(((AbstractResource) r).getId());
            if (index != -1) {
                removeElementAt(index);
            }
        }
    }

    @Override
    public void removeElementAt(int index) {
        // Removing the null row leaves the map unchanged and fires no event.
        String id = model.remove(index);
        if (id != null) {
            this.resources.remove(id);
            dispatchContentsChangedEvent(index, index, ListDataEvent.INTERVAL_REMOVED);
        }
    }

    @Override
    public void removeAllElements() {
        // The size is read before clearing so the event covers the old range.
        int n = this.model.size();
        this.resources.clear();
        this.model.clear();
        dispatchContentsChangedEvent(0, n, ListDataEvent.INTERVAL_REMOVED);
    }

    private void dispatchContentsChangedEvent(int f, int t, int type) {
        // Every notification, whatever its type, reaches listeners through contentsChanged.
        for (ListDataListener l : this.listeners) {
            l.contentsChanged(new ListDataEvent(this, type, f, t));
        }
    }

    public void enableFiltering(boolean enabled) {
        // When the flag changes, this runs any pending sort at once.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            applyFilter();
        }
    }

}
