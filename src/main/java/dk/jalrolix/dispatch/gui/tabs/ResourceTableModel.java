package dk.jalrolix.dispatch.gui.tabs;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.MissingColumnsAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.events.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

/**
 * Base table model that lists the resources of one type as rows and the attributes of the selected
 * report as columns. Row order is the order in which resources were first accepted. Cached
 * attribute values are computed off the event thread and only stored when no newer request for the
 * same cell has been made.
 */
public abstract class ResourceTableModel<R extends AbstractResource> extends AbstractTableModel implements ResourceAttribute.RefreshListener {
    protected final Logger log = Logger.getLogger(this.getClass().getName());
    protected ServiceManager serviceManager;
    protected final List<String> columnHandlers = new LinkedList<>();
    protected final List<String> columnNames = new LinkedList<>();
    protected final Map<String, R> resources = new ConcurrentHashMap<>();
    protected final List<String> resourceList = new ArrayList<>();
    protected Map<String, Integer> resourceRowIndex = Collections.synchronizedMap(new HashMap<>());
    protected String reportId;
    protected ResourceReport<? extends R> report;
    private HashMap<String, Map<String, Object>> cache = new HashMap<String, Map<String, Object>>();
    private HashMap<String, Map<String, Long>> cacheUpdateRequestIds = new HashMap<>();
    private final Class<R> resourceType;
    protected final ResourceAttributeFactory<R> attributeFactory;
    protected final ResourceProvider<R> resourceProvider;
    protected final ResourceEventStream<R> eventChannel;
    private ResourceTableListener resourceTableListener;
    /**
     * The preference node is keyed by the concrete class name, so each model subclass remembers
     * its own default report.
     */
    private Preferences pref = LocalPreferences.userAndProductRoot().node(this.getClass().getName());
    List<ResourceAcceptFilter<R>> filters = new LinkedList<>();
    private Thread updateLaterThread;
    private boolean updatePending = false;
    private long fireTableRowsInsertedLastFired = 0;
    private EventHandler<VersionRefreshResourceEvent<R>> handleResourceUpdate = (s, e) -> {
        R r = e.getValue().getResource();
        if (acceptResource(r)) {
            // An update that no longer passes the filters or state check removes the resource from
            // the table.
            asyncAddToResourceLists(r);
        } else {
            SwingUtilities.invokeLater(() -> removeFromResourceLists(r));
        }
    };
    private final EventHandler<VersionRefreshResourceEvent<PropertySet>> handlePropertyUpdate;
    private ResourceTable<R> resourceTable;
    private Consumer<R> newResourceListener;

    public ResourceTableModel(ServiceManager serviceManager, Class<R> resourceType, String reportId) {
        this.serviceManager = serviceManager;
        this.resourceType = resourceType;

        resourceProvider = serviceManager.getResourceService(resourceType);

        eventChannel = resourceProvider.resourceUpdated();

        // The id is never null after this point.
        this.reportId = reportId != null ? reportId : "default";

        attributeFactory = serviceManager.getFactory(resourceType);

        handlePropertyUpdate = (s, e) -> {
            // if the ID of the property is the propertyset of this factory then refresh
            // the reports
            if (e.getValue().getResource().getId().equals(attributeFactory.getPropertySetId())) {
                attributeFactory.refreshRepports();

                if (report != null) {
                    setReport(attributeFactory.getReport(report.getId()));
                }

            }
        };

        setFactory(attributeFactory);
    }

    public Class<R> getResourceType() {
        return resourceType;
    }

    /**
     * Returns true if the resource passes the filters and has a state that is shown in this model
     *
     * @param r the resource to check
     */
    public boolean isVisible(R r) {
        return acceptResource(r);
    }

    protected boolean acceptResource(R r) {
        // A null filter list rejects every resource.
        if (filters == null) return false;

        for (ResourceAcceptFilter<R> filter : filters) {
            if (!filter.accept(r)) {
                return false;
            }
        }

        final Version.State state = r.getVersion().getState();
        // Only Created and Modified versions are shown, plus Deleted ones when getShowDeleted is
        // true.
        return (state == Version.State.Created
                || state == Version.State.Modified
                || this.getShowDeleted() && state == Version.State.Deleted);
    }

    /**
     * Used to determine if we would like to see {@link Version.State#Deleted} versions
     * in the table model
     *
     * @return true if we would like to see {@link Version.State#Deleted} versions.
     */
    protected boolean getShowDeleted() {
        return false;
    }

