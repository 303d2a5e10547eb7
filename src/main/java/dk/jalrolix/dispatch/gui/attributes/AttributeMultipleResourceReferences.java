package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Edit a set of references to resources of a given type.
 * 
 * @param <R> The resource type.
 */
public class AttributeMultipleResourceReferences<R extends AbstractResource>
    extends AttributeTextField
    implements AttributeDispose {
  protected ResourceReferenceUtil util;

  ResourceComboBox<R> combox;
  Map<String, ResourceReference> selectedResources;
  private String value;
  protected String dialogTitle = GuiConstants.edit();
  ServiceManager serviceManager;

  /**
   * @param sm
   *          The service manager
   * @param owner
   *          The owner of this component.
   * @param combo
   *          Selects resources to choose from
   * @param attributeSetId
   *          The attributeset for the attribute
   * @param attributeId
   *          The id for the attribute
   */
  public AttributeMultipleResourceReferences(ServiceManager sm,
      Component owner, ResourceComboBox<R> combo, String attributeSetId,
      String attributeId) {
    this(sm, owner, combo);
    dialogTitle = dialogTitle + ": "
        + ReportConstants.translate(attributeSetId, attributeId);
  }

  /**
   * @param sm
   *          The service manager
   * @param owner
   *          The owner of this component.
   * @param combo
   *          Selects resources to choose from
   */
  protected AttributeMultipleResourceReferences(ServiceManager sm,
      Component owner, ResourceComboBox<R> combo) {
    // The field cannot be typed into. It changes only through the dialog opened by a click, and
    // the text it shows is a rendering of the stored value.
    setEditable(false);
    combox = combo;
    this.serviceManager = sm;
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

  protected void onClick() {
    // Without a baseline, a value saved from the dialog would never count as changed. With "" as
    // the baseline, any non-empty saved value does.
    if (original == null) {
      original = "";
    }
    ResourceReferenceDialog<R> panel = getResourceReferenceEditor();
    panel.setVisible(true);

    /* Update the field with the selected strings, if any */
    if (panel.wasSaved()) {
      setValue(panel.getValue());
    }
  }

  protected ResourceReferenceDialog<R> getResourceReferenceEditor() {
    return new ResourceReferenceDialog<>(this, serviceManager, combox,
        selectedResources, dialogTitle, false);
  }

  /**
   * The raw reference string is kept in value, so getValue returns it rather than the decorated
   * text that setText displays.
   */
  @Override
  public void setValue(String value) {
    this.value = value;
    super.setValue(value);
  }

  /**
   * Parses the reference string and keeps only references whose id the combo box knows. They are
   * keyed by resource id, so they are listed in id order, and a repeated id keeps the last
   * reference. On null, the selection is left as it was and the text is set to null.
   */
  @Override
  public void setText(String value) {
    String text = null;
    if (value != null) {
      Set<ResourceReference> references = ResourceReferenceUtil
          .getResourceReferences(value);
      // A new map replaces the old one rather than clearing it, so a map handed earlier to a
      // dialog is not altered.
      selectedResources = new TreeMap<>();
      for (ResourceReference rr : references) {
        R r = combox.getResourceById(rr.getReferenceId());
        if (r != null) {
          selectedResources.put(r.getId(), rr);
        }
      }
      text = "";
      for (ResourceReference rr : selectedResources.values()) {
        if (text.length() > 0) {
          text = text + ", ";
        }
        // This is the same lookup that admitted the entry above, so r was found then.
        R r = combox.getResourceById(rr.getReferenceId());
        // Decorate the selected names with properties
        text = text + resourceReferenceAsText(r, rr);
      }
    }
    super.setText(text);
  }

  /**
   * Subclass hook for decorating a name with its reference properties. By default rr is ignored.
   */
  protected String resourceReferenceAsText(R r,
      ResourceReference rr) {
    return combox.getResourceAsString(r);
  }

  @Override
  public String getValue() {
    return value;
  }
}
