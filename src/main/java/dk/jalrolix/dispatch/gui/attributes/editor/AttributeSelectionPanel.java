package dk.jalrolix.dispatch.gui.attributes.editor;

import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.HelpUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeGroup;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.UnknownAttribute;
import dk.jalrolix.dispatch.version.AbstractNamedResource;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * GUI to edit the reports (views or editors) of a resource type.
 * 
 * Each attribute has a combo box selecting its position in the selected report;
 * selecting "-" removes the attribute from the report.
 * 
 * To edit a report, select it from the drop-down list. To save the changes, press
 * "update".
 * 
 * Pressing "remove" will delete the selected report. The "create" button asks for a
 * name and adds an empty report to the drop-down list.
 */
public class AttributeSelectionPanel<R extends AbstractResource> extends ResourceDialog<R> {

	JComboBox<ResourceReport<R>> reportCombo = new JComboBox<>();

	JButton newReport = new JButton(GuiConstants.create());

	JButton deleteReport = new JButton(GuiConstants.remove());

	Map<String, ResourceReport<R>> reportMap = new TreeMap<>();

	Map<String, JComboBox<Object>> attributeCombos = new TreeMap<>();

	/**
	 * This holds the ids that reports use but that the factory no longer defines for this report
	 * type. Such attributes skip the filters in setupAttributes.
	 */
	Set<String> unknownAttributes = new HashSet<>();

	/**
	 * This holds the attribute ids of the edited report in report order. Position k in a combo is
	 * index k-1 here.
	 */
	LinkedList<String> ordered = new LinkedList<>();

	ResourceReport<R> currentReport;

	private JTextField reportName;

	/**
	 * Filling the combos fires their action listeners, and this flag makes addAttribute ignore
	 * those events.
	 */
	protected boolean ignoreComboUpdate;
	private ResourceAttributeType reportType;
	private Set<ResourceAttributeGroup> groups;
	
	private static String getTitle(ResourceAttributeType type) {
		return type == ResourceAttributeType.VIEW ? GuiConstants.edit_views() : GuiConstants.edit_editor();
	}

	public AttributeSelectionPanel(final JComponent mainPanel, final ServiceManager serviceManager,
			final Class<R> resourceType, ResourceAttributeType type) {
		this(mainPanel, serviceManager, resourceType, type, Set.of());
	}

	public AttributeSelectionPanel(final JComponent mainPanel, final ServiceManager serviceManager,
			final Class<R> resourceType, ResourceAttributeType type, Set<ResourceAttributeGroup> groups) {
		super(mainPanel, resourceType, getTitle(type), serviceManager, Action.Update, null);
		this.reportType = type;
		this.groups = groups;
		setup();
	}

	@Override
	protected boolean usesReportLayout() {
		return false;
	}
	
	@Override
	protected List<String> getEditorTabs() {
		return Collections.emptyList();
	}
	
	/**
	 * Selects a report from the combo-box.
	 * 
	 * @param id The id of the view.
	 */
	public void setSelectedReport(String id) {
		ResourceReport<R> cr = this.reportMap.get(id);
		this.currentReport = cr;
		this.reportCombo.removeAllItems();
		for (ResourceReport<R> report : this.reportMap.values()) {
			// The requested report stays listed even when a non-admin would otherwise not see it.
			if (includeReport(serviceManager, report) || report.getId().equals(id)) {
				reportCombo.addItem(report);
			}
		}
		this.reportCombo.setSelectedItem(cr);
	}
	
	public static boolean includeReport(ServiceManager serviceManager, ResourceReport<?> r) {
		// Non-admins see only reports whose id is all digits, which includes every report created
		// with the create button.
		return serviceManager.hasAdminProfile() || r.getId().matches("\\d+");
	}

	/**
	 * Will be called when an item in the report combo box is selected, hence selecting a
	 * report to edit.
	 * 
	 * @param selectedReport Currently selected report, or null if none is selected.
	 */
	private void setSelection(ResourceReport<R> selectedReport) {

		// No report selected. New or none to edit.
		if ((selectedReport == null)) {
			this.currentReport = null;
			// Disable delete button.
			this.deleteReport.setEnabled(false);
			// Clear selection for new report.
			this.reportName.setText("");
			// Clear (old) attribute selection.
			this.ordered.clear();

			refreshCombos();

			// Report selected, enable delete button.
		} else {
			this.currentReport = selectedReport;
			this.deleteReport.setEnabled(true);
			// Set report name.
			this.reportName.setText(selectedReport.getName());

			// Get selected attributes in report.
			this.ordered = new LinkedList<>();
			for (ResourceAttribute<R> attribute : selectedReport.getAttributes()) {
				this.ordered.add(attribute.getId());
			}

			refreshCombos();
		}
	}