    /**
     * Returns true if it should be allowed to add Multiple versions of the same object ( with different version ID's) to the table
     */
    protected boolean allowMultipleVersions() {
        return false;
    }

    public void setFilters(List<ResourceAcceptFilter<R>> filters) {
        this.filters = filters;
        fetchResourcesAsync();
    }

    public void setResourceTableListener(ResourceTableListener listener) {
        this.resourceTableListener = listener;
    }

    public void addAttributeHandler(ResourceAttribute<R> attribute) {
        if (attributeFactory != null) attributeFactory.addDefaultAttribute(attribute);
    }

    private boolean saveReportSelection() {
        // This is true only when the GUI property lists roles and the user has one of them.
        // Without the property, the report chosen in code is used.
        return Optional.ofNullable(serviceManager.getGuiProperty("saveReportSelectionRoles", null))
                .map(roles -> serviceManager.hasUserProfile(Arrays.asList(roles)))
                .orElse(false);
    }

    /**
     * Starts fetching the resources and selects the report to show from the factory.
     *
     * @param factory the factory providing the reports
     */
    private void setFactory(ResourceAttributeFactory<R> factory) {
        fetchResourcesAsync();

        boolean reportHardcodedInXML = true;
        if (reportId == null) {
            reportHardcodedInXML = false;
            reportId = pref.get("defaultreport", null);
        } else if (saveReportSelection()) {
            reportHardcodedInXML = false;
            // The stored selection overrides the given report id. The given id is used only when
            // nothing has been stored yet.
            reportId = pref.get("defaultreport", reportId);
        }

        if (reportId == null) {
            // Find first editable report

            for (ResourceReport<R> view : factory.getReports(Set.of(ResourceAttributeType.VIEW))) {
                if (view.isEditable()) {
                    reportId = view.getId();
                    setReport(reportId, view.getName());
                    break;
                }
            }
        } else if (reportHardcodedInXML) {
            setReport(reportId, reportId);
        } else {
            for (ResourceReport<R> view : factory.getReports(Set.of(ResourceAttributeType.VIEW))) {
                // tjekker om den aktuelle view er den view bundet til denne tabel, og sætter
                // denne view som den view der skal vises.
                if (reportId.equals(view.getId())) {
                    setReport(reportId, view.getName());
                    break;
                }

            }
            reportId = null;
        }
    }

    protected void setupEventHandlers() {
        if (eventChannel != null)
            eventChannel.addRefreshHandler(handleResourceUpdate);
        serviceManager.getPropertyService().resourceUpdated().addRefreshHandler(handlePropertyUpdate);
    }

    protected void removeEventHandlers() {
        if (eventChannel != null)
            eventChannel.removeRefreshHandler(handleResourceUpdate);
        serviceManager.getPropertyService().resourceUpdated().removeRefreshHandler(handlePropertyUpdate);

        removeAttributeRefreshListeners();
    }

    public void setReport(String reportId, String defaultName) {
        report = attributeFactory.getReport(reportId);

        // if report is missing then create an empty one :-(
        if (report == null) {
            report = new ResourceReport(reportId, reportId, true);
            attributeFactory.addReport((ResourceReport<R>) report);
        }
        setReport(report);
    }

    /**
     * Make sure to refresh the attribute. Tell all row to refresh the attribute
     *
     * @param attibuteId to refresh
     */
    public void refreshResource(String attibuteId, String resourceId) {

        // Remove the cashed value
        synchronized (cache) {
            Map<String, Object> m = cache.get(resourceId);
            if (m != null) {
                m.remove(attibuteId);
            }

            // insert a new requestid
            Map<String, Long> r = cacheUpdateRequestIds.get(resourceId);
            Long oldRequestid = r != null ? r.get(attibuteId) : null;
            // With no id yet, the next getValueAt creates one. There is nothing in flight to
            // invalidate.
            if (oldRequestid != null) {

                // create a requestid that is garantueed to be different than last.
                Long newRequestid = Math.max(System.currentTimeMillis(), oldRequestid + 1);

                r.put(attibuteId, newRequestid);
            }
        }

        // refresh the row that matches the resoruces
        refreshRow(resourceId);
    }

