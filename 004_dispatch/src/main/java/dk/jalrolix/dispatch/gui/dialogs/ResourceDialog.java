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
import java.util.LinkedHashMap;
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
 * ResourceDialog is the base class for dialogs to create, edit and view details
 * of resources.
 *
 * @param <R> the type of resource in the dialog.
 */
public abstract class ResourceDialog<R extends AbstractResource> extends DataDialog {
  // Keys used to lookup context configuration within ServiceManager.
  
  /**
   * Key to lookup ActionButton button configuration of the dialog.
   */
  protected static final String ACTION_BUTTON = "actionButton";
  
  /**
   * Possible actions for resources.
   *
   */
  public enum Action {
    Create, Update, Delete
  }

  /**
   * Current action for the dialog.
   */
  protected Action action;

  /**
   * The identifier of the resource.
   */
  protected final String resourceId;
  
  /**
   * The type of resource in the dialog.
   */
  private final Class<R> resourceType;
  
  private final AttributeEditorFactory editorFactory;
  
  /**
   * The resource in the dialog
   */
  protected R resource;

  /**
   * The group used by resource during create or update.
   */
  protected AttributeResourceGroup resourceGroupCombo;

  /**
   * Input field for the name of the resource.
   */
  protected AttributeTextField nameField;
  private Set<AttributeDispose> disposables = new HashSet<>();

  /**
   * The ServiceManager used to lookup factory, application services.
   */
  protected ServiceManager serviceManager;

  private List<InputPanel> inputPanels = new LinkedList<>();
  private boolean translate = true;

  /**
   * List of input components added to dialog.
   */
  protected List<AttributeInput> inputs = new LinkedList<>();

  /**
   * Mapping between property ids and property fields.
   */
  protected Map<String, AttributeInput> propertyFields = new TreeMap<>();

  /**
   * Mapping between property ids and property specific field-handler.
   */
  private Map<String, AttributeInput> propertyHandler = new TreeMap<>();

  private Map<String, WiredField> wiredFields = new LinkedHashMap<>();
  private boolean layoutDone = false;

  /**
   * The list of reports used to layout the content in the dialog.
   */
  private List<ResourceReport<R>> reports = new LinkedList<>();
  private ResourceEventStream<R> eventChannel;

  /**
   * The factory producing instances of resources and attributes
   */
  protected ResourceAttributeFactory<R> factory;

  private String configurationContext;
  
  Stopwatch showWatch = Stopwatch.createStarted();


      
  private boolean asyncRequestEnabled = false;

  /**
   * Reacts only to a refresh for the same resource id whose version is newer than the one shown.
   * The warning appears only while the dialog is showing, but the handler is removed either way.
   * Removal runs later on the event dispatch thread, and after it no further refreshes of this
   * resource reach the dialog.
   */
  private EventHandler<VersionRefreshResourceEvent<R>> resourceHandler = (source, e) -> {
    R r = e.getValue().getResource();
    Version version = e.getValue().getVersion();
    if (r != null && resource != null && r.getId().equals(resource.getId())) {
      if (resource.getVersion().isBefore(version)) {
        if (isShowing()) {
          if (version.getState() == Version.State.Created || version.getState() == Version.State.Modified) {
            JOptionPane.showMessageDialog(this, "Opdateret fra et andet smartboard",
                "Advarsel", JOptionPane.WARNING_MESSAGE);
          } else if (version.getState() == Version.State.Deleted) {
            JOptionPane.showMessageDialog(this, "Slettet fra et andet smartboard",
                "Advarsel", JOptionPane.WARNING_MESSAGE);
          }
        }
        SwingUtilities.invokeLater(() -> removeEventHandlers());
      }
    }
  };