	/**
	 * Refreshes the combo boxes with the positions available in the current report and
	 * selects the position of each attribute on the report.
	 */
	private void refreshCombos() {
		// Update combos.
		this.ignoreComboUpdate = true;

		// Indicate all attributes are now selectable.
		for (JComboBox<Object> combo : this.attributeCombos.values()) {
			combo.setEnabled(true);
			combo.setSelectedItem("-");
			combo.removeAllItems();
			combo.addItem("-");
			// Add current selectable positions.
			for (int i = 1; i <= this.ordered.size() + 1; i++) {
				combo.addItem(i);
			}
		}

		// Select current selections and remove last selection number.
		int i = 1;
		// The counter advances for every attribute on the report, so position k is index k-1.
		for (String aid : this.ordered) {
			JComboBox<Object> combo = this.attributeCombos.get(aid);
			// Report can be using attributes that are no longer defined.
			if (combo != null) {
				// Attributes already on the report cannot be moved past its end.
				combo.removeItem(this.ordered.size() + 1);
				// Set selection number.
				combo.setSelectedItem(i);
			}
			i++;
		}
		this.ignoreComboUpdate = false;
	}
	
	private String getName(ResourceAttribute<?> attribute) {
		List<String> labels = new LinkedList<>(ResourceAttributeFactory.getGroups(attribute)
				.stream()
				.map(group -> {
					if (group.groupType() == ResourceAttributeGroup.Type.Module) {
						return Optional.ofNullable(this.serviceManager
								.getModuleService().getResource(group.groupId()))
								.map(AbstractNamedResource::getName)
								.orElse(group.groupId());
					} else {
						return group.groupId();
					}
				})
				.map(GuiConstants.getInstance()::translate)
				.collect(Collectors.toList()));
				
		boolean customerSpecific = (attribute instanceof PropertyAttributeInterface)
				&& ((PropertyAttributeInterface) attribute).isEditable();
		if (customerSpecific) {
			// Editable property attributes get this fixed label, and attributes missing from the
			// factory get the unknown label instead.
			labels.add("Kundespecifik");
		} else if (this.unknownAttributes.contains(attribute.getId())) {
			labels.add(GuiConstants.unknown());
		}
		// The result looks like "Group, Other: Name", or just the name when there are no labels.
		String prefix = labels.isEmpty() ? "" : labels.stream()
				.map(StringUtils::capitalize)
				.collect(Collectors.joining(", ")) + ": ";
		
		return prefix + ReportConstants.translate(this.factory.getAttributeSetId(),
				attribute.getId(), attribute.isIdUsedAsText());
	}

	/**
	 * Called when a position is selected in the combo box of an attribute, which means
	 * moving the attribute to the selected position.
	 * 
	 * @param attribute the attribute to set in the report.
	 */
	private void addAttribute(ResourceAttribute<?> attribute) {
		// Do nothing if a selection is made in the combo boxes during an update.
		if (this.ignoreComboUpdate) {
			return;
		}
		// Remove attribute at old index.
		this.ordered.remove(attribute.getId());

		// Add attribute at new index.
		Object selected = this.attributeCombos.get(attribute.getId()).getSelectedItem();

		if (selected instanceof Integer) {
			this.ordered.add(((Integer) selected).intValue() - 1, attribute.getId());
		}

		refreshCombos();
	}

	/**
	 * Edit properties.
	 * 
	 * @param attribute the attribute to edit.
	 */
	private void editAttribute(final ResourceAttribute<?> attribute) {
		// Open dialog and center relative to this dialog.
		AttributeEditorDialog<R> dialog = new AttributeEditorDialog<>(this.factory, attribute, this.serviceManager);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		if (dialog.wasUpdated()) {
			// The panel is hidden after a change, because its combos and labels were built from
			// the factory state at setup.
			this.setVisible(false);
		}
	}