    /**
     * This must run while report still holds the same columns, because the attributes are looked
     * up through the current report.
     */
    private void removeAttributeRefreshListeners() {
        // Remove this model as listener from the attributes of the shown columns
        if (report != null)
            columnHandlers.stream()
                    .map(d -> report.getAttribute(d))
                    .filter(Objects::nonNull)
                    .forEach(a -> a.removeRefreshListener(this));
    }

    public void setReport(ResourceReport<? extends R> report) {
        if (report != null) {
            this.report = report;
            columnNames.clear();
            columnHandlers.clear();

            // Each column keeps its display name and attribute id at the same index. This model
            // listens to every shown attribute until removeAttributeRefreshListeners is called.
            for (ResourceAttribute<? extends R> a : report.getAttributes()) {
                columnNames.add(getAttributeName(a));
                columnHandlers.add(a.getId());
                a.addRefreshListener(this);
            }

            // A report without attributes still gets one placeholder column, so the table always
            // has at least one column.
            if (showMissingColumns() && columnNames.isEmpty()) {
                MissingColumnsAttribute<R> missingColumns = new MissingColumnsAttribute(report.getId());
                columnNames.add(getAttributeName(missingColumns));
                columnHandlers.add(missingColumns.getId());
                missingColumns.addRefreshListener(this);
            }

            fireTableStructureChanged();

            // remember the selected report
            pref.put("defaultreport", report.getId());
        }
    }

    /**
     * Used to determine if a table should show a placeholder attribute when no attributes has been defined in the defined report
     *
     * @return true if we should show a placeholder attribute.
     */
    protected boolean showMissingColumns() {
        return true;
    }

    public ResourceReport<? extends R> getReport() {
        return report;
    }

    public ResourceAttributeFactory<R> getAttributeFactory() {
        return attributeFactory;
    }

    protected boolean fetchResourcesCondition() {
        return true;
    }

    protected List<R> fetchResources() {
        if (resourceProvider != null) {
            return resourceProvider.getResources();
        } else {
            return List.of();
        }
    }

    protected void fetchResourcesAsync() {
        // Existing rows are cleared synchronously before the fetch starts, so stale rows are never
        // mixed with the new result.
        clearResourceList();

        new Thread() {
            public void run() {

                Stopwatch watch = Stopwatch.createStarted();

                if (resourceTableListener != null)
                    resourceTableListener.refreshStateChanged(true);

                try {
                    List<R> list = fetchResourcesCondition() ? fetchResources() : List.of();

                    // Rows are added on the event thread, after the listener may already have been
                    // told that refreshing is finished.
                    asyncAddToResourceLists(list);

                } catch (Exception ex) {
                    log.log(Level.WARNING, "Could not fetch resource ", ex);
                }

                if (resourceTableListener != null)
                    resourceTableListener.refreshStateChanged(false);

                watch.stop();

                serviceManager.logElapsedTime(watch, ResourceTableModel.this.getClass().getName(), "fetchResources");
            }
        }.start();

        fireTableDataChanged();
    }

    protected String getAttributeName(ResourceAttribute<? extends R> a) {
        return report.getAttributeNameKey(a.getId());
    }

    @Override
    public Class<?> getColumnClass(int col) {
        ResourceAttribute<? extends R> a = getResourceAttribute(col);
        return a != null ? a.getAttributeClass() : super.getColumnClass(col);
    }


    /**
     * This method is used to make sure the a fact is displayed in the table. The caller makes sure that a fact should be
     * displayed in this model/table, eg paidFacts is only displayed in one table
     *
     * @param facts to display in the model
     */
    protected synchronized void asyncAddToResourceLists(List<? extends R> facts) {
        // All table mutations are queued onto the event thread in the order they were received.
        SwingUtilities.invokeLater(() -> {
            facts.forEach(r -> addToResourceLists(r));
        });

    }

    protected synchronized void asyncAddToResourceLists(R fact) {
        SwingUtilities.invokeLater(() -> {
            addToResourceLists(fact);
        });

    }