  private ActionListener acceptActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      boolean succes = false;
      // Refresh handlers are detached for the whole action, so events that arrive while saving
      // show no conflict warning. They are reattached, and the button re-enabled, only when the
      // action fails or throws.
      removeEventHandlers();
      try {
        actionButton.setEnabled(false);
        switch (action) {
        case Create:
          succes = myCreateAction();
          break;
        case Update:
          succes = mySaveAction();
          break;
        // Delete counts as successful whenever deleteAction returns without throwing.
        case Delete:
          deleteAction();
          succes = true;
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
   * Translate the Action to a message.
   * 
   * @param action
   *          the action to translate
   * @return the message describing the action
   */
  public static String getActionMessage(Action action) {
    switch (action) {
    case Create:
      return GuiConstants.create();
    case Update:
      return GuiConstants.update();
    case Delete:
      return GuiConstants.delete();
    // Reached only for a non-null value not listed above. A null action throws before any case.
    default:
      return "<error>";
    }
  }

  protected String getTitle(R r, String title) {
    if (r != null && r instanceof ActiveResource) {
      if (!((ActiveResource) r).isActive()) {
        return "INAKTIV: "+title;
      }
    }
    return title;
  }

  /**
   * Return which editor tab e.g. editor reports to layout
   * the dialog with.
   * 
   * @return the editor tab ids or names to layout the dialog with.
   */
  protected List<String> getEditorTabs() {
    return Arrays.asList("editor");
  }

  /**
   * Return whether the report defined reports
   * should be used to layout input fields
   * or a specialized dialog layout is used.
   * The default is to use reports.
   * 
   * @return true if the reports should be used otherwise false.
   */
  protected boolean usesReportLayout() {
    return true;
  }

  /**
   * Generate a identifier for a new resource
   * @return the resource identifier.
   */
  protected String getNewResourceId() {
    return UUID.randomUUID().toString();
  }

  /**
   * Construct a ResourceDialog from type, main screen and the resource in the dialog.
   * 
   * @param mainPanel the main input panel
   * @param resourceType the type of resource being edited
   * @param title the title of the dialog
   * @param serviceManager the ServiceManager to lookup factory and resource services.
   * @param resource the resource in the dialog
   */
  protected ResourceDialog(JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager,
      R resource) {
    // A null resource means the dialog creates, otherwise it updates.
    this(mainPanel, resourceType, title, serviceManager, resource != null ? Action.Update : Action.Create, resource);
  }

  /**
   * Construct a ResourceDialog from type, main screen and the resource in the dialog.
   * 
   * @param mainPanel the main input panel
   * @param resourceType the type of resource being edited
   * @param title the title of the dialog
   * @param serviceManager the ServiceManager to lookup factory and resource services.
   * @param action the action of the dialog
   * @param resource the resource in the dialog
   */
  protected ResourceDialog(JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager,
      Action action, R resource) {
    this(null, mainPanel, resourceType, title, serviceManager, action, resource);
  }

  /**
   * Construct a ResourceDialog from type, main screen and the resource in the dialog.
   * 
   * @param configurationContext the context to be used for visibility of components.
   * @param mainPanel the main input panel
   * @param resourceType the type of resource being edited
   * @param title the title of the dialog
   * @param serviceManager the ServiceManager to lookup factory and resource services.
   * @param resource the resource in the dialog
   */
  protected ResourceDialog(String configurationContext, JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager,
      R resource) {
    this(configurationContext, mainPanel, resourceType, title, serviceManager, resource != null ? Action.Update : Action.Create, resource);
  }

  /**
   * Construct a ResourceDialog from type, main screen and the resource in the dialog.
   * 
   * @param configurationContext the context to be used for visibility of components.
   * @param mainPanel the main input panel
   * @param resourceType the type of resource being edited
   * @param title the title of the dialog
   * @param serviceManager the ServiceManager to lookup factory and resource services.
   * @param action the action of the dialog
   * @param resource the resource in the dialog
   */
  private ResourceDialog(String configurationContext, JComponent mainPanel, Class<R> resourceType, String title, ServiceManager serviceManager, Action action,
      R resource) {
    super(mainPanel, title, getActionMessage(action), GuiConstants.cancel());
    // Defaults to the subclass's simple name. show() uses it as the prefix of configuration
    // points.
    this.configurationContext = configurationContext != null ? configurationContext : getClass().getSimpleName();
    this.serviceManager = serviceManager;
    this.action = action;
    // A new resource gets its id now, so create uses the same id for the whole life of the dialog.
    this.resourceId = resource != null ? resource.getId() : getNewResourceId();
    this.resourceType = resourceType;
    this.editorFactory = AttributeEditorFactory.forResourceType(resourceType);
    this.resource = resource;
    this.factory = serviceManager.getFactory(resourceType);
    inputPanel.setLayout(new GridBagLayout());

    inputPanels.add(new InputPanel(inputPanel));
    List<String> reportIds = getEditorTabs();
    // Report 0 lays out into the main inputPanel. Each further report gets its own tab and
    // InputPanel, keeping indexes in reports, inputPanels and tabs aligned. A report id unknown to
    // the factory is created and registered in the factory under that id.
    for (int i = 0; i < reportIds.size(); i++) {
      String reportId = reportIds.get(i);
      ResourceReport<R> report = factory.getReport(reportId);
      if (report == null) {
        report = new ResourceReport<R>(reportId, reportId, false);
        factory.addReport(report);
      }
      reports.add(report);
      if (i != 0) {
        JPanel inputGrid = new JPanel(new GridBagLayout());
        JPanel tabPanel = new JPanel(new BorderLayout());
        tabPanel.add(inputGrid, BorderLayout.NORTH);
        InputPanel tabInputs = new InputPanel(inputGrid);
        this.addTab(reports.get(i).getName(), reportId, tabPanel);
        this.inputPanels.add(tabInputs);
      }
    }

    this.resourceGroupCombo = new AttributeResourceGroup(this, serviceManager, factory.getAttributeSetId());
    // Every dialog maps the "color" property to a colour editor unless a subclass replaces it.
    this.setPropertyHandler("color", new AttributeColor(this));
    this.resourceGroupCombo.setEmptySelectionAllowed(false);
  
    actionButton.setVisible(show(ACTION_BUTTON,true));
    actionButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        // Hover colour: invalid input, changed valid input, or unchanged input.
        if (!isInputValid()) {
          actionButton.setBackground(AttributeInput.INVALID_COLOR);
        } else if (hasInputChanged()) {
          actionButton.setBackground(AttributeInput.VALID_COLOR);
        } else {
          actionButton.setBackground(getBackground());
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        actionButton.setBackground(getBackground());
      }
    });
    actionButton.addActionListener(acceptActionListener);
    cancelButton.addActionListener(e -> closeDialog());
    if (serviceManager.hasAdminProfile()) {
      if (!reports.isEmpty()) {
        // Inserted at index 0, so the admin button comes before the other buttons.
        this.buttonPanel.add(getReportEdit(),0);
      }
    }
    // Null when no resource service exists for the type. setupEventHandlers and
    // removeEventHandlers then do nothing.
    eventChannel = Optional.ofNullable(serviceManager.getResourceService(resourceType)).map(ResourceProvider::resourceUpdated).orElse(null);
    setupEventHandlers();
    // Closing from the window frame skips closeDialog, so handlers are detached here as well.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        removeEventHandlers();
      }
    });
    
    setKeyBindings();
  }

  /** Bind Ctrl+Enter to save the dialog. */
  private void setKeyBindings() {
    // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Enter work whichever child component has focus.
    int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
    InputMap inMap = this.main.getInputMap(condition);
    ActionMap actMap = this.main.getActionMap();

    String enter = "enter";
    inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), enter);
    actMap.put(enter, new KeySaveAction());
  }

  protected JButton getReportEdit() {
    JButton reportButton = new JButton(GuiConstants.edit_editor()+" (admin)");
    reportButton.addActionListener(e -> {
      AttributeSelectionPanel<R> panel = new AttributeSelectionPanel<>(reportButton, serviceManager, resourceType, ResourceAttributeType.EDITOR);
      // Picks the report by selected tab index, which relies on tabs following the order of
      // reports.
      ResourceReport<R> r = reports.get(tabbedPane != null ? tabbedPane.getSelectedIndex() : 0);  
      panel.setSelectedReport(r.getId());
      panel.setVisible(true);
      cancelAction();
    });
    return reportButton;
  }

  /**
   * Query the visibility of a component identified by a configuration point.
   * The method uses the component's context to check whether the component is
   * enabled and hence visible within the context. If an admin profile is logged
   * in or no configuration point is given then the component is visible.
   * 
   * @param configurationPoint the identification of the component.
   * @param postfix whether the configuration point is prefixed with the configuration context.
   * @return whether the component should be displayed.
   */
  public boolean show(String configurationPoint, boolean postfix) {
    // A null point or an admin profile always shows the component.
    if (configurationPoint == null || serviceManager.hasAdminProfile()) {
      return true;
    } else {
      if (ACTION_BUTTON.equals(configurationPoint)) {
        // For non-admins the action button is hidden on an inactive ActiveResource, whatever the
        // configuration says.
        if (Optional.ofNullable(resource).filter(r -> r instanceof ActiveResource).map(r -> !((ActiveResource) r).isActive()).orElse(false)) {
          return false;
        }
      }
      // With postfix the point is qualified by the context, for example context "EmployeeDialog"
      // and point "actionButton" give "EmployeeDialog.actionButton".
      String cp = postfix ? configurationContext+"."+configurationPoint : configurationPoint;
      if (serviceManager.isContextPointEnabled(cp)) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * Control whether asynchronous actions should be used. Affacts
   * whether save actions freeze everything while waiting for a web client interaction
   * or they run asynchronously.
   * Asynchronous actions allows the dialog to react
   * to other asynchronous updates from the server while doing it's on
   * asynchronous actions.
   * @param enabled true enforces asynchronous actions
   */
  protected void setAsyncRequestEnabled(boolean enabled) {
    this.asyncRequestEnabled = enabled;
  }
  
  @Override
  public void setVisible(boolean b) {
    if (b) {
      runLayoutPass();
      setTitle(getTitle(resource, super.getTitle()));
    } else {
      // Hiding disposes every tracked input, so the dialog is not meant to be shown again
      // afterwards.
      disposables.forEach(AttributeDispose::dispose);
    }
    // Measures construction up to the first setVisible call, whether it shows or hides. It is
    // logged only once because the watch stays stopped.
    if (showWatch.isRunning()) {
      showWatch.stop();
      serviceManager.logElapsedTime(showWatch, getClass().getName(), "showAction");
    }
    super.setVisible(b);
  }

  /**
   * Checks if the input is valid otherwise it returns false. If the input has
   * not changed from the original then true is returned. If input is valid and
   * has changed then it is saved. Any exception is printed and
   * false is returned.
   * 
   * @return true if input is valid or has not changed otherwise false if invalid
   *         input or an exception has been thrown.
   */
  protected boolean mySaveAction() {
    // Unchanged valid input counts as success without any save request.
    if (!isInputValid()) {
      return false;
    } else if (!hasInputChanged()) {
      return true;
    } else {
      Stopwatch watch = Stopwatch.createStarted();
      try {
        if (this.asyncRequestEnabled) {
          WebClient.runSwingAsync(() -> saveAction(),this.serviceManager.getSwingAsyncTimeout());
        } else {
          saveAction();
        }
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        return false;
      } finally {
        watch.stop();
        serviceManager.logElapsedTime(watch, getClass().getName(), "saveAction");
      }
    }
  }

  private boolean myCreateAction() {
    // Unlike saving, create has no "changed" check, so a valid untouched form is still created.
    if (!isInputValid()) {
      return false;
    } else {
      Stopwatch watch = Stopwatch.createStarted();
      try {
        if (this.asyncRequestEnabled) {
          WebClient.runSwingAsync(() -> createAction(), this.serviceManager.getSwingAsyncTimeout());
        } else {
          createAction();
        }
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        return false;
      } finally {
        watch.stop();
        serviceManager.logElapsedTime(watch, getClass().getName(), "createAction");
      }
    }
  }

  protected void closeDialog() {
    removeEventHandlers();
    setVisible(false);
  }

  protected void enableTranslation(boolean translate) {
    this.translate = translate;
  }

  protected void addNameField() {
    this.nameField = new AttributeTextField(factory.getNameAttributePattern());    
    addAttributeInputField(factory.getNameAttributeId(), nameField);
  }
  
  protected String getNameValue() {
    return nameField.getText();
  }
  
  protected void addResourceGroupField() {
    addAttributeInputField("resourcegroup", resourceGroupCombo);
  }

  /**
   * Register a AttributeInput responsible to map data between gui and property.
   * A registered field-handler will be used when auto-generating fields based
   * property attributes.
   * 
   * @param propertyId   the id of the property in the web-service
   * @param inputHandler the field-handler for the property.
   */
  protected void setPropertyHandler(String propertyId, AttributeInput inputHandler) {
    // A later handler for the same property id replaces the earlier one. A replaced handler stays
    // in disposables.
    propertyHandler.put(propertyId, inputHandler);
    if (inputHandler instanceof AttributeDispose) {
      this.disposables.add((AttributeDispose)inputHandler);
    }
  }

  /**
   * Query whether the input fields has been layout.
   * For Resources using the layoutReport mechanism.
   * @return true if layout has been done otherwise false.
   */
  protected boolean isLayoutDone() {
    return layoutDone;
  }
  
  /**
   * Runs once; later calls return at once because of layoutDone. It runs from setVisible(true),
   * not the constructor, so subclass constructors can register wired fields and property handlers
   * first.
   */
  protected void runLayoutPass() {
    if (layoutDone) {
      return;
    }
    // Without report layout, wired fields are placed in the order they were added, because
    // wiredFields is a LinkedHashMap.
    if (!usesReportLayout()) {
      for (WiredField wired : wiredFields.values()) {
        placeAttributeField(wired.attributeId(), wired.input(), wired.input2());
      }
      wiredFields.clear();
      layoutDone = true;
      return;
    }
    // The name and resource group fields are only wired here. They appear only if some report
    // holds an attribute with the same id as the name attribute or "resourcegroup".
    if (factory.getNameAttributeId() != null) {
      addNameField();
    }
    addResourceGroupField();
    for (ResourceReport<R> report : reports) {
      for (ResourceAttribute<?> attribute : report.getAttributes()) {
        WiredField wired = wiredFields.remove(attribute.getId());
        if (wired != null) {
          placeAttributeField(attribute.getId(), wired.input, wired.input2);
        } else {
          if (attribute instanceof PropertyAttributeInterface) {
            PropertyAttributeInterface pa = (PropertyAttributeInterface)attribute;
            // A property already given a field, for example by an earlier report, is placed only
            // once.
            if (this.propertyFields.containsKey(pa.getPropertyId())) continue;
            // An explicitly registered handler wins. Otherwise the editor is picked by attribute
            // kind, then by attribute class. If both give null, addPropertyFieldForced falls back
            // to a text field.
            if (!this.propertyHandler.containsKey(pa.getPropertyId())) {
              AttributeInput auto = null;
              if (attribute instanceof ResourceReferenceAttribute) {
                auto = this.editorFactory.createReference((ResourceReferenceAttribute<?>)attribute,  
                    this.serviceManager, this, this.factory.getAttributeSetId());
              } else if (attribute instanceof ResourceWhenAttribute) {
                auto = this.editorFactory.createWhen((ResourceWhenAttribute)attribute);
              } else if (attribute instanceof ResourceEnumAttribute) {
                auto = this.editorFactory.createEnum((ResourceEnumAttribute<?, ?>)attribute, pa.getPropertyId());
              }
              if (auto == null) {
                auto = this.editorFactory.create(attribute.getAttributeClass(), pa.getPropertyId());
              }
              if (auto != null) {
                this.setPropertyHandler(pa.getPropertyId(), auto);
              }
            }
            this.addPropertyFieldForced(attribute.getId(), ((PropertyAttributeInterface) pa).getPropertyId(), pa.getPattern());
          }
        }
      }
    }
    layoutDone = true;
  }

  /**
   * Create a property field and place it into the dialog under a custom attribute
   * identifier.
   * 
   * @param attributeId the identifier of the attribute
   * @param propertyId  the identifer of the property
   * @param pattern     the pattern to use for the field
   */
  protected void addPropertyFieldForced(String attributeId, String propertyId, String pattern) {
    AttributeInput field = propertyHandler.get(propertyId);
    if (field == null) {
      field = new AttributeTextField(pattern);
    }
    propertyFields.put(propertyId, field);
    placeAttributeField(attributeId, field, null);
  }

  /**
   * Add an attribute input field to the dialog linked to a
   * resource attribute.
   * @param attributeId the attribute id
   * @param input the gui component responsible for input of the attribute.
   */
  protected void addAttributeInputField(String attributeId, AttributeInput input) {
    addAttributeInputField(attributeId, input, null);
  }
  
  /**
   * Helper method to produce a html labels content where the helptext
   * is wrapped to occupy several lines. If helpText is null then null is returned.
   * If translation is enabled then HelpConstants is used for helpText otherwise
   * t is considered.
   * 
   * @param asid the attribute set id.
   * @param t the name of the help to retrieve.
   * 
   * @return a html string with word-wrapped text.
   */
  protected String getHelpText(String asid, String t) {
    String helptext = translate ? HelpConstants.getHelpText(asid, t) : t;
    if (helptext != null) {
      // Inserts a break after each run of 75 characters, extended to the end of the word it lands
      // in. Text shorter than 75 characters is unchanged. Newlines restart the count because "."
      // does not match them.
      return helptext.replaceAll("(.{75}\\S*)", "$1<br/>");
    }
    return null;
  }

  /**
   * Create a JLabel for a resource attribute.
   * If help is enabled for the dialog then a help text is retrieved and a JLabel is
   * produced with a help icon and the helptext as tooltip, otherwise only a JLabel.
   * If translation has been enabled then resource constants is used for labels otherwise
   * t is displayed.
   * 
   * @param asid the id of the attributeset.
   * @param t the attribute name.
   * 
   * @return a labels for the attribute.
   */
  protected JLabel createLabelWithHelpText(String asid, String t) {
    // The help text is looked up with the untranslated name t, not with the translated label.
    String labeltext = translate ? ReportConstants.translate(asid, t) : t;
    if (this.serviceManager.isFilterEnabled("showHelp")) {
      String helptext = getHelpText(asid, t);
      if (helptext != null) {
        return getLabelWithHelp(labeltext, helptext);
      }
    }
    return new JLabel(labeltext);
  }
  
  /**
   * Add an input field for an attribute linked via attributeId
   * and which one can define additional interaction or information components.
   * The fields will be placed during a layout pass.
   * 
   * @param attributeId the identifier of the attribute id.
   * @param input the attribute field input
   * @param input2 the additional interaction or information component.
   */
  protected void addAttributeInputField(String attributeId, AttributeInput input, Component input2) {
    // Registering the same attribute id again replaces the earlier wired field.
    wiredFields.put(attributeId, new WiredField(attributeId, input, input2));
  }

  /**
   * Place a field in the dialog.
   * @param attributeId the identifier of the attribute-field mapping.
   * @param input the primary field component.
   * @param input2 the additional interaction or information component.
   */
  private void placeAttributeField(String attributeId, AttributeInput input, Component input2) {
    // Registered for disposal even if no report places the field.
    if (input instanceof AttributeDispose) {
      this.disposables.add((AttributeDispose)input);
    }
    // With no reports, the raw attribute id becomes the label and the field goes on the first
    // panel.
    if (reports.isEmpty()) {
      JLabel label = createLabelWithHelpText(null,attributeId);
      addInputField(0, label, (Component) input, input2);
    } else { 
      int i = -1;
      // The first report that holds the attribute in activated form decides the tab. Its index i
      // matches inputPanels, because the constructor builds reports and input panels in the same
      // order.
      ATTRIBUTELOOP: for (ResourceReport<R> report : reports) {
        i++;
        ResourceAttribute<R> attribute = report.getAttribute(attributeId);
        if (attribute != null && factory.isActivated(attribute)) {
          Employee employee = serviceManager.getLoggedInEmployee();
          String aId = report.getAttributeNameKey(attribute.getId());
          JLabel label = createLabelWithHelpText(factory.getAttributeSetId(), aId);
          if (resource != null) {
            Object value = attribute.getAttributeRaw(resource);
            Object v;
            // Colors are sent as their packed ARGB int, for example Color.RED becomes "-65536".
            if (value instanceof Color) {
              v = ((Color)value).getRGB();
            } else {
              v = value;
            }
            // The field stays disabled until the asynchronous setValue has run, then returns to
            // its previous enabled state rather than to true.
            boolean wasEnabled = input.isEnabled();
            input.setEnabled(false);
            WebClient.runSwingAsync(() -> {
              input.setValue(v != null ? v.toString() : null);
              input.setEnabled(wasEnabled);
            });
          } else {
            // A new resource has no values, so presets keyed by attribute id are used instead.
            String value = getPresetproperties().get(attribute.getId());
            if (value != null) {
              input.presetValue(value);
            }
          }
          // Without a logged-in employee every field stays editable.
          if (employee != null && !RoleUtil.hasAccess(employee, attribute)) {
            input.setEditable(false);
          }
          addInputField(i, label, (Component) input, input2);
          break ATTRIBUTELOOP;
        }
      }
    }
  }

  private JLabel getLabelWithHelp(String labeltext, String helptext) {
    JLabel label = new JLabel(labeltext,HelpUtil.getInformationIcon(),SwingConstants.LEFT);
    label.setHorizontalTextPosition(SwingConstants.LEADING);
    label.setToolTipText("<html>"+helptext+"</html>");
    return label;
  }

  
  /**
   * Add an input component to the key field.
   * @param key the component on the other side of the input
   * @param input the input component for the key.
   */
  protected void addInputField(String key, Component input) {
    addInputField(0, new JLabel(key), input, null);
  }

  /**
   * Add a labelled row of input components to the panel of a tab.
   * @param tabId the index of the tab's input panel
   * @param name the label component of the row
   * @param input1 the primary input component
   * @param input2 the optional additional component
   */
  private void addInputField(int tabId, Component name, Component input1, Component input2) {
    InputPanel p = inputPanels.get(tabId);
    p.addInputField(name,input1,input2);
  }

  protected boolean isAsyncRequestEnabled() {
    // True only while async requests are enabled and the shown version is still processing.
    // isInputValid then returns false, so no new save or create can start while a request is
    // pending.
    return asyncRequestEnabled && resource != null && resource.getVersion().isProcessing();
    }
  
  /**
   * Checks if all components contain valid input.
   * 
   * @return true if all input components are valid and if not a specific resource
   *         dialog requirement is met.
   */
  protected boolean isInputValid() {
    if (isAsyncRequestEnabled()) {
      return false;
    }
    for (AttributeInput ai : inputs) {
      if (!ai.isInputValid()) {
        return false;
      }
    }
    // The resource group is required only while its combo is showing.
    boolean resourceGroupSelected = resourceGroupCombo == null || !resourceGroupCombo.isShowing() || 
        (resourceGroupCombo.getValue() != null && !resourceGroupCombo.getValue().isEmpty());
    return resourceGroupSelected;
  }

  /**
   * Checks if input for any of the components has changed.
   * 
   * @return true if any component has changed input.
   */
  protected boolean hasInputChanged() {
    for (AttributeInput ai : inputs) {
      if (ai.hasInputChanged()) {
        return true;
      }
    }
    return false;
  }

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
   * Set the gui property fields from property values extracted from the resource
   * instance.
   * 
   * @param instance the resource instance.
   */
  protected void setPropertyFields(R instance) {
    for (Map.Entry<String, AttributeInput> entry : propertyFields.entrySet()) {
      String value = instance.getProperty(entry.getKey());
      if (value != null) {
        entry.getValue().setValue(value);
      }
    }
  }
  
  /**
   * Set the values of all property fields from values.
   * The values are set only for fields whose propertyId
   * exists as key in values. In such cases the current value of the 
   * field is considered as the original value of the field.
   * @param values contains property values with property id key.
   */
  public void setPropertyFields(Map<String,String> values) {
    for (Map.Entry<String, AttributeInput> entry : propertyFields.entrySet()) {
      String value = values.get(entry.getKey());
      if (value != null) {
        // The current value becomes the original first, so the new value counts as a change and is
        // sent on save.
        entry.getValue().fixOriginalValue();
        entry.getValue().setValue(value);
      }
    }
  }

  /**
   * Extract the value of each property field and place it into
   * the prop parameter under the propertyId. Further, if the resourcgroup
   * field has changed then it will be stored under rgroup in the prop parameter.
   * @param prop the map to place property values and resource group into.
   */
  protected void getPropertyFields(Map<String,String> prop) {
    for (Map.Entry<String, AttributeInput> entry : propertyFields.entrySet()) {
      // Only changed fields are sent. An unchanged property is left out rather than sent with its
      // old value.
      if (entry.getValue().hasInputChanged()) {
        prop.put(entry.getKey(), entry.getValue().getValue());
      }
    }
    if (this.resourceGroupCombo.hasInputChanged()) {
      // The group goes under the key "rgroup", not under its attribute id "resourcegroup".
      prop.put("rgroup", this.resourceGroupCombo.getValue());
    }
  }

  /**
   * Return the current property values of the dialog.
   * 
   * @return a map of property id to property value.
   */
  protected Map<String, String> getProperties() {
    Map<String, String> prop = new TreeMap<>();
    getPropertyFields(prop);
    return prop;
  }
  
  /**
   * Runs only while the action button is visible. A delete dialog runs its delete action, any
   * other dialog runs the save path and leaves the action button's enabled state alone.
   */
  private class KeySaveAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    @Override
    public void actionPerformed(ActionEvent ae) {
      if (!actionButton.isVisible()) {
        return;
      }
      if (action == Action.Delete) {
        acceptActionListener.actionPerformed(ae);
        return;
      }
      boolean success = false;
      removeEventHandlers();
      try {
        success = mySaveAction();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      if (success) {
        closeDialog();
      } else {
        setupEventHandlers();
      }
    }
  }

  /**
   * Request to save the resource in it's properties.
   * Changes by the user in the input fields of the dialog is
   * extracted and mapped to properties.
   * The properties is a set on the resource and saved through
   * the ResourceService.
   */
  @Override
  protected void saveAction() {
    persistAction();
  }
  
  /**
   * Request to create a resource in it's properties.
   * Changes by the user in the input fields of the dialog is
   * extracted and mapped to properties.
   * The properties is a set on the resource and created through
   * the ResourceService.
   */
  @Override
  protected void createAction() {
    persistAction();
  }
  
  /**
   * Persist changes by the user into properties.
   * Changes by the user in the input fields of the dialog is
   * extracted and mapped to properties.
   */
  protected void persistAction() {
    ResourceService<R> service = serviceManager.getResourceService(resourceType);
    // Name is null when no name field was laid out.
    String name = this.nameField != null ? getNameValue() : null;
    R instance = createResourceInstance(resourceId, name, getProperties());
    // An existing resource is modified against the version loaded into the dialog. A new one is
    // written without a base version.
    if (resource != null) {
      service.setResource(instance, serviceManager.getVersionModifier(resource.getVersion()));
    } else {
      service.setResource(instance, serviceManager.getVersionModifier());
    }
  }
  
  /**
   * Create a resource instance with id, name and properties.
   *
   * The default implementation defers to {@link PropertyResourceService#createResourceInstance(String, String, Map)}
   * otherwise an UnsupportedOperationException is thrown.
   *
   * @param id id of the resource
   * @param name the name of the new resource
   * @param properties the properties of the new resource
   * @return the resource representing the parameters.
   * @throws UnsupportedOperationException if the resource service does not support it
   */
  protected R createResourceInstance(String id, String name, Map<String, String> properties) {
    ResourceService<R> service = serviceManager.getResourceService(resourceType);
    // Only a PropertyResourceService can build instances. Any other service makes create and save
    // throw, so such subclasses must override this.
    if (service instanceof PropertyResourceService) {
      return ((PropertyResourceService<R>)service).createResourceInstance(id, name, properties);
    }
    throw new UnsupportedOperationException("createResourceInstance not supported by "+getClass().getSimpleName());
  }

  /**
   * Returns the number of registered property fields.
   *
   * @return the number of registered property fields.
   */
  protected int propertyCount() {
    return this.propertyFields.size();
  }

  /**
   * Return a map of default property values whose identifier is an attribute id.
   * @return a map of default property values.
   */
  protected Map<String, String> getPresetproperties() {
    // Default has no presets. Keys are attribute ids, and a new map is returned on each call.
    return new TreeMap<>();
  }
  
  /**
   * WiredField represents a gui field attached to a attribute.
   *
   */
  private static record WiredField(
    String attributeId,
    AttributeInput input,
    Component input2) {};

  /**
   * InputPanel contains mechanisms to layout a set of corresponding
   * attribute inputs in a vertical grid layout.
   *
   */
  class InputPanel {
    JPanel inputPanel;
    int row = 0;

    public InputPanel(JPanel inputPanel) {
      super();
      this.inputPanel = inputPanel;
    }

    protected void addInputField(Component name, Component input1, Component input2) {
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // Column 0 holds the label. Column 1 holds the main input and takes all extra width through
      // weightx 1. Column 2 holds the optional extra component at its own width.
      constraints.insets = new Insets(8, 10, 1, 10);
      constraints.gridx = 0;
      constraints.gridy = row;
      inputPanel.add(name, constraints);
      constraints.insets = new Insets(1, 1, 1, 10);
      constraints.gridy = row;
      constraints.gridx = 1;
      constraints.weightx = 1.0;
      inputPanel.add(wrapInput(input1), constraints);
      if (input1 instanceof AttributeInput) {
        // Inputs from every tab go into the one dialog-wide list, so validation and change checks
        // cover all tabs.
        inputs.add((AttributeInput) input1);
      }
      if (input2 != null) {
        constraints.gridy = row;
        constraints.gridx = 2;
        constraints.weightx = 0.0;
        inputPanel.add(wrapInput(input2), constraints);
        if (input2 instanceof AttributeInput) {
          inputs.add((AttributeInput) input2);
        }
      }
      row++;
      // Both inputs of a row share the row's label.
      if (name instanceof JLabel && input1 instanceof AttributeInput) {
        ((AttributeInput) input1).setLabel((JLabel) name);
      }
      if (name instanceof JLabel && input2 instanceof AttributeInput) {
        ((AttributeInput) input2).setLabel((JLabel) name);
      }
    }

    /** Wrap shrinking inputs so they don't stretch to fill column width. */
    private Component wrapInput(Component input) {
      // Placing a Shrink input in the WEST of a BorderLayout keeps it at preferred width instead
      // of filling the column.
      if (input instanceof AttributeInput.Shrink) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(input, BorderLayout.WEST);
        return wrapper;
      }
      return input;
    }
  } 
}
