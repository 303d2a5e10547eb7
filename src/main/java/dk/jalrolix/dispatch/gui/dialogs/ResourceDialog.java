/*
 * Base Swing dialog that creates, updates or deletes one resource of type R, given a null or
 * existing resource and the service manager. The constructor builds one grid panel per editor
 * report (the first in the main panel, the rest in tabs), wires the action and cancel buttons,
 * Ctrl+Enter and a refresh listener. Fields are placed on the tab of the first report that holds
 * their attribute active, and the first setVisible(true) lays out any report fields not placed
 * yet. The accept path checks validity and changes, then runs create, save or delete, by default
 * building an instance from the changed properties and writing it through the resource service.
 * While open, the dialog warns once when a newer version of the same resource arrives from
 * elsewhere.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import com.google.common.base.Stopwatch;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeColor;
import dk.jalrolix.dispatch.gui.attributes.AttributeDispose;
import dk.jalrolix.dispatch.gui.attributes.AttributeEditorFactory;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeResourceGroup;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.editor.AttributeSelectionPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.HelpUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyResourceService;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceAttributeFactory;
import dk.jalrolix.dispatch.resource.ResourceAttributeType;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.resource.ResourceWhenAttribute;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.version.VersionResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.au.perpos.core.events.EventHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 *
 * Dialog for creating and updating resources. Admin profile can alter the
 * fields reported to the edit dialog.
 */
public abstract class ResourceDialog<R extends AbstractResource> extends DataDialog {

	/**
	 * Fixed at construction; the super call turns it into the action button's text and the accept
	 * listener switches on it.
	 */
	public static enum Action {
		Create,
		Update,
		Delete
	}

	/**
	 * Each of the three constants maps to its translated button label; no current constant reaches
	 * the default branch.
	 */
	public static String getActionMessage(Action action) {
		switch (action) {
		case Create:
			return GuiConstants.create();
		case Update:
			return GuiConstants.update();
		case Delete:
			return GuiConstants.delete();
		default:
			return "<error>";
		}
	}

	/**
	 * Configuration point checked by show(); with postfix it becomes the dialog's context plus
	 * ".actionButton".
	 */
	protected static final String ACTION_BUTTON = "actionButton";

	protected Action action;
	/**
	 * The existing resource's id, or a fresh random UUID for a new one, so createResourceInstance
	 * always has an id.
	 */
	protected final String resourceId;
	private final Class<R> resourceType;
	private final AttributeEditorFactory editorFactory;

	/**
	 * Null while creating; value loading, title, version checks and the refresh handler all test
	 * for this.
	 */
	protected R resource;
	protected AttributeResourceGroup resourceGroupCombo;
	protected AttributeTextField nameField;

	/**
	 * Inputs to dispose each time the dialog is hidden; being a set, an input added both as
	 * handler and as field is disposed once.
	 */
	private Set<AttributeDispose> disposables = new HashSet<>();
	protected ServiceManager serviceManager;

	/**
	 * Entry 0 wraps the main inputPanel and entry i belongs to reports.get(i), so a report index
	 * doubles as a panel index.
	 */
	private List<InputPanel> inputPanels = new LinkedList<>();

	private boolean translate = true;
	private boolean layoutDone = false;

	/**
	 * Every AttributeInput placed on any panel; validity and change checks iterate only this list.
	 */
	protected List<AttributeInput> inputs = new LinkedList<>();
	/**
	 * One input per property id, sorted by key; it is the source for reading and writing
	 * properties.
	 */
	protected Map<String, AttributeInput> propertyFields = new TreeMap<>();
	/**
	 * Editors chosen per property id, consulted when property fields are added; a missing entry
	 * falls back to a text field.
	 */
	private Map<String, AttributeInput> propertyHandler = new TreeMap<>();
	private List<ResourceReport<R>> reports = new LinkedList<>();
	/**
	 * Null when the service manager has no service for the type; setup and removal of the handler
	 * then do nothing.
	 */
	private ResourceEventStream<R> eventChannel;

