package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.contract.Contract;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.combobox.ActivityTypeComboBox;
import dk.jalrolix.dispatch.gui.combobox.ContractComboBox;
import dk.jalrolix.dispatch.gui.combobox.DebtorComboBox;
import dk.jalrolix.dispatch.gui.combobox.EmployeeComboBox;
import dk.jalrolix.dispatch.gui.combobox.QualificationComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.combobox.RoleComboBox;
import dk.jalrolix.dispatch.gui.combobox.RouteGroupComboBox;
import dk.jalrolix.dispatch.gui.combobox.ServicePackageComboBox;
import dk.jalrolix.dispatch.gui.combobox.TaskTypeComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.ResourceEnumAttribute;
import dk.jalrolix.dispatch.resource.ResourceReferenceAttribute;
import dk.jalrolix.dispatch.resource.ResourceWhenAttribute;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.routegroup.RouteGroup;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;

import java.awt.Component;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builds the right {@link AttributeInput} for a resource property based
 * on its declared attribute class, and maps resource classes to combox.
 */
public final class AttributeEditorFactory {

    /**
     * Maps a referenced resource class to a builder that makes a fresh combobox on each call.
     */
    private static final Map<Class<?>, Function<ServiceManager, ResourceComboBox<?>>> COMBO_REGISTRY = new HashMap<>();
    static {
        COMBO_REGISTRY.put(Employee.class, sm -> new EmployeeComboBox(sm, false));
        COMBO_REGISTRY.put(Role.class, sm -> new RoleComboBox(sm, false));
        COMBO_REGISTRY.put(Contract.class, sm -> new ContractComboBox(sm, false));
        COMBO_REGISTRY.put(RouteGroup.class, sm -> new RouteGroupComboBox(sm, false));
        COMBO_REGISTRY.put(Debtor.class, sm -> new DebtorComboBox(sm, false));
        COMBO_REGISTRY.put(ServicePackage.class, sm -> new ServicePackageComboBox(sm, false));
        COMBO_REGISTRY.put(ActivityType.class, sm -> new ActivityTypeComboBox(sm, false));
        COMBO_REGISTRY.put(Qualification.class, sm -> new QualificationComboBox(sm, false));
    }

    /**
     * Per-resource-type setup, applied once in forResourceType. Types not listed get no null-text
     * or combobox overrides.
     */
    private static final Map<Class<?>, Consumer<AttributeEditorFactory>> TYPE_CONFIG = new HashMap<>();
    static {
        TYPE_CONFIG.put(ServiceAgreement.class, f -> {
            f.nullText("invoice.std-deptor", "Den samme som kundens");
            // For service agreements, ActivityType references use a TaskTypeComboBox instead of
            // the registry's ActivityTypeComboBox.
            f.comboOverride(ActivityType.class, sm -> new TaskTypeComboBox(sm, false));
        });
        TYPE_CONFIG.put(DayRouteHeader.class, f ->
                f.nullText("transportMode", GuiConstants.sameAsRoute()));
    }

    /**
     * Filled only through TYPE_CONFIG, because nullText and comboOverride are private.
     */
    private final Map<String, String> nullTextByProperty = new HashMap<>();
    private final Map<Class<?>, Function<ServiceManager, ResourceComboBox<?>>> comboOverrides = new HashMap<>();

    /**
     * Additional widget builders for multi references sets, keyed by the referenced class.
     * Here different browsing requirements can be handled by extending {@link AttributeMultipleResourceReferences}.
     */
    private static final Map<Class<?>, ReferenceListEditorBuilder> REFERENCE_WIDGETS = new HashMap<>();

    static {
        // The builder is registered under Qualification.class, so the combo box lists qualifications.
        REFERENCE_WIDGETS.put(Qualification.class, (sm, owner, combox, title, attributeId) -> new AttributeQualificationReferences(
                sm, owner, (ResourceComboBox<Qualification>) combox, title, attributeId));
    }

    /** Builds a reference list editor for a specific multiple reference widget */
    @FunctionalInterface
    private interface ReferenceListEditorBuilder {
        AttributeInput build(ServiceManager servicemanager, Component owner, ResourceComboBox<?> combox, String attributeSetTitle, String attributeToEdit);
    }

    /**
     * private constructor Forces users to use the factory method
     */
    private AttributeEditorFactory() {
    }