    /**
     * Ensure that the fact is added into the resourceList. Also make sure that the table
     * is updated with the new resource, by firing a rows inserted event or refreshing its row
     *
     * @param fact the resource to add
     */
    private synchronized void addToResourceLists(R fact) {
        if (!acceptResource(fact)) {
            return;
        }

        // When several versions are allowed, the key is the id followed by the version id, so each
        // version becomes its own row. removeFromResourceLists must build the key the same way.
        String resourceId = (allowMultipleVersions()) ? fact.getId() + fact.getVersion().getId() : fact.getId();

        R prevFact = resources.get(resourceId);

        if (prevFact == null) {
            // Find location to insert fact,
            // for now just add it to the list
            synchronized (resourceRowIndex) {
                resourceList.add(resourceId);
                // The row index is the position at the end of resourceList. It stays valid for
                // appends, but not for removals.
                if (!resourceRowIndex.isEmpty())
                    resourceRowIndex.put(resourceId, resourceList.size() - 1);
            }

            resources.put(resourceId, fact);
            int rownumber = resourceList.size() - 1;
            updateNowOrLater(() -> fireTableRowsInserted(rownumber, rownumber));

            if (newResourceListener != null) {
                newResourceListener.accept(fact);
            }

        } else if (!fact.getVersion().isBefore(prevFact.getVersion())) { // Its allowed to update with identical events, for consistency sake
            // go here if: the fact being added is not older than the old fact

            // Update the new fact. Its a good idea to do this, for example in Transaction, this makes sure that the
            // finance of the transaction has the newest values instead of old values. Some values in finance are
            // not listenable
            resources.put(resourceId, fact);
            if (!prevFact.getVersion().equals(fact.getVersion())) {
                refreshRow(resourceId);
            }
        }
    }

    /**
     * Registrer a listener that is called every time a new resource is added to the model, i.e. after it has passed
     * the filters set with setFilters
     * <p>
     * Use this method with care, its not a good idea to make the eventdispatch thread wait for any big operations
     *
     * @param listener called with each new resource
     */
    public void setNewResourceMonitor(Consumer<R> listener) {
        newResourceListener = listener;
    }

    /**
     * Ensure that the fact is removed from the resourceList
     *
     * @param resource the resource to remove
     */
    protected synchronized void removeFromResourceLists(R resource) {
        String resourceId = (allowMultipleVersions()) ? resource.getId() + resource.getVersion().getId() : resource.getId();

        // Try to remove it from the map
        if (resources.remove(resourceId) != null) {
            // The index row is used only if it still points at this id. Otherwise the entry is
            // removed by value.
            int row = getRow(resourceId);
            if (row != -1 && Objects.equals(resourceId, resourceList.get(row))) {
                resourceList.remove(row);
            } else {
                resourceList.remove(resourceId);
            }
            // Removing a row shifts all later rows, so the whole index is dropped and rebuilt
            // lazily by getRow.
            resourceRowIndex.clear();
            updateNowOrLater(this::fireTableDataChanged);
        }
    }

    private void updateNowOrLater(Runnable f) {
        long now = System.currentTimeMillis();

        // Throttles immediate events to one per 100 ms. For example, inserts at t=0 and t=40 ms
        // give one immediate event for the first, and the second falls back to the delayed full
        // refresh.
        if (now - fireTableRowsInsertedLastFired < 100) {
            updateLater();
        } else {
            fireTableRowsInsertedLastFired = now;
            SwingUtilities.invokeLater(() -> {
                try {
                    f.run();
                } catch (Exception ex) {
                    log.log(Level.FINE, "Error firing updateNowOrLater event", ex);
                    // If firing fails, for instance because the row count moved on, a delayed full
                    // data change brings the view back in line.
                    updateLater();
                }
            });
        }
    }

    public void refreshRow(String resourceId) {
        int i = getRow(resourceId);
        if (i != -1) {
            // A known row triggers a delayed full table refresh, not a single-row event. Ids that
            // are not shown are ignored.
            updateLater();
        }
    }

    public int getRow(String resourceId) {
        synchronized (resourceRowIndex) {
            // An empty index means it was cleared and is rebuilt from resourceList. As a result, a
            // lookup on an empty table also rebuilds it, and it stays empty.
            if (resourceRowIndex.isEmpty()) {
                resourceRowIndex = IntStream.range(0, resourceList.size())
                        .boxed()
                        .collect(Collectors.toMap(resourceList::get, i -> i));
            }

            return resourceRowIndex.getOrDefault(resourceId, -1);
        }
    }

    /**
     * Clears internal caches. - Should be overriden to remove listerners that may exist on the resources
     */
    protected synchronized void clearResourceList() {
        resources.clear();
        resourceList.clear();
        resourceRowIndex.clear();

        synchronized (cache) {
            cache.clear();
            // Removing the request ids makes any worker that is still running discard its result.
            cacheUpdateRequestIds.clear();
        }

        fireTableDataChanged();
    }

