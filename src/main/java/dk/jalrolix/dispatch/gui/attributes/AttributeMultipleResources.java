package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Select a set of resources.
 * 
 * <p>For editing a reference to other resources, see
 * {@link AttributeMultipleResourceReferences}.
 * 
 * @param <R> The resource type.
 */
public class AttributeMultipleResources<R extends AbstractResource>
    extends AttributeTextField
    implements AttributeDispose {

  ResourceComboBox<R> combox;
  /**
   * Keyed by resource id, so both the displayed text and the saved value come out in id order.
   */
  Map<String, R> selectedResources = new TreeMap<>();

  private String value;
  private String dialogTitle = GuiConstants.edit();
  private boolean emptySelectionAllowed = true;

  /**
   * Dialog with one checkbox per non-null resource in the combo box, pre-checked when the resource
   * is already selected.
   */
  class AttributePanel extends DataDialog {

    Map<String, JCheckBox> checkboxs = new TreeMap<>();

    /**
     * Make a custom panel.
     * 
     * <p>This will automatically add standard buttons for save and cancel.
     * 
     * @param mainPanel The component which receives input from the user of this panel.
     */
    public AttributePanel(JComponent mainPanel) {
      super(mainPanel, AttributeMultipleResources.this.dialogTitle, GuiConstants.update(),
          GuiConstants.cancel());
      setup();

      // The dialog closes only when saveAction reports success, and here that is always the case.
      actionButton.addActionListener((e) -> {
        boolean success = saveAction();
        if (success) {
          setVisible(false);
        }
      });
    }

    protected void setup() {
      for (int i = 0; i < combox.getModel().getSize(); i++) {
        R r = combox.getResourceAt(i);
        if (r == null) {
          /* Skip empty entries of the model. */
          continue;
        }
        JCheckBox b = new JCheckBox(combox.getResourceAsString(r),
            selectedResources.containsKey(r.getId()));
        checkboxs.put(r.getId(), b);
        inputPanel.add(b);
      }
      // One column with one row per checkbox. The row count must equal the number of components
      // added to inputPanel.
      SpringUtilities.makeCompactGrid(inputPanel, checkboxs.size(), 1, 0, 0, 0, 0);
    }

    @Override
    protected boolean saveAction() {
      // The new value is the checked ids joined by "," in id order. For example, checking "b" and
      // then "a" gives "a,b", and checking nothing gives "".
      String value = "";
      for (Map.Entry<String, JCheckBox> e : checkboxs.entrySet()) {
        if (e.getValue().isSelected()) {
          if (value.length() > 0) {
            value = value + ",";
          }
          value = value + e.getKey();
        }
      }
      setValue(value);
      return true;
    }
  }

  /**
   * @param owner           The owner of this component.
   * @param combo           Selects resources to choose from
   * @param attributeSetId  The attributeset for the attribute
   * @param attributeId     The id for the attribute
   */
  public AttributeMultipleResources(Component owner, ResourceComboBox<R> combo,
      String attributeSetId, String attributeId) {
    this(owner, combo);
    dialogTitle = dialogTitle + ": "
        + ReportConstants.translate(attributeSetId, attributeId);
  }

  /**
   * @param owner   The owner of this component.
   * @param combo   Selects resources to choose from
   */
  private AttributeMultipleResources(Component owner,
      ResourceComboBox<R> combo) {
    super();
    // Shows only the "[...] " prefix until a value is set.
    setText(null);
    setEditable(false);
    combox = combo;
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled()) {
          // Clicks on a disabled field are ignored.
          onClick();
        }
      }
    });
  }

  @Override
  public void dispose() {
    combox.dispose();
  }

  public void onClick() {
    // Sets a baseline of "" when none exists, so a selection saved from the dialog counts as a
    // change.
    if (original == null) {
      original = "";
    }
    AttributeMultipleResources<R>.AttributePanel panel = getAttributePanel();
    panel.setVisible(true);
  }

  protected AttributeMultipleResources<R>.AttributePanel getAttributePanel() {
    return new AttributePanel(this);
  }

  /** If emptySelectionAllowed is false, then it is not legal to have a
   * zero selection. If it is true, then it is OK.
   */
  public void setEmptySelectionAllowed(boolean emptySelectionAllowed) {
    this.emptySelectionAllowed = emptySelectionAllowed;
    // Validity depends on this flag, so the colours are recomputed at once.
    checkValue();
  }

  @Override
  public boolean isInputValid() {
    // If empty is not allowed, then makes sure to return false if empty.
    return ((emptySelectionAllowed || !selectedResources.isEmpty())
        && super.isInputValid());
  }

  @Override
  public void setValue(String value) {
    this.value = value;
    super.setValue(value);
  }

  @Override
  public void setText(String value) {
    // Ids the combo box does not know are dropped. On null, the previous selection stays in place.
    // The "[...] " prefix is always added, so "a,b" shows as "[...] " followed by the two resource
    // names.
    String text = "";
    if (value != null) {
      Set<ResourceReference> references = ResourceReferenceUtil
          .getResourceReferences(value);
      selectedResources.clear();
      for (ResourceReference rr : references) {
        R r = combox.getResourceById(rr.getReferenceId());
        if (r != null) {
          selectedResources.put(r.getId(), r);
        }
      }
      text = "";
      for (R r  : selectedResources.values()) {
        if (text.length() > 0) {
          text = text + ", ";
        }
        text = text + combox.getResourceAsString(r);
      }
    }
    text = "[...] " + text;
    super.setText(text);
  }

  @Override
  public String getValue() {
    return value;
  }
}