	protected ResourceAttributeFactory<R> factory;
	private String configurationContext;

	/**
	 * Started when the dialog is built and stopped at the first setVisible call, so it logs time
	 * until first shown or hidden.
	 */
	Stopwatch showWatch = Stopwatch.createStarted();

	/**
	 * Only an ActiveResource that reports inactive gets the prefix; null or other types return the
	 * title unchanged.
	 */
	protected String getTitle(R r, String title) {
		if (r instanceof ActiveResource) {
			if (r != null && !((ActiveResource)r).isActive()) {
				return "INAKTIV: " + title;
			}
		}
		return title;
	}

	/**
	 * Report ids laid out by the dialog: the first fills the main panel and each further id gets
	 * its own tab.
	 */
	protected List<String> getEditorTabs() {
		return Arrays.asList("editor");
	}

	/**
	 *
	 * Creates a resource dialog. The action is implictly set to UPDATE is resource is non-null
	 * and CREATE otherwise.
	 */
	protected ResourceDialog(JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager, R resource) {
		this(mainPanel, resourceType, title, serviceManager, resource != null ? Action.Update : Action.Create, resource);
	}

	/**
	 *
	 * Creates a resource dialog. The action can be specified.
	 */
	protected ResourceDialog(JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager, Action action, R resource) {
		// A null context makes the private constructor fall back to the subclass's simple name.
		this(null, mainPanel, resourceType, title, serviceManager, action, resource);
	}

	protected ResourceDialog(String configurationContext, JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager, R resource) {
		this(configurationContext, mainPanel, resourceType, title, serviceManager, resource != null ? Action.Update : Action.Create, resource);
	}