    public synchronized void refreshAll() {
        // Only values are dropped, and request ids are kept. The next getValueAt therefore starts
        // workers whose ids still match.
        cache.clear();
    }

    public List<R> getResources() {
        return new ArrayList<>(resources.values());
    }

    public R getResource(int row) {
        return (row >= 0 && row < resourceList.size()) ? resources.get(resourceList.get(row)) : null;
    }

    @Override
    public String getColumnName(int column) {

        ResourceAttribute<? extends R> attr = getResourceAttribute(column);

        // Placeholder columns show a warning header and have no attribute set or attribute id.
        if (attr instanceof MissingColumnsAttribute) return GuiConstants.warning();

        return ReportConstants.translate(attributeFactory.getAttributeSetId(),
                columnNames.get(column),
                attr.isIdUsedAsText());
    }

    /**
     * Returns the AttributeSetID for the attribute that is returned for a given column
     */
    public String getColumnAttributeSetID(int column) {

        ResourceAttribute<? extends R> attr = getResourceAttribute(column);

        if (attr instanceof MissingColumnsAttribute) return null;

        return attributeFactory.getAttributeSetId();
    }

    /**
     * Returns the AttributeID for a certain column
     */
    public String getColumnAttributeID(int column) {

        ResourceAttribute<? extends R> attr = getResourceAttribute(column);

        if (attr instanceof MissingColumnsAttribute) return null;

        return columnNames.get(column);
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getRowCount() {
        // The resources map and resourceList hold the same keys, so either one gives the row
        // count.
        return resources.size();
    }

    public ResourceAttribute<? extends R> getResourceAttribute(int col) {
        String n = columnHandlers.get(col);
        ResourceAttribute<? extends R> a = n != null ? report.getAttribute(n) : null;
        // An id the report does not know yields a placeholder attribute, so callers never receive
        // null.
        return a != null ? a : new MissingColumnsAttribute(report.getId());
    }

    /**
     * Returns the the value that should be displayed in the given cell in the table. Note that if the given attribute
     * is annotated as being "cached" then a separate thread is used to calculate the attribute value and "hentes" is
     * displayed while waiting.
     */
    @Override
    public Object getValueAt(int row, int col) {
        final R r = getResource(row);
        if (r != null) {
            final ResourceAttribute attr = getResourceAttribute(col);

            if (attr.isCached()) {

                Object v = null;
                Long currentRequestersId = null;
                synchronized (cache) {
                    Map<String, Object> dk = cache.get(r.getId());

                    if (dk != null)
                        v = dk.get(attr.getId());

                    Map<String, Long> rid = cacheUpdateRequestIds.get(r.getId());

                    if (rid == null) {
                        rid = new HashMap<>();
                        cacheUpdateRequestIds.put(r.getId(), rid);
                    }

                    // The request id ties a background computation to one cell. The worker only
                    // computes and stores its result while this id is still current.
                    currentRequestersId = rid.get(attr.getId());

                    // first time get create a first requester id
                    if (currentRequestersId == null) {
                        currentRequestersId = System.currentTimeMillis();
                        rid.put(attr.getId(), currentRequestersId);
                    }
                }
                // A missing value starts a worker on every call until it is stored, but only the
                // worker holding the current id computes anything. In the meantime the placeholder
                // text is shown.
                if (v == null) {
                    TableModelWorker s = new TableModelWorker(attr, r, currentRequestersId);
                    s.execute();
                    v = "hentes";
                }

                return v;
            } else if (serviceManager.isGuiPropertyEnabled("clientAsyncValueAtWebRequestEnabled", true)){
                // This path is taken by default when the property is absent. It returns the
                // placeholder until the web request completes.
                return WebClient.requestSwingAsync(() -> attr.getAttribute(r), "hentes");
            } else {
                return attr.getAttribute(r);
            }
        }
        return null;
    }

    /**
     * Called when the table wants to display a Resource. It can be used to call some initialisation routine on the resource, that ensures data is fetched from
     * the server
     *
     * @param r the resource to display
     */
    protected void resourceSelected(R r) {
        // nop
    }

    private class TableModelWorker extends SwingWorker<Object, String> {

        private R r;
        private ResourceAttribute<R> attr;
        private Long myRequestId;

        public TableModelWorker(ResourceAttribute<R> attr, R r, Long currentRequestersId) {
            this.attr = attr;
            this.r = r;
            this.myRequestId = currentRequestersId;
        }

        @Override
        protected Object doInBackground() throws Exception {
            // Only calculate the attribute is this cached entry belong to the newest request
            // This method runs in a worker thread, therefore access to the request ids is synchronized
            log.log(Level.FINER, "TableModelWorker doInBackground() called");
            boolean isCurrentCached = false;
            synchronized (ResourceTableModel.this.cache) {
                Map<String, Long> rid = cacheUpdateRequestIds.get(r.getId());
                // Checked before the computation so that superseded requests skip the work
                // entirely.
                isCurrentCached = rid != null && Objects.equals(rid.get(attr.getId()), myRequestId);
            }

            //  Calculate the attibute if this requester was the last to register as wanting a calculated value
            Object v = isCurrentCached ? attr.getAttribute(r) : null;

            return v;
        }

        @Override
        protected void done() {
            log.log(Level.FINER, "TableModelWorker done() called");
            Object get = null;

            try {
                // get rethrows any exceptions that might have occured in doInBackground
                get = get();
            } catch (InterruptedException | ExecutionException e) {
                log.log(Level.WARNING, "Exception when getting result in SwingWorker done()" + e);
            }

            // Null results, including failures, are never cached. The cell is therefore requested
            // again on the next repaint.
            if (get != null) {
                boolean isCurrent = false;
                // Only store the calculated attribute IF this was the request that won the race
                synchronized (ResourceTableModel.this.cache) {

                    Map<String, Long> rid = cacheUpdateRequestIds.get(r.getId());
                    // Checked again after the computation, because refreshResource or
                    // clearResourceList may have changed or removed the id while it ran.
                    isCurrent = rid != null && Objects.equals(rid.get(attr.getId()), myRequestId);

                    if (isCurrent) {
                        Map<String, Object> dk = cache.get(r.getId());
                        if (dk == null) {
                            dk = new HashMap<String, Object>();
                            cache.put(r.getId(), dk);
                        }
                        dk.put(attr.getId(), get);
                    }
                }

                if (isCurrent) {
                    refreshRow(r.getId());
                }
            }
        }

    }

    /**
     * gets the report that should be used by the plugins to lookup data in the factory.
     */
    public ResourceReport<? extends R> getCurrentReport() {
        return report;
    }


    /**
     * Waits in steps of 250 ms before updating the table; if further updates are requested meanwhile, another step is waited.
     * <p>
     * This is needed because some models are connected to updates that might trigger several times every second and this way the table is not
     * updated 20 times a second
     */
    protected synchronized void updateLater() {
        updatePending = true;

        if (updateLaterThread == null) {
            updateLaterThread = new Thread(() -> {
                int counter = 0;
                // Each request made while sleeping sets the flag again and adds another 250 ms
                // step. For example, three requests within the first 250 ms give two sleeps (500
                // ms) and then a single data-changed event.
                while (updatePending) {
                    updatePending = false;
                    counter++;
                    try {
                        log.finest("Wait " + counter);

                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        log.log(Level.SEVERE, "Update thread unexpectedly interrupted " + e.getMessage(), e);
                        Thread.currentThread().interrupt();
                    }
                }
                log.fine("Executing delayed update after " + ((1000 * counter) / 1000) + " seconds");
                // Cleared before the event is posted, so a request arriving from now on starts a
                // new thread instead of being lost.
                updateLaterThread = null;

                SwingUtilities.invokeLater(this::myFireTableDataChanged);
            });
            updateLaterThread.start();
        }
    }

    private void myFireTableDataChanged() {
        // keep the selected rows selected across the data change
        List<String> s = null;
        // Selection is remembered by resource id, because row positions may change with the data
        // change.
        if (resourceTable != null) s = resourceTable.getSelectedResources()
                .stream()
                .map(r -> r.getId())
                .collect(Collectors.toList());

        fireTableDataChanged();

        if (resourceTable != null)
            resourceTable.addRowSelections(s);
    }

    /**
     * Used on table instantiation to prevent loss of refernce to table
     */
    public void setTable(ResourceTable<R> it) {
        resourceTable = it;
    }
}
