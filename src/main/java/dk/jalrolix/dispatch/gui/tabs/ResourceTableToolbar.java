/*
 * A Swing toolbar panel that sits above a resource table and controls it: it creates, copies and
 * deletes resources, chooses which report (column set) the table shows, filters rows by free text,
 * deleted state and resource group, exports, prints, and builds right-click menus. The constructor
 * installs a row sorter on the table, builds the buttons, fills the report combo from the model's
 * attribute factory, registers listeners, and places the components through the overridden add,
 * which can hide each one per configuration point. Text typed in the filter field goes through
 * formatSearchString into a list of case-insensitive patterns. A row is then shown only when
 * sortFilter accepts it and every pattern matches some column. Subclasses plug in behaviour
 * through the protected hooks such as resourceCreated, resourceCopied, resourceDeleted,
 * getPopupMenu and resourceClicked. dispose must be called to undo the registrations made in
 * setupEventHandlers and the constructor.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.attributes.editor.AttributeSelectionPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.gui.utils.ConfigurationManager;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ResourceTableToolbarConfiguration;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resource.ActivityLogAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.au.perpos.core.events.EventHandler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public abstract class ResourceTableToolbar<R extends AbstractResource> extends JPanel implements ResourceTableToolbarConfiguration, ResourceTableListener {

	protected JLabel filterLabel;
	protected JTextField filterText;

	protected JButton deletebutton;
	protected JButton createbutton;
	protected JButton copybutton;

	protected JLabel reportLable;
	protected JComboBox<ResourceReport<R>> reportCombo;
	protected JButton reportButton;
	protected JButton exportButton;
	protected JButton screenshotButton;
	protected JCheckBox includeDeleted;

	protected final ResourceTableModel<R> model;
	protected ResourceTable<R> table;
	protected ServiceManager serviceManager;
	protected final ResourceAttributeFactory<R> factory;
	/**
	 * Report the model held at construction; setFactory always keeps it in the combo even when
	 * includeReport would leave it out.
	 */
	private ResourceReport<? extends R> defaultReport;
	/**
	 * True while setFactory refills the combo, so the combo's action listener does not call
	 * setReport for each item added or removed.
	 */
	private boolean updatingReports;
	/**
	 * Prefix for configuration points checked in add, for example "PersonToolbar" giving
	 * "PersonToolbar.deleteButton".
	 */
	protected String configurationContext;
	/**
	 * Kept in a field so dispose can remove the same listener instance from the selection model.
	 */
	private ListSelectionListener selectionListener = arg -> resourceSelected(getSelectedResource());
	/**
	 * Assigned in the constructor because it reads factory, which is only set there.
	 */
	private final EventHandler<VersionRefreshResourceEvent<PropertySet>> propertyHandler;
	/**
	 * Re-runs the row filter whenever the resource group controller reports a change to the
	 * included groups.
	 */
	private ResourceGroupController.ReesourceGroupControllerListener updateFilterAction = () -> updateFilter();

    /**
     * When false, sortFilter lets every row through, but the text patterns in updateFilter still
     * apply.
     */
    protected boolean enableFiltering = true;
    protected boolean enableResourceGroupFilter = true;

	/**
	 * Same instance is added in setupEventHandlers and removed in removeEventHandlers.
	 */
	private MouseListener mouseListener = new MouseAdapterExtension();
					
	public ResourceTableToolbar(ResourceTable<R> table, ResourceTableModel<R> tableModel, ServiceManager serviceManager) {
		// Anonymous subclasses have an empty simple name, so the named superclass is used instead;
		// new PersonToolbar(...){...} gets the context "PersonToolbar".
		if (getClass().getSimpleName().isEmpty()){
			configurationContext = getClass().getSuperclass().getSimpleName();
		}else{
			configurationContext =getClass().getSimpleName();
		}

		this.serviceManager = serviceManager;
		this.table = table;
		this.model = tableModel;
		this.defaultReport = this.model.getReport();
		this.factory = this.model.getAttributeFactory();

		// Rebuilds the report combo when the property set behind this table's factory is updated,
		// so newly defined reports appear; updates to other property sets are ignored.
		propertyHandler = (source, e) -> {
			PropertySet ps = (PropertySet) ((VersionResource) e.getValue()).getResource();
			if (ps.getId().equals(factory.getPropertySetId())) {
				setFactory();
			}
		};

		table.getSelectionModel().addListSelectionListener(selectionListener);
		// The sorter is installed before any filter is set, because updateFilter and setReport
		// cast and use table.getRowSorter() and would fail without it.
		table.setRowSorter(new TableRowSorter<>(tableModel));
		table.setRowHeight(20);

		setLayout(new FlowLayout(FlowLayout.LEFT));
		createbutton = createButton(GuiConstants.create(), getCreateAction());
		copybutton = createButton(GuiConstants.copy(), getCopyAction());
		// Copy and delete start disabled and are enabled by resourceSelected once a row is
		// selected.
		copybutton.setEnabled(false);
		deletebutton = createButton(GuiConstants.delete(), getDeleteAction());
		deletebutton.setEnabled(false);
		reportLable = new JLabel("    "+ GuiConstants.view());

		// Must run before setComponentList so reportCombo is non-null when add looks it up in its
		// map.
		setReportCombo();

		reportButton = getReportEdit();

		includeDeleted = new JCheckBox(GuiConstants.showDeleted());
		includeDeleted.addActionListener(arg -> updateFilter());
		filterLabel = new JLabel(GuiConstants.searchFilter()+": ");
        filterText = new JTextField("");
        filterText.setPreferredSize(new Dimension(200,(int) filterText.getPreferredSize().getHeight()));
        // The filter is re-applied on every key release, so results update while typing.
        filterText.addKeyListener(new KeyAdapter() {
			@Override public void keyReleased(KeyEvent arg0) {
				updateFilter();				
			}});

        exportButton = createButton(GuiConstants.export(), getActionExportListener());
		screenshotButton = createButton(GuiConstants.print(), e -> printScreenshot());

		table.setShowHelp(() -> serviceManager.isFilterEnabled("showHelp"));

		setupEventHandlers();

		// Placed last so every field used as a key in add is already assigned; copybutton,
		// screenshotButton and includeDeleted are created but not placed here, and a subclass can
		// insert them with addToComponentList.
		setComponentList(List.of(createbutton, deletebutton, filterLabel, 
	            filterText, reportLable, reportCombo, reportButton,exportButton));
	}

	protected void resourceSelected(R c) {
		copybutton.setEnabled(c != null);
        deletebutton.setEnabled(c != null);
	}

	/**
	 * Clears the panel and re-adds each component through the overridden add, so
	 * configuration-point checks run again, then re-applies the row filter.
	 */
	protected final void setComponentList(List<Component> components) {
		removeAll();
		components.forEach(this::add);
		updateFilter();
	}

	/**
	 * Only components currently in the panel are returned; ones hidden by add are not part of this
	 * list.
	 */
	protected final LinkedList<Component> getComponentList() {
		return new LinkedList<>(List.of(getComponents()));
	}

	protected final void addToComponentList(Component insert, Component after) {
		LinkedList<Component> list = getComponentList();
		// If after is not in the panel, indexOf gives -1 and insert goes to the front at index 0.
		list.add(list.indexOf(after) + 1, insert);
		setComponentList(list);
	}

	/**
	 * Appends after the existing components without clearing the panel first.
	 */
	protected final void addToComponentList(List<Component> components) {
		components.forEach(this::add);
		updateFilter();
	}

	/**
	 * Undoes setupEventHandlers and the constructor's selection listener; the row sorter stays
	 * installed on the table.
	 */
	public void dispose() {
		removeEventHandlers();
		table.getSelectionModel().removeListSelectionListener(selectionListener);
	}

	private void setupEventHandlers() {
		serviceManager.getPropertyService().resourceUpdated().addRefreshHandler(propertyHandler);
		serviceManager.getResourceGroupController().addListener(updateFilterAction);
		table.addMouseListener(mouseListener);
		model.setupEventHandlers();
	}

	private void removeEventHandlers() {
		serviceManager.getPropertyService().resourceUpdated().removeRefreshHandler(propertyHandler);
		serviceManager.getResourceGroupController().removeListener(updateFilterAction);
		table.removeMouseListener(mouseListener);
		model.removeEventHandlers();
	}

	/**
	 * Looks up an optional configuration registered under the full class name; any failure is
	 * printed and gives null, which makes the action getters fall back to this class's own
	 * listeners.
	 */
	private ResourceTableToolbarConfiguration getConfiguration(){
		try {
			return (ResourceTableToolbarConfiguration)ConfigurationManager.getElement(getClass().getName());
		}catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps each known toolbar field to its configuration point name so the three-argument add can
	 * check it; a component not in the map gets a null point and is always added.
	 */
	@Override
	public Component add(Component comp){
		Map<Object,String> map = new HashMap<>();
		map.put(deletebutton,"deleteButton");
		map.put(createbutton,"createButton");
		map.put(copybutton,"copyButton");
		map.put(reportLable,"reportLabel");
		map.put(reportCombo,"reportCombo");
		map.put(reportButton,"reportButton");
		map.put(exportButton,"exportButton");
		map.put(screenshotButton,"screenshotButton");

		return add(comp,map.get(comp),true);
	}

	/**
	 * Users with the admin profile always see every component; for others, a component with a
	 * configuration point is added only when the service manager enables that point, optionally
	 * prefixed with configurationContext. A hidden component is returned without being added, so
	 * callers cannot tell from the return value.
	 */
	public Component add(Component comp, String configurationPoint, boolean postfix){
		if (configurationPoint != null && !serviceManager.hasAdminProfile()) {
			String cp = postfix ? configurationContext+"."+configurationPoint : configurationPoint;
			if (serviceManager.isContextPointEnabled(cp)) {
				return super.add(comp);
			}
			else  {
				return comp;
			}
		}
		else {
			return super.add(comp);
		}
		
	}

	/**
	 * A listener from the external configuration takes precedence; the toolbar's own
	 * implementation is used only when no configuration is found.
	 */
	private ActionListener getDeleteAction(){
		return Optional.ofNullable(getConfiguration()).map( c -> c.getActionDeleteListener(this)).orElseGet(() -> getActionDeleteListener(this));
	}

	public ActionListener getCreateAction(){
		return Optional.ofNullable(getConfiguration()).map( c -> c.getActionCreateListener(this, table, serviceManager)).orElseGet(() -> getActionCreateListener(this, table, serviceManager));
	}

	public ActionListener getCopyAction(){
		return Optional.ofNullable(getConfiguration()).map( c -> c.getActionCopyListener(this, table, serviceManager)).orElseGet(() -> getActionCopyListener(this, table, serviceManager));
	}



	/**
	 * Prints the table scaled to page width in monochrome landscape, showing the print dialog
	 * first; with interactive set to false the print job runs without a progress dialog. Printer
	 * errors are only written to the console.
	 */
	protected void printScreenshot() {
		HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		attr.add(Chromaticity.MONOCHROME);
		attr.add(OrientationRequested.LANDSCAPE);
		try {
			table.print(JTable.PrintMode.FIT_WIDTH,null,null,true,attr,false);
		} catch (PrinterException e1) {
			e1.printStackTrace();
			System.out.println(e1);
		}	
	}

	/**
	 * Returns an empty menu by default; mousePressed appends its own entries to whatever is
	 * returned here, and a null result suppresses the popup.
	 */
	protected JMenu getPopupMenu(R resource) {	//just a single resource
		return new JMenu();
	}

	/**
	 * Menu used for shift-right-click on a multi-row selection; mousePressed only shows it when it
	 * has at least one item.
	 */
	protected JMenu getPopupMenu(List<R> resources) {
		JMenu popupMenu = new JMenu();
		ActionUtil.popupAdd(popupMenu, "resourceGroupUpdate", resources, GuiConstants.resourceGroup(), null, null);
		return popupMenu;
	}

	/**
	 * Deletes through the resource service for the resource's concrete class, using a version
	 * modifier obtained for the resource's own version.
	 */
	protected void resourceDeleted(R r) {
		Version v = r.getVersion();
		VersionModifier vm = serviceManager.getVersionModifier(v);
		serviceManager.getResourceService(r.getClass()).deleteResource(r.getId(), vm);
	}

	protected void resourceCreated() {}
	
	protected void resourceCopied(R r) {
	}

	protected void resourceSelected(R r, MouseEvent e){
	}

	protected void resourceClicked(R r, MouseEvent e){
	}


	/**
	 * The dialog edits view reports by default; an admin holding Alt while clicking edits editor
	 * attributes instead. The report currently chosen in the combo is preselected in the dialog.
	 */
	protected JButton getReportEdit(){
		JButton reportButton = new JButton(GuiConstants.edit_views());
		reportButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				ResourceAttributeType type = ResourceAttributeType.VIEW;
				if (serviceManager.hasAdminProfile()) {
					if (KeyboardUtil.isAltPressed()) {
						type = ResourceAttributeType.EDITOR;
					}
				}
				
				AttributeSelectionPanel panel = new AttributeSelectionPanel<R>(ResourceTableToolbar.this,serviceManager, model.getResourceType(), type, excludeAttributesGroups());				
				if(reportCombo.getSelectedItem()!=null) {
					panel.setSelectedReport(((ResourceReport<R>) reportCombo.getSelectedItem()).getId());
				}
				panel.setVisible(true);
			}
		});
		if (serviceManager.hasAdminProfile()) {
			reportButton.setToolTipText("Press alt to set up dialogs");
		}
		return reportButton;
	}

	protected Set<ResourceAttributeGroup> excludeAttributesGroups(){
		return Set.of();
	}
 
	protected void setReportCombo(){
		reportCombo = new JComboBox<>();
		setFactory();
		// Ignores events fired while setFactory is refilling the combo and events that leave no
		// selection.
		reportCombo.addActionListener(e -> {
			if (!updatingReports && reportCombo.getSelectedItem() != null) {
				setReport((ResourceReport<R>)reportCombo.getSelectedItem());
			}
		});
	}

	/**
	 * Keeps the current report selected across a refill: it is taken from the model first, and
	 * from the combo when the model has none.
	 */
	protected void setFactory(){
		ResourceReport<R> current = Optional.ofNullable((ResourceReport<R>) model.getCurrentReport()).orElseGet(() -> (ResourceReport<R>) reportCombo.getSelectedItem());
		ResourceReport<R> selected = null;
		// Set before removeAllItems, because clearing and adding items fires combo action events
		// that must not reach setReport.
		updatingReports = true;
		reportCombo.removeAllItems();
		for(ResourceReport<R> report: factory.getReports(Set.of(ResourceAttributeType.VIEW))) {

			// Only editable VIEW reports are offered; a non-editable report is skipped even when
			// it is the default or the current one.
			if (!report.isEditable()) continue;

			if(AttributeSelectionPanel.includeReport(serviceManager,report)||
					report.equals(defaultReport)||
					report.equals(current)) {
				reportCombo.addItem(report);
				if (report.equals(current)) selected = report;
			}
		}
		// Re-applying the kept report rebuilds the table columns from the refreshed definition.
		// When it is gone, the combo is left without a selection but the model keeps its old
		// report.
		if (selected != null){
			reportCombo.setSelectedItem(selected);
			setReport(selected);
		}else{
			reportCombo.setSelectedItem(null);
		}
		updatingReports = false;
	}

	/**
	 * Walks the table in view order, so the result reflects the current sort and filter, with each
	 * view row converted to its model row.
	 */
	protected List<R> getVisibleResources(){
		List<R> visibles = new ArrayList<>();
		for(int row =0; row< table.getRowCount(); row++){
			R ic = model.getResource(table.convertRowIndexToModel(row));
			visibles.add(ic);
		}
		return visibles;
	}

	/**
	 * View indices from the selection are converted through the row sorter, because the model
	 * index differs from the view index once sorting or filtering is active.
	 */
	protected List<R> getSelectedResources(){
		int[] indexes = table.getSelectedRows();
		List<R> resources = new ArrayList<>(indexes.length);
		for(int i : indexes){
			resources.add(model.getResource(table.getRowSorter().convertRowIndexToModel(i)));
		}
		return resources;
	}

	/**
	 * getSelectedRow gives the first selected view row, or -1 with no selection, which yields
	 * null.
	 */
	public R getSelectedResource(){
		int i = table.getSelectedRow();
		return i != -1 ? model.getResource(table.getRowSorter().convertRowIndexToModel(i)) : null;
	}
    
    /**
     * An id the factory does not know is ignored; otherwise only the combo selection changes, and
     * its action listener applies the report to the model and table.
     */
    public void setReport(String reportId) {
    	ResourceReport<R> r = model.getAttributeFactory().getReport(reportId);
    	if(r!=null) {
    		reportCombo.setSelectedItem(r);
    	}
	}
    
    protected ResourceReport<? extends R> getCurrentReport() {
    	return model.getReport();
    }

    /**
     * After swapping the model's report the table columns are rebuilt and the rows sorted
     * ascending on the first column; with no columns the sort keys are cleared, since a key for
     * column 0 would not exist.
     */
    protected void setReport(ResourceReport<? extends R> report) {
    	model.setReport(report);
    	table.createDefaultColumnsFromModel();
    	ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<>();
    	if (model.getColumnCount() > 0) {
    		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		}
    	table.getRowSorter().setSortKeys(sortKeys);
    }

	protected JButton createButton(String label,ActionListener onClickListener){
		JButton button = new JButton(label);
		button.addActionListener(onClickListener);

		return button;
	}

	protected JCheckBox getIncludeDeleted(){
		return includeDeleted;
	}

	/**
	 * Row test applied before any text matching: deleted resources are shown only when the
	 * checkbox is ticked, and with the group filter on, only resources the resource group
	 * controller includes are shown.
	 */
	protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
        if (!enableFiltering) return true;
        R r = model.getResource(entry.getIdentifier());
        boolean includeDeletedEntries = includeDeleted.isSelected();
		boolean isEntryDeleted  = r.getVersion().getState() == Version.State.Deleted;
		boolean shouldIncludeResource = !enableResourceGroupFilter || serviceManager.getResourceGroupController().isIncluded(r);
		return (includeDeletedEntries || !isEntryDeleted)
                        && shouldIncludeResource;
    }

    public void enableFiltering(boolean enabled) {
        this.enableFiltering = enabled;
    }

    public void enableResourceGroupFilter(boolean enabled){
    	this.enableResourceGroupFilter = enabled;
	}

    /**
     * Commas typed by the user are treated like "&&", so "foo, bar" becomes "foo&& bar", and
     * formatSearchString turns that into two patterns that must both match. A null filterText
     * counts as empty text.
     */
    public void updateFilter(){
        String text = filterText != null ? filterText.getText() : "";
        List<Pattern> patterns = formatSearchString(text.replaceAll(",","&&"));
        try{
            ((TableRowSorter)table.getRowSorter()).setRowFilter(new RowFilter() {
                @Override
                public boolean include(RowFilter.Entry entry) {
                    if (!sortFilter(entry)) return false;

                    // Null patterns mean the filter text was empty, so only the sortFilter checks
                    // apply.
                    if (patterns == null) return true;
                    return patterns.stream().allMatch( p -> anyColumnMatch(p,entry));
                }
            });
        }catch (PatternSyntaxException pse ) {
            System.err.println("Bad regex pattern");
        }catch (Exception ex){
			ex.printStackTrace();
			ClientLogService logger = serviceManager.getClientLogger();
			if (logger != null) logger.exception(ResourceTableToolbar.class.getName(),ex);
		}
    }

	/**
	 * Matches anywhere inside the cell text using find, so "ann" matches a cell holding "Joanna";
	 * a row passes if any one of its columns matches.
	 */
	private static boolean anyColumnMatch(Pattern p, RowFilter.Entry<?, ?> entry) {
		for (int i = 0; i < entry.getValueCount(); i++) {
			String s = entry.getStringValue(i);
			if (p.matcher(s).find()) return true;
		}
		return false;
	}

	/**
	 * Turns search text into regex patterns: "&&" separates terms that must all match and "//"
	 * separates alternatives inside one term. For example "a // b" becomes "a//b" and then one
	 * pattern "(?:a)|(?:b)". Returns null for text that is empty after cleanup.
	 */
	public static List<Pattern> formatSearchString(String searchString) {
		List<Pattern> patterns;
		// Spaces around the separators are removed first so they do not become part of a term.
		String text = searchString.replaceAll("\\s*//\\s*","//");
		text = text.replaceAll("\\s*&&\\s*","&&");
		// Backslashes are doubled before any other escaping; done later, this step would also
		// double the backslashes added by the escapes below.
		text = text.replaceAll("\\\\","\\\\\\\\");
		text = text.replaceAll("\\(","\\\\(");
		text = text.replaceAll("\\)","\\\\)");
		text = text.replaceAll("\\?","\\\\?");
		text = text.replaceAll("\\*","\\\\*");
		text = text.replaceAll("\\$","\\\\\\$");
		text = text.replaceAll("\\!","\\\\!");
		text = text.replaceAll("\\+","\\\\+");
		text = text.replaceAll("\\-","\\\\-");
		text = text.replaceAll("\\{","\\\\{");
		text = text.replaceAll("\\}","\\\\}");
		text = text.replaceAll("\\[","\\\\[");
		text = text.replaceAll("\\]","\\\\]");
		text = text.replaceAll("\\<","\\\\<");
		text = text.replaceAll("\\>","\\\\>");
		text = text.replaceAll("\\=","\\\\=");
		text = text.replaceAll("\\^","\\\\^");
		text = text.replaceAll("\\|","\\\\|");
		// Trailing separators and spaces from a half-typed query are dropped, so "foo&&" or
		// "foo//" search for just "foo".
		text = text.replaceAll("/+$","");
		text = text.replaceAll("&+$","");
		text = text.replaceAll("\\s+$","");
		// Runs of inner whitespace match any run of whitespace, so "new york" also finds "new
		// york"; trailing whitespace was removed above so no trailing \s+ is required.
		text = text.replaceAll("\\s+","\\\\s+");

		// Runs after escaping because the parentheses, brackets and bar added here must stay regex
		// syntax. "å" and "aa" are made to match each other in any case, so "aarhus" becomes
		// "([åÅ]|aa)rhus" and matches both spellings.
		text = text.replaceAll("[æÆ]","[æÆ]");
		text = text.replaceAll("[øØ]","[øØ]");
		text = text.replaceAll("[åÅ]","([åÅ]|aa)");
        text = text.replaceAll("aa|Aa|AA|aA","([åÅ]|aa)");

        if (text.length() != 0) {
            patterns = getAndRegex(text);
        } else {
            patterns = null;
        }
		return patterns;
	}

	/**
	 * Each "&&" term becomes its own pattern compiled with CASE_INSENSITIVE, so include() requires
	 * all of them to match.
	 */
	private static List<Pattern> getAndRegex(String text) {
		return Pattern.compile("&&").splitAsStream(text).map(ResourceTableToolbar::getOrRegex)
				.map(p -> Pattern.compile(p,Pattern.CASE_INSENSITIVE)).collect(Collectors.toList());
	}

	/**
	 * Wraps each "//" alternative in a non-capturing group before joining with "|", so an
	 * alternative with inner whitespace tokens stays a single unit.
	 */
	private static String getOrRegex(String p){
		return Pattern.compile("//").splitAsStream(p).map(a -> "(?:"+a+")")
				.collect(Collectors.joining("|"));
	}

	public ActionListener getActionExportListener(){
		return new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				exportResources();
			}
		};		
	};


	/**
	 * Exports the resources with the attributes of the report, e.g. a phone list, in the format
	 * of the table export.
	 */
	public static <T extends AbstractResource> void exportResources(List<T> resources, ResourceReport<T> report, ServiceManager serviceManager) {
		String separator = serviceManager.getGuiProperty("VALUE_SEPARATOR", "\t");
		String fileExtension = serviceManager.getGuiProperty("REPORT_FILE_EXTENSION", "xls");
		String reportReader = serviceManager.getGuiProperty("REPORT_READER", "Excel");
		String encoding = serviceManager.getGuiProperty("ENCODING", "windows-1252");
		String dotExtension = "."+fileExtension;

		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new FileNameExtensionFilter(reportReader+" files",fileExtension));
		if (report == null || fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File exportFile = fc.getSelectedFile();
		// The configured extension is appended when missing, so with the default settings "phones"
		// is saved as "phones.xls".
		if (!exportFile.getName().endsWith(dotExtension)) {
			exportFile = new File(exportFile.getParentFile(),exportFile.getName()+dotExtension);
		}
		try (OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(exportFile),encoding)) {
			StringBuffer sb = new StringBuffer();
			for (ResourceAttribute<T> a : report.getAttributes()) {
				sb.append(ReportConstants.translate(null, report.getAttributeNameKey(a.getId()))).append(separator);
			}
			sb.append("\n");
			f.write(sb.toString());
			for (T r : resources) {
				sb = new StringBuffer();
				for (ResourceAttribute<T> a : report.getAttributes()) {
					Object o = a.getAttribute(r);
					if (o!=null) {
						sb.append(o.toString().replace("\n", " ").replace(separator, " "));
					}
					sb.append(separator);
				}
				sb.append("\n");
				f.write(sb.toString());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Exports what the table currently shows: columns in their on-screen order, mapped to model
	 * columns for the header, and only the rows left after sorting and filtering. Cancelling the
	 * dialog writes nothing.
	 */
	public void exportResources() {

		String separator  =serviceManager.getGuiProperty("VALUE_SEPARATOR", "\t");
		String fileExtension = serviceManager.getGuiProperty("REPORT_FILE_EXTENSION", "xls");
		String reportReader = serviceManager.getGuiProperty("REPORT_READER", "Excel");

		String encoding = serviceManager.getGuiProperty("ENCODING", "windows-1252");
		String dotExtension = "."+fileExtension;

		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new FileNameExtensionFilter(reportReader+" files",fileExtension));
		int returnVal = fc.showSaveDialog(null);
		File exportFile = null;

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			exportFile = fc.getSelectedFile();
			if (!exportFile.getName().endsWith(dotExtension)) {
				exportFile = new File(exportFile.getParentFile(),exportFile.getName()+dotExtension);
			}
		}
		if (exportFile != null) {
			try {
				OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(exportFile),encoding);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < table.getColumnCount(); i++) {
					sb.append(model.getColumnName(table.convertColumnIndexToModel(i))).append(separator);
				}
				sb.append("\n");
				f.write(sb.toString());
				// getValueAt uses view indices, so the rows come out in the displayed order.
				for (int i = 0; i < table.getRowCount(); i++) {
					sb = new StringBuffer();
					for (int j = 0; j < table.getColumnCount(); j++) {
						Object o = table.getValueAt(i, j);
						if (o!=null) {
							sb.append(o.toString().replace("\n", " ").replace(separator, " "));
						}
						sb.append(separator);
					}	
					sb.append("\n");
					f.write(sb.toString());
				}
				f.close();
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
				
		}
	}

	/**
	 * Default create action; it only calls the resourceCreated hook, which does nothing unless a
	 * subclass overrides it.
	 */
	@Override
	public ActionListener getActionCreateListener(JComponent parent, JTable table, ServiceManager serviceManager) {
		return e -> resourceCreated();
	}

	@Override
	public ActionListener getActionCopyListener(JComponent parent, JTable table, ServiceManager serviceManager) {
		return e -> resourceCopied(getSelectedResource());
	}

	/**
	 * Asks for confirmation separately for each selected resource. The options array puts "remove"
	 * first, so its index 0 equals YES_OPTION, while "cancel" or closing the dialog gives a
	 * different value. A failed delete shows an error and the loop goes on with the next resource.
	 */
	@Override
	public ActionListener getActionDeleteListener(JComponent parent) {
		return e -> getSelectedResources().forEach(r -> {
			if (r !=null) {
				String[] options = {GuiConstants.remove(), GuiConstants.cancel()};
				int op = JOptionPane.showOptionDialog(table, GuiConstants.delete()+" \""+r.toString()+"\"", GuiConstants.delete(),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null, options, null);

				if (op == JOptionPane.YES_OPTION) {
					try {
						resourceDeleted(r);
					}catch (Exception e1){
						e1.printStackTrace();
						JOptionPane.showMessageDialog(table, GuiConstants.errorDeletingResource(), r.toString(), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
	}

	/**
	 * Disables every toolbar component while a refresh runs, and enables all of them again
	 * afterwards.
	 */
	@Override
	public void refreshStateChanged(boolean isRunning) {
		for (Component c : getComponents()){
			c.setEnabled(!isRunning);
		}
	}

	/**
	 * Builds the context menus and handles highlighting and double clicks on the table; clicks
	 * outside any row are ignored.
	 */
	private final class MouseAdapterExtension extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			e.consume();
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			e.consume();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			int row = table.rowAtPoint(e.getPoint());
			if (row == -1) return;

			R r = model.getResource(table.convertRowIndexToModel(row));

			if (r!=null) {
				// Menus appear only on a row that is already selected; a right-click on an
				// unselected row falls through and does nothing, because the else branch handles
				// only the left button.
				if ((SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) && table.isRowSelected(row)) {

					// With Shift held the subclass menu is skipped and only the multi-selection
					// menu below is offered.
					JMenu menu = e.isShiftDown() ? new JMenu() :getPopupMenu(r);

					if(menu != null) {
						int column = table.columnAtPoint(e.getPoint());
						int modelColumn = table.convertColumnIndexToModel(column);
						@SuppressWarnings("unchecked")
						ResourceAttribute<R> a = (ResourceAttribute<R>) table.getResourceModel().getResourceAttribute(modelColumn);

						if (e.isShiftDown()) {

							List<R> list = new LinkedList<>(table.getSelectedResources());
							JMenu multiMenu = getPopupMenu(list);

							if (multiMenu.getItemCount() > 0) {
								multiMenu.setText("ADVARSEL: udfør på alle valgte");
								menu.add(multiMenu);
							}
						}else {
							table.clearSelection();
							table.addRowSelection(r.getId());
							ActionUtil.popupAdd(menu, "requestExternalResourceUpdate", r,GuiConstants.updateExternalRessource());
							JMenuItem menuItem = a.getMenuItem(r);
							if (menuItem != null) {
								menu.add(menuItem);
							}

						}

						// Alt adds diagnostic entries: the raw resource behind the clicked column
						// for each selected row, the activity log when the column or the row
						// provides one, and a delete-history action.
						if (e.isAltDown()) {

							menu.addSeparator();
							int col = table.columnAtPoint(e.getPoint());
							@SuppressWarnings("unchecked")
							ResourceAttribute<R> attribute = (ResourceAttribute<R>) table.getColumnAttribute(col);

							List<AbstractResource> list = table.getSelectedResources().stream()
									.map(attribute::getShowRawResource).collect(Collectors.toList());
							ActionUtil.popupAdd(menu, "resourceShowRaw", list, "Raw", null, ResourceTableToolbar.this);

							ActivityLog al = null;
							if (a instanceof ActivityLogAttribute) {
								al = ((ActivityLogAttribute) a).getActivityLog(r);

							} else if (r instanceof ActivityLog) {
								al = (ActivityLog) r;
							}

							if (al != null) {
								ActionUtil.popupAdd(menu, "resourceShowRaw", al, "Raw ActivityLog", null, ResourceTableToolbar.this);
							}

							ActionUtil.popupAdd(menu, "deleteHistory", r);

						}

						menu.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
					}
                } else {
                    // A single left press on an unselected row replaces the highlight with this
                    // row and calls the resourceSelected hook.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                        table.clearRowHighlight();
                        table.addRowHighlight(r.getId());
                        resourceSelected(r,e);
                    }
                }
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Uses the selected row rather than the clicked point, so a double click always acts
			// on the current selection.
			int row = table.getSelectedRow();
			if (e.getButton() == MouseEvent.BUTTON1 && row != -1) {
				row = table.convertRowIndexToModel(row);
				R r = model.getResource(row);
				if (e.getClickCount() == 2) {
					resourceClicked(r,e);
				}
			}
		}
	}

}