	private ResourceDialog(String configurationContext, JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager, Action action, R resource) {
		super(mainPanel, title, getActionMessage(action),
				GuiConstants.cancel());
		// Used as prefix for configuration points, e.g. a subclass named FooDialog checks
		// "FooDialog.actionButton".
		this.configurationContext = configurationContext != null ? configurationContext : getClass().getSimpleName();
		this.serviceManager = serviceManager;
		this.action = action;
		this.resourceId = resource != null ? resource.getId() : UUID.randomUUID().toString();
		this.resourceType = resourceType;
		this.editorFactory = AttributeEditorFactory.forResourceType(resourceType);
		this.resource = resource;

		// The factory must be set before the report loop, which reads and registers reports
		// through it.
		this.factory = serviceManager.getFactory(resourceType);

		inputPanel.setLayout(new GridBagLayout());
		inputPanels.add(new InputPanel(inputPanel));

		List<String> reportIds = getEditorTabs();
		// A report the factory lacks is created empty and registered, so every tab id has a report
		// the admin editor can fill.
		for (int i = 0; i < reportIds.size(); ++i) {
			String reportId = reportIds.get(i);

			ResourceReport<R> report = factory.getReport(reportId);

			if (report == null) {				
				report = new ResourceReport<>(reportId, reportId, false);
				factory.addReport(report);
			}
			reports.add(report);
			if (i != 0) {
				// The grid sits at NORTH of a BorderLayout so its rows stay at the top of the tab
				// instead of being centred vertically.
				JPanel p1 = new JPanel(new GridBagLayout());
				JPanel p2 = new JPanel(new BorderLayout());
				p2.add(p1, BorderLayout.NORTH);
				InputPanel ip = new InputPanel(p1);
				addTab(reports.get(i).getName(), reportId, p2);
				inputPanels.add(ip);
			}
		}

		resourceGroupCombo = new AttributeResourceGroup(this, serviceManager, factory.getAttributeSetId());

		// Registered before any layout so the "color" property gets AttributeColor rather than an
		// auto editor, and it joins the disposables.
		this.setPropertyHandler("color", new AttributeColor(this));

		resourceGroupCombo.setEmptySelectionAllowed(false);

		actionButton.setVisible(show(ACTION_BUTTON, true));
		// Hover colour shows the outcome of a click: invalid colour when input fails validation,
		// valid colour when something changed, plain background otherwise.
		actionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (!isInputValid()) {
					actionButton.setBackground(AttributeInput.INVALID_COLOR);
				} else if (hasInputChanged()) {
					actionButton.setBackground(AttributeInput.VALID_COLOR);
				} else {
					actionButton.setBackground(ResourceDialog.this.getBackground());
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				actionButton.setBackground(ResourceDialog.this.getBackground());
			}
		});
		actionButton.addActionListener(acceptActionListener);
		cancelButton.addActionListener(e -> closeDialog());

		// Admin users get the report editor button at the start of the button row.
		if (serviceManager.hasAdminProfile()) {
			if (!reports.isEmpty()) {
				buttonPanel.add(getReportEdit(), 0);
			}
		}

		// Maps the type's resource service to its update stream, or null when no service exists.
		eventChannel = Optional.ofNullable(serviceManager.<R>getResourceService(resourceType)).<ResourceEventStream<R>>map(ResourceProvider::resourceUpdated).orElse(null);
		setupEventHandlers();

		// Closing through the window frame skips closeDialog, so the refresh handler is removed
		// here too.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				removeEventHandlers();
			}
		});
		setKeyBindings();
	}

	private void setKeyBindings() {
		// WHEN_IN_FOCUSED_WINDOW fires the binding whichever child of the window holds focus.
		int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		InputMap inMap = main.getInputMap(condition);
		ActionMap actMap = main.getActionMap();

		//the enter key string can be anything, as long as it matches in both maps
		String enter = "enter";
		//insert the "enter" key into the input map
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), enter);
		//map the "enter" action
		actMap.put(enter, new KeySaveAction());

	}

	/**
	 * Opens the attribute editor on the report of the selected tab (0 with no tabbed pane), then
	 * calls cancelAction on this dialog.
	 */
	protected JButton getReportEdit() {
		JButton reportButton = new JButton(GuiConstants.edit_editor() + " (admin)");
		reportButton.addActionListener((e) -> {
			AttributeSelectionPanel<R> panel = new AttributeSelectionPanel<>(reportButton, serviceManager, resourceType, ResourceAttributeType.EDITOR);

			ResourceReport<R> r = reports.get((tabbedPane != null) ? tabbedPane.getSelectedIndex() : 0);
			panel.setSelectedReport(r.getId());
			panel.setVisible(true);
			cancelAction();
		});	
		return reportButton;
	}


	/**
	 * Null points and admin users always see the element; the action button is hidden for an
	 * inactive ActiveResource; otherwise the service manager decides on the point, prefixed with
	 * the context when postfix is true.
	 */
	public boolean show(String configurationPoint, boolean postfix) {
		if (configurationPoint == null || serviceManager.hasAdminProfile()) {
			return true;
		}
		if (ACTION_BUTTON.equals(configurationPoint)) {
			if (Optional.ofNullable(resource).filter(r -> r instanceof ActiveResource).map(r -> !((ActiveResource)r).isActive()).orElse(false)) {
				return false;
			}
		}
		String cp = postfix ? configurationContext + "." + configurationPoint : configurationPoint;
		if (serviceManager.isContextPointEnabled(cp)) {
			return true;
		}
		return false;
	}

	private boolean asyncRequestEnabled = false;

	protected void setAsyncRequestEnabled(boolean enabled) {
		asyncRequestEnabled = enabled;
	}

	/**
	 * Showing runs the one-time layout pass and sets the title; hiding disposes every registered
	 * input.
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			runLayoutPass();
			this.setTitle(getTitle(resource, super.getTitle()));
		} else {
			disposables.forEach(AttributeDispose::dispose);
		}
		// Guava's Stopwatch throws when stopped twice, so the running check limits logging to the
		// first call.
		if (showWatch.isRunning()) {
			showWatch.stop();
			serviceManager.logElapsedTime(showWatch, this.getClass().getName(), "showAction");
		}
		super.setVisible(b);
	}

	/**
	 * Invalid input returns false so the dialog stays open; unchanged input returns true so it
	 * closes without a request. Otherwise saveAction runs, on the async request helper when
	 * enabled, and any exception becomes false. The time is logged in finally, on failure too.
	 */
	protected boolean mySaveAction() {
		if (!isInputValid()) {
			return false;
		}
		if (!hasInputChanged()) {
			return true;
		}
		Stopwatch watch = Stopwatch.createStarted();
		try {
			return asyncRequestEnabled ? WebClient.requestSwingAsync(this::saveAction, true, serviceManager.getSwingAsyncTimeout()) : saveAction();
		} catch (Exception ex){ 
			ex.printStackTrace();
			return false;
		} finally {
			watch.stop();
			serviceManager.logElapsedTime(watch, this.getClass().getName(), "saveAction");
		}
	}

	/**
	 * Like mySaveAction but without the change check, so a create proceeds even when every field
	 * still holds its preset.
	 */
	private boolean myCreateAction() {
		if (!isInputValid()) {
			return false;
		}
		Stopwatch watch = Stopwatch.createStarted();
		try {
			return asyncRequestEnabled ? WebClient.requestSwingAsync(this::createAction, true, serviceManager.getSwingAsyncTimeout()) : createAction();
		} catch (Exception ex){ 
			ex.printStackTrace();
			return false;
		} finally {
			watch.stop();
			serviceManager.logElapsedTime(watch, this.getClass().getName(), "createAction");
		}
	}

	protected void closeDialog() {
		removeEventHandlers();
		setVisible(false);		
	}

	protected void enableTranslation(boolean translate) {
		this.translate = translate;
	}

	/**
	 * The name field is placed like any attribute, so it shows only if some report holds the name
	 * attribute active.
	 */
	protected void addNameField() {
		nameField = new AttributeTextField(factory.getNameAttributePattern());
		addAttributeInputField(factory.getNameAttributeId(), nameField);
	}

	/**
	 * Requires addNameField to have run; persistAction checks nameField before calling this.
	 */
	protected String getNameValue() {
		return nameField.getText();
	}

	/**
	 * Handlers must be registered before addPropertyFields to replace the default editor for that
	 * property.
	 */
	protected void setPropertyHandler(String propertyId, AttributeInput handler) {
		// A later handler for the same id replaces the earlier one in the map.
		this.propertyHandler.put(propertyId, handler);		
		if (handler instanceof AttributeDispose) {
			disposables.add((AttributeDispose)handler);
		}
	}

	/**
	 * Reports are scanned in order, and a property id already in propertyFields is skipped, so
	 * each property gets one field across all reports and fields a subclass placed itself are
	 * kept.
	 */
	protected void addPropertyFields() {
		for (ResourceReport<R> report : reports) {
			for (ResourceAttribute<?> a : report.getAttributes()) {
				if (a instanceof PropertyAttributeInterface) {
					PropertyAttributeInterface pa = (PropertyAttributeInterface)a;
					if (!propertyFields.containsKey(pa.getPropertyId())) {
						// A handler the dialog set wins. Otherwise the editor is picked by attribute
						// kind, then by attribute class, and a text field when both give null.
						if (!propertyHandler.containsKey(pa.getPropertyId())) {
							AttributeInput auto = null;
							if (a instanceof ResourceReferenceAttribute) {
								auto = editorFactory.createReference((ResourceReferenceAttribute<?, ?>)a, serviceManager, this, factory.getAttributeSetId());
							} else if (a instanceof ResourceWhenAttribute) {
								auto = editorFactory.createWhen((ResourceWhenAttribute<?>)a);
							} else if (a instanceof ResourceEnumAttribute) {
								auto = editorFactory.createEnum((ResourceEnumAttribute<?, ?>)a, pa.getPropertyId());
							}
							if (auto == null) {
								auto = editorFactory.create(a.getAttributeClass(), pa.getPropertyId());
							}
							// A null auto editor leaves no handler, and addPropertyFieldForced
							// then makes a text field.
							if (auto != null) {
								setPropertyHandler(pa.getPropertyId(), auto);
							}
						}
						addPropertyFieldForced(a.getId(), pa.getPropertyId(), pa.getPattern());
					}
				} 
			}
		}
	}

	/**
	 * Whether the reports lay out the property fields. Dialogs with their own layout return false.
	 */
	protected boolean usesReportLayout() {
		return true;
	}

	protected boolean isLayoutDone() {
		return layoutDone;
	}

	/**
	 * Runs once, from setVisible(true): adds the report's property fields not added yet, so
	 * dialogs that register handlers after the constructor get their fields too. A dialog that
	 * laid out no field of its own (and so has no name field or save of its own) gets the name
	 * field here, and saves through persistAction.
	 */
	protected void runLayoutPass() {
		if (layoutDone) {
			return;
		}
		if (usesReportLayout()) {
			// The name field is added only when nothing has been placed yet and the factory
			// defines a name attribute.
			if (inputs.isEmpty() && factory.getNameAttributeId() != null) {
				addNameField();
			}
			addPropertyFields();
		}
		layoutDone = true;
	}

	/**
	 * Puts the field into propertyFields without checking for an earlier one, then places it; the
	 * map entry stays even when no active report holds the attribute and nothing is placed.
	 */
	protected void addPropertyFieldForced(String attributeId, String propertyId, String pattern) {
		AttributeInput field = propertyHandler.get(propertyId);
		if (field == null) {
			field = new AttributeTextField(pattern);
		}
		propertyFields.put(propertyId, field);
		addAttributeInputField(attributeId, field);
	}


	protected void addAttributeInputField(String attributeId, AttributeInput input) {
		addAttributeInputField(attributeId, input, null);
	}

	/**
	 * With translation off the key itself is the help text. The regex inserts a break after each
	 * run of 75 characters plus the rest of the word crossing that mark, e.g. a 160-character
	 * sentence gets a break at the first space at or after 75 and again after the next such run.
	 */
	protected String getHelpText(String asid, String t) {
		String helptext = translate ? HelpConstants.getHelpText(asid, t)  : t;
		if (helptext != null) {
			//TODO handle this better. Count the width and cut it at the correct place
			helptext = helptext.replaceAll("(.{75}\\S*)", "$1<br/>");
		}
		return helptext;
	}

	/**
	 * The help icon and tooltip appear only when the "showHelp" filter is on and help text exists;
	 * untranslated labels always have help text, the key itself.
	 */
	protected JLabel createLabelWithHelpText(String asid, String t) {
		String labeltext = translate ? ReportConstants.translate(asid, t)  : t;
		if (serviceManager.isFilterEnabled("showHelp")) {
			String helptext = getHelpText(asid, t);	
			if (helptext != null) {
				return getLabelWithHelp(labeltext, helptext);
			} 
		}
		return new JLabel(labeltext);
	}

	/**
	 * Places the input on the panel of the first report that holds the attribute active, then
	 * returns; if none does, nothing is placed.
	 */
	protected void addAttributeInputField(String attributeId, AttributeInput input, Component input2) {
		if (input instanceof AttributeDispose) {
			disposables.add((AttributeDispose)input);
		}
		// With no reports, the raw attribute id is the label on the main panel.
		if (reports.isEmpty()) {			
			JLabel label = this.createLabelWithHelpText(null, attributeId);
			addInputField(0, label, (Component)input, input2);
		} else {			
			int i = -1;
			for (ResourceReport<R> report : reports) {
				++i;
				ResourceAttribute<R> a = report.getAttribute(attributeId);
				if (a != null && factory.isActivated(a)) {
					Employee e = serviceManager.getLoggedInEmployee();
					String aId = report.getAttributeNameKey(a.getId());
					JLabel label = this.createLabelWithHelpText(factory.getAttributeSetId(), aId);

					// The raw value is read for an existing resource; a Color becomes its RGB int,
					// e.g. pure red becomes "-65536". The input is disabled until the value is set
					// on the Swing thread, then its earlier enabled state returns.
					if (resource != null) {
						Object value = a.getAttributeRaw(resource);
						Object v;

						if (value instanceof Color) {
							v = ((Color) value).getRGB();
						} else {
							v = value;
						}
						boolean wasEnabled = input.isEnabled();
						input.setEnabled(false);
						WebClient.runSwingAsync(() -> {
							input.setValue(v != null ? v.toString() : null);
							input.setEnabled(wasEnabled);
						});
					} else {
						// A new resource takes presets keyed by attribute id; the default preset
						// map is empty.
						String value = getPresetproperties().get(a.getId());
						if (value != null) {
							input.presetValue(value);
						}
					}

					// Without a logged-in employee the input stays editable; otherwise role access
					// decides.
					if (e != null && !RoleUtil.hasAccess(e, a)) {
						input.setEditable(false);
					}
					addInputField(i, label, (Component)input, input2);
					return;
				}
			}
		}
	}

	/**
	 * LEADING puts the text before the information icon; the html tooltip lets the breaks from
	 * getHelpText render.
	 */
	private JLabel getLabelWithHelp(String labeltext, String helptext) {
		JLabel label = new JLabel(labeltext, HelpUtil.getInformationIcon(), SwingConstants.LEFT);
		label.setHorizontalTextPosition(SwingConstants.LEADING);
		label.setToolTipText("<html>" + helptext + "</html>");
		return label;
	}

	/**
	 * Always the main panel, with an untranslated plain label.
	 */
	protected void addInputField(String name, Component input) {
		addInputField(0, new JLabel(name), input, null);
	}

	/**
	 * One grid panel with its own row counter: column 0 the label, column 1 the main input taking
	 * all extra width, column 2 an optional second input.
	 */
	class InputPanel {

		JPanel inputPanel;
		int row = 0;

		public InputPanel(JPanel inputPanel) {
			this.inputPanel = inputPanel;
		}

		protected void addInputField(Component name, Component input1, Component input2) {
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.HORIZONTAL;
			// Labels get an 8-pixel top inset, inputs 1, so the label text lines up a little lower
			// than the input's top edge.
			c.insets = new Insets(8, 10, 1, 10);
			c.gridx = 0;
			c.gridy = row;
			inputPanel.add(name, c);

			c.insets = new Insets(1, 1, 1, 10);
			c.gridy = row;
			c.gridx = 1;
			c.weightx = 1;

			inputPanel.add(wrapInput(input1), c);

			// Only AttributeInputs join inputs, so plain components never affect validity or
			// change checks.
			if (input1 instanceof AttributeInput) {
				inputs.add((AttributeInput) input1);
			}
			if (input2 != null) {
				c.gridy = row;
				c.gridx = 2;
				c.weightx = 0;
				inputPanel.add(wrapInput(input2), c);
				if (input2 instanceof AttributeInput) {
					inputs.add((AttributeInput) input2);
				}
			}
			++row;

			// Both inputs of a row are linked to the row's label.
			if (name instanceof JLabel && input1 instanceof AttributeInput) {
				((AttributeInput) input1).setLabel((JLabel)name);
			}
			if (name instanceof JLabel && input2 instanceof AttributeInput) {
				((AttributeInput) input2).setLabel((JLabel)name);
			}
		}

		/**
		 * Shrink inputs sit at WEST of their own panel so the horizontal fill does not stretch
		 * them past their preferred width.
		 */
		private Component wrapInput(Component input) {
			if (input instanceof AttributeInput.Shrink) {
				JPanel p = new JPanel(new BorderLayout());
				p.add(input, BorderLayout.WEST);
				return p;
			}
			return input;
		}
	}

	/**
	 * tabId indexes inputPanels, matching the report index; an index with no panel throws
	 * IndexOutOfBoundsException.
	 */
	private void addInputField(int tabId, Component name, Component input1, Component input2) {
		InputPanel p = inputPanels.get(tabId);
		p.addInputField(name, input1, input2);
	}

	/**
	 * True only while async requests are on and the loaded version is still processing;
	 * isInputValid then blocks saving.
	 */
	protected boolean isAsyncRequestEnabled() {
		return asyncRequestEnabled && resource != null && resource.getVersion().isProcessing();
	}

	protected boolean isInputValid() {
		if (isAsyncRequestEnabled()) {
			return false;
		}
		for (AttributeInput ai : inputs) {
			if (!ai.isInputValid()) {
				return false;
			}
		}
		// The resource group counts only while its combo is showing, and then needs a non-null,
		// non-empty value.
		boolean resourceGroupSelected = resourceGroupCombo == null || !resourceGroupCombo.isShowing() || (resourceGroupCombo.getValue() != null && !resourceGroupCombo.getValue().isEmpty());
		return resourceGroupSelected;
	}

	protected boolean hasInputChanged() {
		for (AttributeInput ai : inputs) {
			if (ai.hasInputChanged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only on a newer version of the same resource id. A showing dialog warns for Created or
	 * Modified and for Deleted, other states give no message, and the handler then unregisters
	 * itself on the Swing event queue, so at most one warning per registration.
	 */
	private EventHandler<VersionRefreshResourceEvent<R>> resourceHandler = (source, e) -> {
		R r = e.getValue().getResource();
		Version version = e.getValue().getVersion();	
		if (r != null && resource != null && r.getId().equals(resource.getId()))  {
			if (resource.getVersion().isBefore(version)) {
				if (this.isShowing()) {
					if (version.getState() == Version.State.Created || version.getState() == Version.State.Modified) {
						JOptionPane.showMessageDialog(this, "Opdateret fra et andet smartboard", "Advarsel",
								JOptionPane.WARNING_MESSAGE);
					} else if (version.getState() == Version.State.Deleted) {
						JOptionPane.showMessageDialog(this, "Slettet fra et andet smartboard", "Advarsel",
								JOptionPane.WARNING_MESSAGE);
					}
				}
				SwingUtilities.invokeLater(() -> removeEventHandlers());
			}
		}
	};

	protected void setupEventHandlers() {
		if (eventChannel != null) {
			eventChannel.addRefreshHandler(resourceHandler);
		}
	}

	protected void removeEventHandlers() {
		if (eventChannel != null) {
			eventChannel.removeRefreshHandler(resourceHandler);
		}
	}

	/**
	 * Only properties the resource has (non-null) overwrite a field; other fields keep their
	 * values.
	 */
	protected void setPropertyFields(R c) {
		for (Map.Entry<String, AttributeInput> e : propertyFields.entrySet()) {   
			String p = c.getProperty(e.getKey());
			if (p != null) {
				e.getValue().setValue(p);
			}
		}
	}

	/**
	 * For each property present, fixOriginalValue is called on the field before its value is set.
	 */
	public void setPropertyFields(Map<String, String> properties) {
		for (Map.Entry<String, AttributeInput> e : propertyFields.entrySet()) {   
			String p = properties.get(e.getKey());
			if (p != null) {
				e.getValue().fixOriginalValue();
				e.getValue().setValue(p);
			}
		}
	}

	/**
	 * Collects only changed inputs, so the map is a delta; a changed resource group goes under
	 * "rgroup".
	 */
	protected void getPropertyFields(Map<String, String> prop) {
		for (Map.Entry<String, AttributeInput> e : propertyFields.entrySet()) {   
			if (e.getValue().hasInputChanged()) {
				prop.put(e.getKey(), e.getValue().getValue());
			}
		}
		if (resourceGroupCombo.hasInputChanged()) {
			prop.put("rgroup", resourceGroupCombo.getValue());
		}
	}

	protected Map<String, String> getProperties() {
		Map<String, String> prop = new TreeMap<>();
		getPropertyFields(prop);
		return prop;
	}

	/**
	 * Counts property fields registered, including ones that were never placed on a panel.
	 */
	protected int propertyCount() {
		return propertyFields.size();
	}

	/**
	 * Saves the dialog's name and changed properties through the resource service. Dialogs with a
	 * save of their own override it.
	 */
	@Override
	protected boolean saveAction() {
		return persistAction();
	}

	@Override
	protected boolean createAction() {
		return persistAction();
	}

	/**
	 * An existing resource is written against the version loaded into the dialog, a new one
	 * without a base version. The name is null when no name field was laid out.
	 */
	protected boolean persistAction() {
		ResourceService<R> service = serviceManager.getResourceService(resourceType);
		R instance = createResourceInstance(resourceId, nameField != null ? getNameValue() : null, getProperties());
		// An existing resource gets a modifier tied to its loaded version, a new one a modifier
		// without a base. Exceptions propagate to mySaveAction or myCreateAction, which return
		// false.
		service.setResource(instance, resource != null ? serviceManager.getVersionModifier(resource.getVersion()) : serviceManager.getVersionModifier());
		return true;
	}

	/**
	 * Defers to the PropertyResourceService of the type; any other service throws, so dialogs of
	 * such types override saveAction and createAction.
	 */
	@SuppressWarnings("unchecked")
	protected R createResourceInstance(String id, String name, Map<String, String> properties) {
		ResourceService<R> service = serviceManager.getResourceService(resourceType);
		// Non-property services reach the throw, which the callers' catch turns into a failed
		// save.
		if (service instanceof PropertyResourceService) {
			return (R)((PropertyResourceService<?>)service).createResourceInstance(id, name, properties);
		}
		throw new UnsupportedOperationException("createResourceInstance not supported by " + getClass().getSimpleName());
	}

	/**
	 * A fresh empty map on each call; subclasses override it to preset a new resource's fields,
	 * keyed by attribute id.
	 */
	protected Map<String, String> getPresetproperties() {
		return new TreeMap<String, String>();
	}


	/**
	 *
	 * Accept action listener
	 */
	private ActionListener acceptActionListener = new ActionListener() {

		// Disables the button against a second click and runs the action chosen at construction;
		// exceptions count as failure.
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean succes = false;
			// The refresh handler is off during the request; closeDialog leaves it off on success,
			// and failure restores it along with the button.
			removeEventHandlers();
			try {
				actionButton.setEnabled(false);
				switch(action) {	
				case Create:
					succes = myCreateAction();
					break;
				case Update:
					succes = mySaveAction();
					break;
				case Delete:
					succes = deleteAction();
					break;
				default:
					break;					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (succes) {
				closeDialog();
			} else {
				setupEventHandlers();
				actionButton.setEnabled(true);
			}
		}
	};


	/**
	 * Ctrl+Enter runs only while the action button is visible. A delete dialog runs its delete
	 * action, any other dialog runs the save path. It does not disable the action button.
	 */
	private class KeySaveAction extends AbstractAction {

		/**
		 * Needed because AbstractAction is Serializable.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent ae) {
			// A hidden action button, e.g. for an inactive resource of a non-admin, also disables
			// the shortcut.
			if (!actionButton.isVisible()) {
				return;
			}
			// Delete goes through the accept listener, which does disable the button while
			// running.
			if (action == Action.Delete) {
				acceptActionListener.actionPerformed(ae);
				return;
			}
			boolean success = false;
			removeEventHandlers();
			try {

				// Create dialogs also take the save path here, so mySaveAction's change check
				// applies to them too.
				success = mySaveAction();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (success) {
				closeDialog();
			} else {
				// On failure only the refresh handler is restored; the button's state is
				// untouched.
				setupEventHandlers();
			}
		}

	}


}
