/*
 * Shows resources from a ResourceTableModel in a sortable Swing table, saves each column's width
 * in user preferences, and highlights or selects rows that belong to the family of the current
 * context resource. When a column is resized, a flag is set on a background thread, which writes
 * all widths at most once every five seconds. When a column is added, the stored widths are loaded
 * back. The static factory methods build a consumer and context listeners that compute target ids
 * with getHighLights and then apply highlighting, selection and scrolling on the Swing event
 * thread; isHighlighted exposes the resulting id set.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.tabs.cellrenderers.CellRendererComposedValue;
import dk.jalrolix.dispatch.gui.tabs.cellrenderers.DefaultResourceTableCellRenderer;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ComposedAttributeValue;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;

public class ResourceTable<R extends AbstractResource> extends JTable {

    protected final Logger log = Logger.getLogger(getClass().getName());
    /**
     * The preference node is named after the concrete runtime class, so subclasses keep separate
     * widths even when their generated keys are equal.
     */
    protected Preferences pref = LocalPreferences.userAndProductRoot().node(ResourceTable.this.getClass().getName());

    protected ResourceTableModel<R> model;

    /**
     * Background writer created per table; the constructor starts it and removeNotify stops it.
     */
    protected ResourceTable<R>.LazyColumnWidthStoreHandler lazyStorage = new LazyColumnWidthStoreHandler();

    /**
     * Holds resource ids rather than row indices, so highlights survive sorting and row reordering
     * in the model.
     */
    private Set<String> highlight = new HashSet<>();

    /**
     * May stay null; the header supplier in setModel then falls back to false.
     */
    private Supplier<Boolean> showHelp;

    public ResourceTable() {
        super();

        // With a row sorter, view and model row indices differ, so every lookup below converts
        // between them.
        this.setAutoCreateRowSorter(true);
        this.setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);

        // Field initializers have already run here, so columnListener and lazyStorage are non-null
        // when registered and started.
        getColumnModel().addColumnModelListener(columnListener);
        // Store column width changes after 5 second if there are any column change events
        lazyStorage.start();

        this.setDefaultRenderer(ComposedAttributeValue.class, new CellRendererComposedValue<>(this));
        this.setDefaultRenderer(Object.class, new DefaultResourceTableCellRenderer<>(this));
        // Boolean cells render as a check mark for true and an empty string for false, instead of
        // the default check box.
        this.setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (value instanceof Boolean) {
                    value = (Boolean.parseBoolean(value.toString()) ? "\u2713" : "");
                }
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });

    }

    public ResourceTable(ResourceTableModel<R> model) {
        this();
        setModel(model);

    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // close only clears the running flag; the thread returns at its next loop check and skips
        // any store still pending.
        lazyStorage.close();
    }

    public void setModel(ResourceTableModel<R> model) {
        // The field must be set before super.setModel, because that call rebuilds the columns and
        // fires columnAdded, which reads this.model in loadColumnWidths.
        this.model = model;
        super.setModel(model);
        model.setTable(this);
        // A new header is built for each model; showHelp is read on every call of the lambda, so
        // setShowHelp also takes effect after this point.
        this.setTableHeader(new ToolTipHeader(getColumnModel(), model, () -> Optional.ofNullable(showHelp).map(Supplier::get).orElse(false)));
    }

    protected R getSelectedResource() {
        int selectedRow = getSelectedRow();
        // Returns null when nothing is selected, where getSelectedRow gives -1.
        return selectedRow != -1 ? model.getResource(convertRowIndexToModel(selectedRow)) : null;
    }

    protected List<R> getSelectedResources() {
        // One resource per selected view row, in view order.
        return Arrays.stream(getSelectedRows()).map(this::convertRowIndexToModel).mapToObj(model::getResource).collect(Collectors.toList());
    }

    /**
     * Widths are applied only when the report's attribute count equals the column count, pairing
     * the i-th attribute with the i-th column; while columns are still being added the counts
     * differ and nothing happens, so the last addition applies all widths. Unstored keys default
     * to 100.
     */
    public void loadColumnWidths() {
        ResourceReport<? extends R> report = this.model.getReport();
        if (report != null) {
            int column = 0;
            if (report.getAttributes().size() == this.getColumnCount()) {
                for (ResourceAttribute<? extends R> attribute : report.getAttributes()) {
                    String key = getKey(model.getClass().getSimpleName(), report.getId(), attribute.getId());
                    int width = pref.getInt(key, 100);
                    this.getColumnModel().getColumn(column++).setPreferredWidth(width);
                }
            }
        }
    }

    /**
     * Runs on the background writer thread and saves the actual current widths, not the preferred
     * ones.
     */
    public void storeColumnWidths() {
        ResourceReport<? extends R> report = this.model.getReport();
        int column = 0;
        if (report.getAttributes().size() == this.getColumnCount()) {
            for (ResourceAttribute<? extends R> attribute : report.getAttributes()) {
                try {
                    int width = this.getColumnModel().getColumn(column++).getWidth();
                    String key = getKey(model.getClass().getSimpleName(), report.getId(), attribute.getId());
                    pref.putInt(key, width);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    log.log(Level.INFO, "Could not store table column widht: " + ex.getMessage());
                    log.log(Level.FINEST, "Could not store table column widht", ex);
                }
            }
        }

    }

    protected String getKey(String className, String report, String attribute) {
        // For example, model "OrderTableModel", report "r1" and attribute "name" give
        // "OrderTableModel#r1#name".
        String key = className + "#" + report + "#" + attribute;
        // A Java preference key must not be longer than 80 chars
        if (key.length() > 80) {
            // A 95-character key keeps characters 15 to 95, so the start of the class name is
            // dropped and the attribute id is kept.
            key = key.substring(key.length() - 80, key.length());
        }
        return key;
    }

    /**
     * Batches width saves: many margin events within one sleep period become a single write.
     */
    protected class LazyColumnWidthStoreHandler extends Thread {

        /**
         * Both flags are read and written only while holding this thread object's monitor.
         */
        boolean running = true;
        boolean requestStore = false;

        public void requestStore() {
            synchronized (this) {
                requestStore = true;
            }
        }

        public void close() {
            synchronized (this) {
                running = false;
            }
        }

        @Override
        public void run() {
            while (true) {
                boolean store;
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    // The flag is read and cleared under the lock, while the slow preference write
                    // happens outside it.
                    store = requestStore;
                    requestStore = false;
                }
                if (store) {
                    storeColumnWidths();
                }
                try {
                    // An interrupt only prints its trace; the loop continues until close is
                    // called.
                    sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    TableColumnModelListener columnListener = new TableColumnModelListener() {
        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {
        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            // Fires repeatedly while a column edge is dragged; each event only sets the flag.
            lazyStorage.requestStore();
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {
            // The listener is detached while loading, so the margin events caused by
            // setPreferredWidth don't schedule a save of the widths being restored.
            getColumnModel().removeColumnModelListener(columnListener);
            loadColumnWidths();
            getColumnModel().addColumnModelListener(columnListener);
        }
    };

    public void addRowSelections(List<String> resourceIds) {
        // Adds to the existing selection rather than replacing it.
        resourceIds.forEach(this::addRowSelection);
    }

    public void addRowSelection(String resourceId) {
        // The model row is range-checked before conversion; a negative view index means the sorter
        // filters the row out, and it is skipped.
        int row = model.getRow(resourceId);

        if (model.getRowCount() > row && row >= 0) {
            try {
                int rowView = this.convertRowIndexToView(row);
                if (rowView >= 0) {
                    this.addRowSelectionInterval(rowView, rowView);
                }
            } catch (IndexOutOfBoundsException ex) {
                log.log(Level.WARNING, "could not complete addRowSelection due to IndexOutOfBoundsException");
            }
        }
    }

    //Implement table cell tool tips.           
    @Override
    public String getToolTipText(MouseEvent e) {
        java.awt.Point p = e.getPoint();

        int row = rowAtPoint(p);
        int col = columnAtPoint(p);

        // Returns null outside any row, which suppresses the tooltip.
        R r = row != -1 ? model.getResource(convertRowIndexToModel(row)) : null;
        String tooltipText = null;
        if (r != null) {
            // The tooltip text comes from the column's attribute, evaluated for the row's
            // resource.
            ResourceAttribute<R> a = (ResourceAttribute<R>) model.getResourceAttribute(col);
            tooltipText = a.getToolTipText(r);
        }
        return tooltipText;
    }

    public void addRowHighlight(String resourceId) {
        this.highlight.add(resourceId);
        // Repainting lets renderers pick up the changed highlight set.
        repaint();
    }

    public void clearRowHighlight() {
        this.highlight.clear();
        repaint();
    }

    public boolean isHighlighted(int row) {
        // Takes a view row index and converts it to the model row before lookup.
        int modelRow = convertRowIndexToModel(row);
        R resource = model.getResource(modelRow);
        return resource != null && isHighlighted(resource);
    }

    public boolean isHighlighted(R resource) {
        return this.highlight.contains(resource.getId());
    }

    public void scrollToVisible(int rowIndex, int vColIndex) {
        // Does nothing unless the table sits directly in a viewport, such as inside a scroll pane.
        if (!(this.getParent() instanceof JViewport)) {
            return;
        }
        JViewport viewport = (JViewport) this.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = this.getCellRect(rowIndex, vColIndex, true);

        // The location of the view relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);

        // Scroll the area into view
        viewport.scrollRectToVisible(rect);
    }

    ///// Helper methods
    /**
     * Create a consumer that highlights resources in the table that has the
     * same family as the current context
     */
    public static <R extends AbstractResource> Consumer<R> getFamilyHighlightHandler(
            ServiceManager serviceManager,
            ResourceFamilyUtil<R> familyUtil,
            ResourceTable<R> table,
            ResourceFamilyMemberType type) {

        // The family ids are recomputed for every resource passed in; only the highlight itself is
        // deferred to the event thread.
        return resource -> {
            AbstractResource context = serviceManager.getCurrentContext();
            List<String> saIds = getHighLights(serviceManager, familyUtil, context, type);
            if (saIds.contains(resource.getId())) {
                SwingUtilities.invokeLater(() -> table.addRowHighlight(resource.getId()));
            }
        };
    }

    public static <R extends AbstractResource> ContextListener getFamilyHighlightContextListener(
            ServiceManager serviceManager,
            ResourceFamilyUtil<R> familyUtil,
            ResourceTable<R> table,
            ResourceFamilyMemberType type) {
        return new ContextListener() {
            @Override
            public void focusOn(AbstractResource resource, LocalDate date) {
                // Old highlights and selection are cleared at once on the calling thread; the new
                // ones are added later on the event thread.
                table.clearRowHighlight();
                table.clearSelection();
                List<String> saIds = getHighLights(serviceManager, familyUtil, resource, type);
                SwingUtilities.invokeLater(() -> {
                    saIds.forEach(table::addRowHighlight);
                    saIds.forEach(table::addRowSelection);
                    // getSelectedRow gives the lowest selected view row, so the view scrolls to
                    // the first selected family member.
                    int row = table.getSelectedRow();
                    table.scrollToVisible(row, 0);
                });
            }
        };
    }

    public static <R extends AbstractResource> ContextClearedListener getFamilyHighlightContextClearedListener(ResourceTable<R> table) {
        // Clears both highlighting and selection, whatever resource type was cleared.
        return resourceType -> {
            table.clearRowHighlight();
            table.clearSelection();
        };
    }

    /**
     * For a service visit, gets the service agreement ids of the visit's children and drops nulls.
     * For a service agreement, gets its parent id when type is Parent and it is a child, or its
     * children's ids when type is Child and it is a parent; otherwise only its own id. Any other
     * resource gives an empty list.
     */
    protected static <R extends AbstractResource> List<String> getHighLights(
            ServiceManager serviceManager,
            ResourceFamilyUtil<R> familyUtil,
            AbstractResource resource,
            ResourceFamilyMemberType type) {
        List<String> saIds;
        if (resource instanceof ServiceVisit) {
            // The empty list passed in is handed to requestSwingAsync together with the lookup.
            saIds = WebClient.requestSwingAsync(() -> {
                List<String> myIds = new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar()).getChildren((ServiceVisit) resource).stream()
                        .map(ServiceVisit::getServiceAgreementId).filter(Objects::nonNull).collect(Collectors.toList());
                return myIds;
            }, Collections.emptyList());
        } else if (resource instanceof ServiceAgreement) {
            // SA is child and type is parent: the target is its parent
            if (type == ResourceFamilyMemberType.Parent && ResourceFamilyUtil.isChild(resource)) {
                saIds = Arrays.asList(ServiceAgreementFamilyUtil.getParentId(resource));
                // SA is parent and type is child: the target is the children of the parent
            } else if (type == ResourceFamilyMemberType.Child && ResourceFamilyUtil.isParent(resource)) {
                saIds = ResourceUtil.getIds(familyUtil.getChildren((R) resource));
            } else {
                // Default is the resource
                saIds = Arrays.asList(resource.getId());
            }

        } else {
            saIds = Collections.emptyList();
        }
        return saIds;
    }

    /**
     * @return The resource attribute for the given column number
     */
    public ResourceAttribute<? extends R> getColumnAttribute(int column) {
        // The column index goes to the model unchanged.
        return model.getResourceAttribute(column);
    }

    /**
     * @return The model of the table
     */
    public ResourceTableModel<R> getResourceModel() {
        return model;
    }

    public void setShowHelp(Supplier<Boolean> showHelp) {
        this.showHelp = showHelp;
    }
}