	/**
	 * Creates a new property.
	 */
	private void newAttribute() {
		// Open dialog and center relative to this dialog.
		AttributeEditorDialog<R> dialog = new AttributeEditorDialog<>(this.factory, this.serviceManager);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);

		if (dialog.wasUpdated()) {
			this.setVisible(false);
		}
	}

	/**
	 * Setup the content of the "reports" panel.
	 */
	private void setupAttributes() {
		extraInputPanel.removeAll();
		this.attributeCombos.clear();

		// Create panel top.
		extraInputPanel.add(new JLabel(GuiConstants.view()));

		// Add fields.
		extraInputPanel.add(this.reportName);
		extraInputPanel.add(new JLabel());
		
		TreeMap<String, ResourceAttribute<R>> sortedAttr = new TreeMap<>();
		Map<String, ResourceAttribute<R>> attributes = factory.getAttributes(Set.of(reportType)).stream()
				.collect(Collectors.toMap(ResourceAttribute::getId, Function.identity()));
		Collection<ResourceReport<R>> reports = factory.getReports(Set.of(reportType));

		for (ResourceReport<R> report : reports) {
			for (ResourceAttribute<R> attribute : report.getAttributes()) {
				// When several reports share an undefined id, the first occurrence is kept and
				// marked unknown.
				attributes.computeIfAbsent(attribute.getId(), (x) -> {
					this.unknownAttributes.add(attribute.getId());
					return attribute;
				});
			}
		}

		for (ResourceAttribute<R> attribute : attributes.values()) {
			if (!this.unknownAttributes.contains(attribute.getId())) {
				if (attribute instanceof UnknownAttribute) {
					// Remove attributes that are no longer known.
					factory.removeAttribute(attribute.getId());
					continue;
				}
				// Attributes belonging to any of the excluded groups are dropped. Non-activated
				// attributes are also dropped, unless the user is an admin.
				if (!Collections.disjoint(ResourceAttributeFactory.getGroups(attribute), groups)
						|| !factory.isActivated(attribute) && !this.serviceManager.hasAdminProfile()) {
					continue;
				}
			}
			
			Set<ResourceAttributeGroup> myGroups = ResourceAttributeFactory.getGroups(attribute);
			// This takes the highest order among the attribute's groups, or -1 if none of them has
			// an order.
			int order = myGroups.stream()
					.map(group -> factory.getGroupOrder(group))
					.reduce(Math::max)
					.orElse(-1);
			
			// Numeric keys sort before the letters. The letters then sort as: no groups, unknown,
			// groups without an order, external module.
			String key;
			if (this.unknownAttributes.contains(attribute.getId())) {
				key = "b";
			} else if (order >= 0) {
				// Position with highest order is used.
				key = Integer.toString(order);
			} else if (myGroups.contains(ResourceAttributeFactory.externalModule)) {
				key = "d";
			} else if (myGroups.size() > 0) {
				key = "c";
			} else {
				key = "a";
			}

			// The id is appended so that two attributes with the same name get distinct keys. For
			// example, order 3, name "Status" and id "st" give "3statusst".
			key = key + getName(attribute).toLowerCase() + attribute.getId();
			sortedAttr.put(key, attribute);
		}
		
		for (final ResourceAttribute<?> attribute : sortedAttr.values()) {
			final JComboBox<Object> combo = new JComboBox<>();
			combo.addActionListener(e -> addAttribute(attribute));

			final JLabel label = createLabelWithHelpText(factory.getAttributeSetId(), attribute);
			
			// The combos stay disabled until refreshCombos runs on the first report selection.
			combo.setEnabled(false);
			this.attributeCombos.put(attribute.getId(), combo);
			extraInputPanel.add(combo);
			extraInputPanel.add(label);

			JButton edit = new JButton(GuiConstants.edit());
			edit.addActionListener(e -> editAttribute(attribute));
			
			extraInputPanel.add(edit);
		}
		
		if (serviceManager.hasAdminProfile()) {
			JButton addProperty = new JButton(GuiConstants.addProperty());
			addProperty.addActionListener(e -> newAttribute());
			extraInputPanel.add(new JLabel());
			extraInputPanel.add(new JLabel());
			extraInputPanel.add(addProperty);
		}

		// Lay out the panel.
		SpringUtilities.makeCompactGrid(extraInputPanel, extraInputPanel.getComponentCount() / 3, 3, 6, 6, 6, 6);
	}

	private void setup() {
		Collection<ResourceReport<R>> reports = factory.getReports(Set.of(reportType));

		for (ResourceReport<R> report : reports) {
			this.reportCombo.addItem(report);
			this.reportMap.put(report.getId(), report);
		}
		// Start with no selection.
		this.reportCombo.setSelectedItem(null);

		this.reportName = new JTextField();

		setupAttributes();

		// Action for changing report.
		this.reportCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				ResourceReport<R> report = (ResourceReport<R>) AttributeSelectionPanel.this.reportCombo.getSelectedItem();
				setSelection(report);
			}
		});

		// Action for deleting a report.
		this.deleteReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Save current report to remove.
				ResourceReport<R> report = AttributeSelectionPanel.this.currentReport;
				if (report == null) {
					return;
				}

				// Set current to null.
				AttributeSelectionPanel.this.currentReport = null;

				// Remove from selection lists.
				AttributeSelectionPanel.this.reportMap.remove(report.getId());
				AttributeSelectionPanel.this.reportCombo.removeItem(report);
				AttributeSelectionPanel.this.factory.removeReport(report.getId());
			}
		});

		// Action for creating a new report.
		this.newReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				String name = JOptionPane.showInputDialog(AttributeSelectionPanel.this, GuiConstants.name(), 2);

				// A cancelled dialog gives null. The new report reaches reportMap and the factory
				// only when saveAction runs.
				if (name != null) {
					// Create a new unique report id from the current time.
					String id = Long.toString(new Date().getTime());
					ResourceReport<R> report = new ResourceReport<>(id, name, true);
					AttributeSelectionPanel.this.reportCombo.addItem(report);
					AttributeSelectionPanel.this.reportCombo.setSelectedItem(report);
					setSelection(report);
				}
			}

		});

		this.inputPanel.setLayout(new SpringLayout());

		this.inputPanel.add(this.reportCombo);
		this.inputPanel.add(this.newReport);
		this.inputPanel.add(this.deleteReport);
		
		SpringUtilities.makeCompactGrid(this.inputPanel, 1, 3, 6, 6, 6, 6);
	}
	
	protected JLabel createLabelWithHelpText(String attributeSetId, ResourceAttribute<?> attribute) {
		
		String helptext = HelpConstants.getHelpText(attributeSetId, attribute.getId());
		String labeltext = getName(attribute);
		
		JLabel label;
		if (this.serviceManager.isFilterEnabled("showHelp") && helptext != null) {
			// Break into lines for tool tip if long.
			helptext = helptext.replaceAll("(.{75}\\S*)", "$1<br/>");
			label = new JLabel(labeltext, HelpUtil.getInformationIcon(), SwingConstants.LEFT);
			label.setHorizontalTextPosition(SwingConstants.LEADING);
			label.setToolTipText("<html>" + helptext + "</html>");
		} else {
			label = new JLabel(labeltext);
		}
		return label;
	}
	
	@Override
	protected boolean hasInputChanged() {
		// Always allow saving.
		return true;
	}
	
	@Override
	protected boolean saveAction() {
		// Save the positions of the attributes.
		if ((this.currentReport != null) && !this.reportName.getText().isEmpty()) {
			List<String> names = new LinkedList<>();
			List<ResourceAttribute<R>> attr = new LinkedList<>();
			for (String aid : this.ordered) {
				ResourceAttribute<R> attribute = factory.getAttribute(aid);
				// Ids the factory no longer defines are dropped from the saved report.
				if (attribute != null) {
					// An attribute keeps the name key the report gave it.
					String nameKey = this.currentReport.getAttributeNameKey(aid);
					names.add(nameKey != null ? nameKey : aid);
					attr.add(factory.getAttribute(aid));
				}
			}
			// A new report replaces the old one, keeping its id and editable flag.
			ResourceReport<R> r = new ResourceReport<>(this.currentReport.getId(), this.reportName.getText(),
					attr, names, this.currentReport.isEditable());
			this.reportMap.put(this.currentReport.getId(), r);
			
			factory.updateReport(r);
		}
		return true;
	}
}
