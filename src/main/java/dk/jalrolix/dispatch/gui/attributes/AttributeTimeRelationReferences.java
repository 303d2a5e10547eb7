/*
 * A multi-reference attribute for service agreements, where each chosen reference carries a time
 * relation constraint edited in its own row. The dialog builds one TimeRelationConstraintEditor
 * per agreement and keeps it in a map keyed by agreement id. When the dialog later asks for a
 * reference's properties, the matching editor turns its fields back into a TimeRelationConstraint
 * and returns that constraint's properties. Offsets are stored as signed values, while the editor
 * shows absolute times plus a BeforeAfter choice that decides the signs. The list text for each
 * reference comes from the short description that TimeRelationConstraintAttribute builds.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.TransportFeature;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.time.attributes.TimeRelationConstraintAttribute;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationType;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class AttributeTimeRelationReferences extends AttributeMultipleResourceReferences<ServiceAgreement> {

  /**
   * Tells which side of this visit the time window lies on; getConstraint uses it to decide which
   * of the two offsets to negate.
   */
  public enum BeforeAfter {
    Before, After, BeforeAndAfter
  }

  TimeRelationConstraintAttribute<ServiceAgreement> timeRelationConstraintAttribute;

  public AttributeTimeRelationReferences(ServiceManager sm, Component owner, ResourceComboBox<ServiceAgreement> combo, String attributeSetId, String attributeId) {
    super(sm, owner, combo, attributeSetId, attributeId);
    timeRelationConstraintAttribute = new TimeRelationConstraintAttribute<ServiceAgreement>(sm.getServiceAgreementService(), sm.getTimeRelationUtil(ServiceAgreement.class), sm.getServiceAgreementService());
    // A parameter monitor; each editor calls get() when it is built, so the type combo is added
    // only if the parameter is on at that moment.
    transportTypeEnabled = TransportFeature.getFeatureConfigurationMonitor(sm.getPropertyService()).getBooleanParameterMonitor("transportVisitsEnabled", false);
  }

  @Override
  protected ResourceReferenceDialog<ServiceAgreement> getResourceReferenceEditor() {
    return new MyResourceReferenceDialog(this, combox, selectedResources, dialogTitle);
  }

  class TimeRelationConstraintEditor extends JPanel {

    private TimeRelationConstraint constraint;

    private JComboBox<TimeRelationConstraint.RelativeTo> relative = new JComboBox<>(TimeRelationConstraint.RelativeTo.values());
    private JComboBox<BeforeAfter> beforeAfter = new JComboBox<>(BeforeAfter.values());
    private JComboBox<TimeRelationConstraint.RequiredState> state = new JComboBox<>(TimeRelationConstraint.RequiredState.values());
    private AttributeTimeOfDay earliest = new AttributeTimeOfDay();
    private AttributeTimeOfDay latest = new AttributeTimeOfDay();
    private AttributeTextField description = new AttributeTextField();
    private JComboBox<TimeRelationType> type;
    private String referenceId;
    /**
     * Shows each enum value through GuiConstants under the key "SimpleClassName.value", such as
     * "BeforeAfter.Before", and shows an empty label for null, which is what the unselected combos
     * display.
     */
    private DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String s = value != null ? GuiConstants.getInstance().translate(value.getClass().getSimpleName() + "." + value) : "";
        if (value instanceof BeforeAfter) {
          s = s + " dette besøg";
        }
        if (value instanceof TimeRelationConstraint.RequiredState) {
          s = "skal " + s;
        }
        return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
      }
    };

    public TimeRelationConstraintEditor(String referenceId) {
      super(new FlowLayout());
      description.setPreferredSize(new Dimension(200, (int) description.getPreferredSize().getHeight()));
      relative.setRenderer(renderer);
      beforeAfter.setRenderer(renderer);
      state.setRenderer(renderer);
      type = new JComboBox<>(TimeRelationType.values());
      type.setRenderer(renderer);
      earliest.setEmptyStringAllowed(true);
      latest.setEmptyStringAllowed(true);
      // The listener is registered before the first call so that every later choice rewires the
      // ordering links; the first call wires them for the combo's initial item, Before.
      beforeAfter.addActionListener(e -> setBeforeAfterConstraint());
      setBeforeAfterConstraint();

      // Left unselected, so a new constraint has null relative-to, state and type until the user
      // picks them.
      relative.setSelectedItem(null);
      state.setSelectedItem(null);
      type.setSelectedItem(null);

      this.referenceId = referenceId;
      add(state);
      add(new JLabel("tidligst "));
      add(earliest);
      add(new JLabel("og senest "));
      add(latest);
      add(new JLabel("time:min "));
      add(beforeAfter);
      add(relative);
      add(new JLabel(" Note: "));
      add(description);
      if (transportTypeEnabled.get()) {
        add(type);
      }
    }

    public void setTimeRelationConstraint(TimeRelationConstraint tr) {
      this.constraint = tr;
      relative.setSelectedItem(tr.getRelativeTo());
      state.setSelectedItem(tr.getRequiredState());

      Integer t1 = tr.getEarliest();
      // Only the magnitude is shown, because the sign is carried by the BeforeAfter choice set
      // below; a null offset leaves the field unchanged.
      if (t1 != null) {
        earliest.setTimeOfDay(Math.abs(t1));
      }

      Integer t2 = tr.getLatest();
      if (t2 != null) {
        latest.setTimeOfDay(Math.abs(t2));
      }

      // The mode is read from the signs. For example, -60/-30 gives Before, -30/15 gives
      // BeforeAndAfter and 30/60 gives After. Both values zero also gives BeforeAndAfter.
      final BeforeAfter ba;
      if (t1 != null && t2 != null && t1.intValue() == 0 && t2.intValue() == 0) {
        ba = BeforeAfter.BeforeAndAfter;
      } else if (t1 != null && t1 < 0 || t2 != null && t2 < 0) {
        if (t2 != null && t2 > 0) {
          ba = BeforeAfter.BeforeAndAfter;
        } else {
          ba = BeforeAfter.Before;
        }
      } else {
        ba = BeforeAfter.After;
      }
      beforeAfter.setSelectedItem(ba);
      setBeforeAfterConstraint();

      description.setValue(tr.getDecription());
      // A default type leaves the type combo unselected, so getConstraint then passes null as the
      // type.
      if (!tr.getType().isDefault()) {
        type.setSelectedItem(tr.getType());
      }
    }

    /**
     * In Before mode the earliest field holds the larger offset, for example 1:00 before and 0:30
     * before, so earliest must be later than latest; After requires earliest to be earlier than
     * latest; BeforeAndAfter removes both links because the two offsets lie on opposite sides of
     * the visit.
     */
    private void setBeforeAfterConstraint() {
      if (beforeAfter.getSelectedItem() == BeforeAfter.Before) {
        earliest.setBefore(latest, false);
        latest.setAfter(earliest, false);
      } else if (beforeAfter.getSelectedItem() == BeforeAfter.After) {
        earliest.setAfter(latest, false);
        latest.setBefore(earliest, false);
      } else {
        earliest.setAfter(null, false);
        latest.setBefore(null, false);
      }
    }

    /**
     * Turns the field's -1 for blank into null and otherwise applies the sign, so 30 with negate
     * gives -30.
     */
    private Integer intOrNull(Integer value, boolean negate) {
      int sign = negate ? -1 : 1;
      return value != -1 ? sign * value : null;
    }

    public TimeRelationConstraint getConstraint() {
      // An edited constraint keeps its id, while a new one gets a random UUID.
      String id = constraint != null ? constraint.getId() : UUID.randomUUID().toString();
      // Before negates both offsets, After negates neither, and BeforeAndAfter negates only
      // earliest; this gives a negative earliest with a positive latest, which
      // setTimeRelationConstraint reads back as BeforeAndAfter.
      TimeRelationConstraint c = new TimeRelationConstraint(id, referenceId, (TimeRelationConstraint.RelativeTo) relative.getSelectedItem(), (TimeRelationConstraint.RequiredState) state.getSelectedItem(),
          intOrNull(earliest.getTimeOfDay(), beforeAfter.getSelectedItem() != BeforeAfter.After),
          intOrNull(latest.getTimeOfDay(), beforeAfter.getSelectedItem() == BeforeAfter.Before), TimeRelationConstraint.ReferenceType.ServiceAgreement, description.getValue(), (TimeRelationType) type.getSelectedItem());
      return c;
    }

  }

  private PropertySetValue<Boolean> transportTypeEnabled;

  class MyResourceReferenceDialog extends ResourceReferenceDialog<ServiceAgreement> {
    Map<String, TimeRelationConstraintEditor> editors;

    public MyResourceReferenceDialog(JComponent mainPanel, ResourceComboBox<ServiceAgreement> combox, Map<String, ResourceReference> selectedResources, String dialogTitle) {
      super(mainPanel, AttributeTimeRelationReferences.this.serviceManager, combox, selectedResources, dialogTitle, false);
    }

    @Override
    protected List<JComponent> getReferencePropertiesEditor(ServiceAgreement sa, ResourceReference rr) {
      // The map is created on first use; each call builds a fresh editor and replaces any earlier
      // editor stored for the same agreement id.
      if (editors == null) {
        editors = new TreeMap<>();
      }
      TimeRelationConstraintEditor editor = new TimeRelationConstraintEditor(sa.getId());
      editors.put(sa.getId(), editor);
      // Without an existing reference the editor keeps its blank initial state.
      if (rr != null) {
        TimeRelationConstraint tr = new TimeRelationConstraint(rr);
        editor.setTimeRelationConstraint(tr);
      }
      return Arrays.asList((JComponent) editor);
    }

    @Override
    protected Map<String, String> getReferenceProperties(String referenceId) {
      // Needs an editor already stored for this id by getReferencePropertiesEditor; the constraint
      // is rebuilt from the current field values on every call.
      TimeRelationConstraint c = editors.get(referenceId).getConstraint();

      return c.getProperties();
    }
  }

  @Override
  protected String resourceReferenceAsText(ServiceAgreement q, ResourceReference rr) {
    return timeRelationConstraintAttribute.getShortDescription(new TimeRelationConstraint(rr));
  }
}