    /**
     * Creates an Attribute Editor Factory for a given resource type
     *
     * @param resourceType a given type of resource
     * @return a new AttributeEditorFactory
     */
    public static AttributeEditorFactory forResourceType(Class<?> resourceType) {
        // A new instance per call keeps one resource type's overrides from reaching another.
        AttributeEditorFactory f = new AttributeEditorFactory();
        Consumer<AttributeEditorFactory> config = TYPE_CONFIG.get(resourceType);
        if (config != null)
            config.accept(f);
        return f;
    }

    private AttributeEditorFactory nullText(String propertyId, String text) {
        nullTextByProperty.put(propertyId, text);
        return this;
    }

    private AttributeEditorFactory comboOverride(Class<?> referenceType, Function<ServiceManager, ResourceComboBox<?>> supplier) {
        comboOverrides.put(referenceType, supplier);
        return this;
    }

    /**
     * Builds a property widget for an attribute edit dialog based on its attribute class.
     * @param attributeClazz Type of attribute to modify
     * @param propertyId Name of attribute to modify
     * @return Editor to use in dialog for modifying property
     */
    public AttributeInput create(Class<?> attributeClazz, String propertyId) {
        // Returns null for any class not handled below, including a null class, so callers must
        // check the result.
        if (attributeClazz == Boolean.class) {
            return new AttributeCheckbox();
        }
        if (attributeClazz == LocalDate.class) {
            return new AttributeDate();
        }
        if (attributeClazz != null && attributeClazz.isEnum()) {
            AttributeCombobox combo = new AttributeCombobox((Enum<?>[]) attributeClazz.getEnumConstants(), propertyId); // XXX Ugly cast to Enum[]
            // Enums reached here always get a null entry, unlike createEnum, which asks the
            // attribute whether it is nullable.
            combo.allowNullSelection();
            combo.setNullText(nullText(propertyId));
            return combo;
        }
        return null;
    }

    /**
     * Builds a property widget for an attribute edit dialog based on its attribute class.
     * @param attribute The attribute to edit
     * @param propertyId Name of attribute to modify
     * @return Editor to use in dialog for modifying property
     */
    public AttributeInput createEnum(ResourceEnumAttribute<?, ?> attribute, String propertyId) {
        AttributeCombobox combo = new AttributeCombobox((Enum<?>[]) attribute.getAttributeClass().getEnumConstants(), propertyId); // XXX Ugly cast to Enum[]
        if (attribute.isNullable()) {
            combo.allowNullSelection();
            combo.setNullText(nullText(propertyId));
        }
        return combo;
    }

    public AttributeInput createReference(ResourceReferenceAttribute<?, ?> attribute, ServiceManager sm, Component dlg, String title) {
        // A per-type override wins over the registry. Without either, no editor is built and null
        // is returned.
        Function<ServiceManager, ResourceComboBox<?>> supplier = comboOverrides.getOrDefault(
                attribute.getReferenceType(), COMBO_REGISTRY.get(attribute.getReferenceType()));
        if (supplier == null)
            return null;
        ResourceComboBox<?> combo = supplier.apply(sm);
        // A single reference is edited with the combobox itself. The null-text override is applied
        // whether or not the attribute is nullable.
        if (!attribute.isMultiple()) {
            if (attribute.isNullable()) {
                combo.allowNullSelection();
            }
            String override = nullTextByProperty.get(attribute.getPropertyId());
            if (override != null) {
                combo.setNullText(override);
            }
            return combo;
        }
        // Multiple values use a text field with a dialog, and the combobox only supplies the
        // choices. Reference lists may have a dedicated widget; otherwise the generic one is used.
        if (attribute.isReference()) { // Resource type has reference to other resources
            ReferenceListEditorBuilder builder = REFERENCE_WIDGETS.get(attribute.getReferenceType());
            if (builder != null)
                return builder.build(sm, dlg, combo, title, attribute.getPropertyId());
            return new AttributeMultipleResourceReferences<>(sm, dlg, combo, title, attribute.getPropertyId());
        } else {
            return new AttributeMultipleResources<>(dlg, combo, title, attribute.getPropertyId());
        }
    }

    public AttributeInput createWhen(ResourceWhenAttribute<?> attribute) {
        return attribute.isMultiple() ? new AttributeHoursMultiple(true) : new AttributeHours();
    }

    /** Text shown for optional attribute fields */
    private String nullText(String propertyId) {
        String override = nullTextByProperty.get(propertyId);
        if (override != null)
            return override;
        String key = propertyId + ".default";
        String translated = GuiConstants.getInstance().translate(key);
        return ("#" + key + "#").equals(translated) ? GuiConstants.undefined() : translated;
    }
}
