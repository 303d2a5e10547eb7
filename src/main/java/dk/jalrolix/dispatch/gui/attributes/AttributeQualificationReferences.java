/*
 * Edits qualification references through the parent's click-and-dialog flow, but swaps in a dialog
 * that adds one extra editor per qualification. A qualification with levels gets a combo box of
 * its levels; one without levels gets a URL text field instead. The editor builder records each
 * widget in levelCombos or urls by qualification id, and getReferenceProperties later reads those
 * maps back to produce the reference's properties. The field text shows each reference through
 * QualificationReference.toString.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Edit references to qualifications.
 */
public class AttributeQualificationReferences
    extends AttributeMultipleResourceReferences<Qualification> {

  /** Edit references to qualifications.
   * 
   * @param sm              The service manager.
   * @param owner           The owner of this component.
   * @param combo           Selects resources to choose from
   * @param attributeSetId  The attributeset for the attribute
   * @param attributeId     The id for the attribute
   */
  public AttributeQualificationReferences(ServiceManager sm, Component owner,
      ResourceComboBox<Qualification> combo, String attributeSetId, String attributeId) {
    super(sm, owner, combo, attributeSetId, attributeId);
  }

  /**
   * The parent's onClick calls this on each click, so a new dialog is built every time from the
   * current selectedResources and title.
   */
  @Override
  protected ResourceReferenceDialog<Qualification> getResourceReferenceEditor() {
    return new MyResourceReferenceDialog(this, combox, selectedResources, dialogTitle);
  }

  /**
   * Keyed by qualification id; the dialog's editor builder fills these and the property reader
   * uses them, so they live on the field rather than the dialog.
   */
  Map<String, JComboBox<String>> levelCombos = new TreeMap<>();
  Map<String, AttributeTextField> urls = new TreeMap<>();

  class MyResourceReferenceDialog extends ResourceReferenceDialog<Qualification> {
    public MyResourceReferenceDialog(JComponent mainPanel,
        ResourceComboBox<Qualification> combox,
        Map<String, ResourceReference> selectedResources,
        String dialogTitle) {
      super(mainPanel, AttributeQualificationReferences.this.serviceManager, combox,
          selectedResources, dialogTitle, true);
    }

    @Override
    protected List<JComponent> getReferencePropertiesEditor(Qualification q,
        ResourceReference rr) {
      List<JComponent> compnents = new LinkedList<>();

      JLabel l = new JLabel(GuiConstants.getInstance().translate(q.getType().name()));
      compnents.add(l);

      QualificationReference qr = rr != null ? new QualificationReference(rr) : null;
      List<String> levels = q.getLevels();
      if (!levels.isEmpty()) {
        /* Add combo box to choose among the qualification levels. */
        JComboBox<String> box = new JComboBox<>(new Vector<>(levels));
        // Only a stored level equal to one of the listed levels is selected; otherwise the combo
        // keeps its first level.
        if (qr != null && qr.getLevel() != null) {
          for (String ql : levels) {
            if (qr.getLevel().equals(ql)) {
              box.setSelectedItem(ql);
            }
          }
        }
        levelCombos.put(q.getId(), box);
        // Removing the id from the other map stops one qualification from yielding both a level
        // and a URL if it was built before with the other widget.
        urls.remove(q.getId());
        compnents.add(box);
      } else {
        /* Add text field for URL
         * If there are no levels, then asking for URL instead. */
        AttributeTextField atf = new AttributeTextField();
        if (qr != null) {
          atf.setValue(qr.getProperty("url"));
        }
        levelCombos.remove(q.getId());
        urls.put(q.getId(), atf);
        compnents.add(atf);
      }

      return compnents;
    }

    /**
     * Example: an id whose combo shows "B" gives {level=B}, an id with a URL field gives
     * {url=field text}, and an id in neither map gives an empty map.
     */
    @Override
    protected Map<String, String> getReferenceProperties(
        String referenceId) {
      Map<String,String> properties = new TreeMap<>();
      JComboBox<String> box = levelCombos.get(referenceId);
      if (box != null) {
        String ql = (String) box.getSelectedItem();
        properties.put("level", ql);
      }
      AttributeTextField atf = urls.get(referenceId);
      if (atf != null) {
        properties.put("url", atf.getValue());
      }
      return properties;
    }
  }

  @Override
  protected String resourceReferenceAsText(Qualification q,
      ResourceReference rr) {
    // The parent's setText calls this only for references whose qualification was found in the
    // combo box.
    return QualificationReference.toString(q, new QualificationReference(rr));
  }
}
