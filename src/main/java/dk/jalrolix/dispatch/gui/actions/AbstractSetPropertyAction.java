/*
 * Action that opens a dialog to edit a fixed list of attributes on one resource and saves the
 * entered values as properties. performAction builds an AttributePanel, and its constructor adds
 * one field per stored attribute id. visitProfileGoal and parking get dedicated field handlers,
 * and other property attributes get a generic field with their pattern. After all fields are
 * added, the panel loads the resource's current values. On save, the fields are gathered into a
 * map and written through the resource service for the stored class, using the modifier for the
 * resource's version. Every resource is eligible on any day.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitProfileGoal;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class AbstractSetPropertyAction<R extends AbstractResource> extends AbstractAction<R> {


    public static final String ID_NEW = "ServiceAgreementNew";
    public static final String ID_PROGRESS = "ServiceAgreementProgress";
    public static final String ID_PLANNED = "ServiceAgreementPlanned";
    protected List<String> attributeIds;

    /**
     * Class token given to the dialog and used to pick the resource service when saving.
     */
    private Class<R> type;

    public AbstractSetPropertyAction(String ID, List<String> attributeIds, Class<R> type, ServiceManager sm) {
        super(ID, sm);
        this.attributeIds = attributeIds;
        this.type = type;
    }


    public void performAction(R r, JComponent component, LocalDate day) {
        // The dialog is opened with an empty title.
        new AttributePanel(component, "", sm, r).setVisible(true);
    }

    protected JLabel createLabel(String asid, String text) {
        String labeltext = ReportConstants.translate(asid, text);
        return new JLabel(labeltext);
    }

    class AttributePanel extends ResourceDialog<R> {

        protected AttributePanel(JComponent mainPanel, String title, ServiceManager serviceManager, R resource) {
            super(mainPanel, type, title, serviceManager, resource);

            for (String attributeId : attributeIds) {
                // Prefers the attribute registered under the "p@"-prefixed id and falls back to
                // the plain id; orElse runs the fallback lookup even when the prefixed one
                // succeeds, and an id found under neither is skipped by the generic branch since
                // instanceof is false for null.
                ResourceAttribute<R> attribute = (ResourceAttribute) Optional.ofNullable(factory.getAttribute("p@"+attributeId)).orElse(factory.getAttribute(attributeId));
                if ("visitProfileGoal".equals(attributeId)) {
                    AttributeVisitProfileGoal goalField = new AttributeVisitProfileGoal(serviceManager.getPropertyService(), serviceManager.getResourceGroupService());
                    goalField.setSelectedResourceGroup(resource.getId());
                    // Only a resource with no stored goal has the field cleared explicitly.
                    if (resource.getProperty("visitProfileGoal") == null) {
                        goalField.setValue(null);
                    }
                    setPropertyHandler("visitProfileGoal", goalField);
                    addPropertyFieldForced(attribute.getId(), "visitProfileGoal", "");
                } else if ("parking".equals(attributeId)) {
                    AttributeDurationField durationField = new AttributeDurationField(60);
                    setPropertyHandler("parking", durationField);
                    addPropertyFieldForced(attribute.getId(), "parking", "");
                } else if (attribute instanceof PropertyAttributeInterface pa) {
                    addPropertyFieldForced(attribute.getId(), pa.getPropertyId(), pa.getPattern());
                }
            }
            // Must follow the loop so every registered field is filled from the resource's
            // properties.
            setPropertyFields(resource);

        }

        @Override
        protected List<String> getEditorTabs() {
            return Collections.emptyList();
        }


        @Override
        protected boolean saveAction() {
            Map<String, String> prop = new HashMap<>();
            getPropertyFields(prop);
            // Writes all collected values in one call against the resource's own version; the
            // method returns true in every case.
            sm.getResourceService(type).addResourceProperties(resource.getId(), prop, sm.getVersionModifier(resource.getVersion()));
            return true;
        }
    }

    @Override
    public boolean isEligible(R r, LocalDate day) {
        return true;
    }
}
