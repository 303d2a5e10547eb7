/*
 * Keeps the attributes and reports of one attribute set in memory, backed by a property set whose
 * id is "attributes" followed by the set id. The constructor registers the built-in attributes,
 * then loads stored attributes from "a:" keys and reports from "r:" (editable) and "r*:"
 * (read-only) keys. Stored attributes whose id is already registered are skipped, so built-in
 * attributes take precedence. Updates write an encoded string under the matching key through a
 * version modifier and replace the in-memory entry, while removals send the key with a null value.
 * Group properties (theme, module, feature) decide activation and theme order.
 */
package dk.jalrolix.dispatch.resource;

import com.google.common.base.Functions;
import com.google.common.collect.Sets;

import dk.jalrolix.dispatch.module.ModuleUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupAttribute;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceAttributeFactory<R extends AbstractResource> {

    // Default Themes
    public static final ResourceAttributeGroup genericTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "generic");
    public static final ResourceAttributeGroup supportTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "support");
    public static final ResourceAttributeGroup addressTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "address");
    public static final ResourceAttributeGroup customerTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme, "customer");

    // Default Modules
    public static final ResourceAttributeGroup externalModule = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module, "dk.jalrolix.dispatch.cura");

    /**
     * Named after the runtime class, so subclasses log under their own name.
     */
    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Used only to resolve "type|id" property ids against the attributes and mappers of other
     * factories.
     */
    private ResourceAttributeFactoryController controller;

    protected ResourceProvider<ResourceGroup> resourceGroupService;
    protected PropertyService propertyService;

    protected String attributeSetId;
    protected String propertySetId;

    protected String nameAttributeId;
    protected String nameAttributePattern;

    protected Map<String, ResourceAttribute<R>> attributes = new HashMap<>();
    /**
     * Same ids as attributes. An attribute with no entry here is returned by getAttributes(Set)
     * for every type filter.
     */
    protected Map<String, Set<ResourceAttributeType>> attributeTypes = new HashMap<>();

    protected Map<String, ResourceReport<R>> reports = new HashMap<>();

    // Translates attribute labels
    private AttributeTranslater translator;
    /**
     * Optional override. When null, the property service's modifier factory is used with the
     * service user.
     */
    private Function<Version, VersionModifier> versionModifierProvider;
    private ModuleUtil moduleUtil;

    /**
     * Initial order is generic, customer, address. Any group not in this list, such as
     * supportTheme, gets -1 from getGroupOrder.
     */
    protected List<ResourceAttributeGroup> themeOrder = new LinkedList<>(List.of(genericTheme, customerTheme, addressTheme));

    public ResourceAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService,
                                    PropertyService propertyService, String attributeSetId, AttributeTranslater translator) {
        this.controller = controller;
        this.resourceGroupService = groupService;
        this.propertyService = propertyService;
        this.attributeSetId = attributeSetId;
        // For example, attribute set "X" is stored in property set "attributesX".
        this.propertySetId = "attributes" + attributeSetId;
        this.translator = translator;
        this.moduleUtil = ModuleUtil.getInstance(propertyService);

        // The built-in attributes are added before loadAttributes so that stored entries with the
        // same id are skipped. Reports are initialised last so they can refer to loaded
        // attributes. The overridable hooks called here run before any subclass constructor body,
        // so overrides must not rely on subclass fields.
        addDefaultAttribute(
                new ResourceGroupAttribute(resourceGroupService),
                genericTheme,
                editResourceGroups() ? ResourceAttributeType.BOTH : ResourceAttributeType.VIEW_ONLY
        );
        addDefaultAttribute(new ResourceIdAttribute(), supportTheme, ResourceAttributeType.VIEW_ONLY);
        // Adds four view-only property attributes in the external module group, so isActivated
        // reports them active only while that module is activated.
        if (hasExternalRessource()) {
            addDefaultAttribute(new PropertyAttribute("curaId", false), externalModule, ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new PropertyAttribute("curaVersion", false), externalModule, ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new PropertyAttribute("curaError", false), externalModule, ResourceAttributeType.VIEW_ONLY);
            addDefaultAttribute(new PropertyAttribute("curaWarning", false), externalModule, ResourceAttributeType.VIEW_ONLY);
        }

        loadAttributes();
        initialiseReports();
    }

    protected boolean editResourceGroups() { return false; }

    protected boolean hasExternalRessource() {
        return false;
    }

    private VersionModifier getVersionModifier(PropertySet ps) {
        if (versionModifierProvider != null) {
            return versionModifierProvider.apply(ps.getVersion());
        }
        // Used whenever no provider has been set.
        return propertyService.getVersionModifierFactory().getVersionModifier(ps.getVersion(), Version.Users.service);
    }

    public void setVersionModifierProvider(Function<Version, VersionModifier> versionModifierProvider) {
        this.versionModifierProvider = versionModifierProvider;
    }

    public String getAttributeSetId() {
        return attributeSetId;
    }

    public String getNameAttributeId() {
        return nameAttributeId;
    }

    public String getNameAttributePattern() {
        return nameAttributePattern;
    }

    public String getPropertySetId() {
        return propertySetId;
    }

    public Collection<ResourceAttribute<R>> getAttributes() {
        return attributes.values();
    }

    public List<ResourceAttribute<R>> getAttributes(Set<ResourceAttributeType> types) {
        // An attribute with no registered types is always included. Otherwise it needs at least
        // one type in common with the requested set.
        return attributes.values().stream().filter(a -> getTypes(a).isEmpty() || !Sets.intersection(types, getTypes(a)).isEmpty()).toList();
    }

    private Set<?> getTypes(ResourceAttribute<R> a) {
        return attributeTypes.getOrDefault(a.getId(), Set.of());
    }

    protected void loadAttributes() {
        try {
            // A missing property set leaves only the built-in attributes. An exception is logged
            // and stops the loop, which keeps the attributes loaded before the failing key.
            PropertySet ps = propertyService.getResource(propertySetId);
            if (ps == null)
                return;

            for (String key : ps.getPropertyKeys()) {
                loadAttribute(ps, key);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not initialise attributes", e);
        }
    }

    private void loadAttribute(PropertySet ps, String key) {
        // Only "a:" keys hold attributes. For example, "a:p@phone" gives id "p@phone", and report
        // keys are ignored here.
        if (!key.startsWith("a:"))
            return;

        String id = key.substring(2);
        ResourceAttribute<R> a = decodeAttribute(id, ps.getProperty(key));
        // An id that is already registered is kept as it is, so built-in attributes and earlier
        // keys win over later stored entries.
        if (a == null || attributes.containsKey(id)) {
            return;
        }

        if (a instanceof AbstractResourceAttribute) {
            ((AbstractResourceAttribute<?>) a).setTranslater(translator);
        }
        attributes.put(id, a);
    }

    public void refreshRepports() {
        initialiseReports();
    }

    protected void initialiseReports() {
        try {
            PropertySet ps = propertyService.getResource(propertySetId);
            if (ps == null)
                return;

            // Cleared only after the set is found, so a missing set keeps the current reports.
            reports.clear();
            for (String key : ps.getPropertyKeys()) {
                initialiseReport(ps, key);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not initialise reports", e);
        }
    }

    protected void initialiseReport(PropertySet ps, String key) {
        ResourceReport<R> r;
        if (key.startsWith("r:")) {
            // The id is everything after the first colon, so "r:sales" and "r*:sales" both give
            // "sales". They share one map, and whichever key comes later in iteration replaces the
            // other.
            String id = key.substring(key.indexOf(":") + 1);

            r = decodeReport(id, ps.getProperty(key), true);
            if (r != null) {
                reports.put(id, r);
            }
        } else if (key.startsWith("r*:")) {
            String id = key.substring(key.indexOf(":") + 1);

            r = decodeReport(id, ps.getProperty(key), false);
            if (r != null) {
                reports.put(id, r);
            }
        }
    }

    public void addDefaultAttribute(PropertyAttribute attribute) {
        addDefaultAttribute(attribute, EnumSet.allOf(ResourceAttributeType.class));
    }
    public void addDefaultAttribute(PropertyAttribute attribute, Set<ResourceAttributeType> types) {
        addDefaultAttribute((ResourceAttribute<R>) attribute, types);
    }

    public void addDefaultAttribute(PropertyAttribute attribute, ResourceAttributeGroup group) {
        addDefaultAttribute((ResourceAttribute<R>) attribute, group);
    }
    public void addDefaultAttribute(PropertyAttribute attribute, ResourceAttributeGroup group, Set<ResourceAttributeType> types) {
        addDefaultAttribute((ResourceAttribute<R>) attribute, group, types);
    }

    public void addDefaultAttribute(ResourceAttribute<R> attribute, ResourceAttributeGroup group) {
        addDefaultAttribute(attribute, group, EnumSet.allOf(ResourceAttributeType.class));
    }
    public void addDefaultAttribute(ResourceAttribute<R> attribute, ResourceAttributeGroup group, Set<ResourceAttributeType> types) {
        ((AbstractResourceAttribute<R>) attribute).setProperty(group.groupType().getPropertyId(), group.groupId());
        addDefaultAttribute(attribute, types);
    }

    private void transferCurrentAttributeProperties(AbstractResourceAttribute<R> attribute) {
        var current = attributes.get(attribute.getId());
        if (current != null) {
            // Properties of the current attribute that the new one does not set are carried over,
            // except group properties (theme, module, feature), which must be set explicitly.
            for (var e : current.getProperties().entrySet()) {
                // For example, if the current attribute has pattern "x" and theme "customer" and
                // the new one sets neither, the new one gets pattern "x" but no theme.
                if (attribute.getProperty(e.getKey()) == null && ResourceAttributeGroup.getByPropertyId(e.getKey()) == null) {
                    attribute.setProperty(e.getKey(), e.getValue());
                }
            }
        }
    }

    public void addDefaultAttribute(ResourceAttribute<R> attribute) {
        addDefaultAttribute(attribute, EnumSet.allOf(ResourceAttributeType.class));
    }

    public void addDefaultAttribute(ResourceAttribute<R> attribute, Set<ResourceAttributeType> type) {
        // The translator and the carried-over properties apply only to AbstractResourceAttribute
        // instances.
        if (attribute instanceof AbstractResourceAttribute<R> a) {
            a.setTranslater(translator);
            transferCurrentAttributeProperties(a);
        }

        // Replaces any attribute and type set registered under the same id.
        attributes.put(attribute.getId(), attribute);
        attributeTypes.put(attribute.getId(), type);
        for (ResourceReport<R> r : reports.values()) {
            if (r.hasAttribute(attribute.getId())) {
                // Make the report use the newly added attribute instance
                r.setAttribute(attribute);
            }
        }
    }

    public void addNameAttribute(ResourceAttribute<R> attribute) {
        // This overload clears any earlier name pattern, and the name id is set even before the
        // attribute is registered.
        setNameAttribute(attribute, null);
        addDefaultAttribute(attribute);
    }

    public void addNameAttribute(ResourceAttribute<R> attribute, ResourceAttributeGroup group) {
        setNameAttribute(attribute, null);
        addDefaultAttribute(attribute, group);
    }

    public void addNameAttribute(ResourceAttribute<R> attribute, ResourceAttributeGroup group, String pattern) {
        setNameAttribute(attribute, pattern);
        addDefaultAttribute(attribute, group);
    }

    private void setNameAttribute(ResourceAttribute<R> attribute, String pattern) {
        this.nameAttributeId = attribute.getId();
        this.nameAttributePattern = pattern;
    }

    public void updateAttribute(PropertyAttribute attribute) {
        updateAttribute((ResourceAttribute<R>) attribute);
    }

    public void updateAttribute(ResourceAttribute<R> attribute) {
        String key = "a:" + attribute.getId();
        // For example, a PropertyAttribute for property "phone" with properties gives "phone;"
        // followed by the encoded properties. An attribute that is not a PropertyAttribute and has
        // no properties gives "".
        String encoding = "";
        if (attribute instanceof PropertyAttribute pa) {
            encoding += pa.getPropertyId();
        }
        if (!attribute.getProperties().isEmpty()) {
            encoding += ";" + ResourceUtil.encodeProperties(attribute.getProperties());
        }

        try {
            PropertySet ps = propertyService.getResource(propertySetId);
            String o = ps.getProperty(key);
            // Writes only when the stored value differs.
            if (!Objects.equals(o, encoding)) {
                propertyService.setResourceProperty(ps.getId(), key, encoding, getVersionModifier(ps));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not update property", e);
        }

        // Runs even when storing failed, and registers the attribute with all types, replacing any
        // type set it had before.
        addDefaultAttribute(attribute);
    }

    public void removeAttribute(String id) {
        // Only the attributes entry is removed. The attributeTypes entry and reports that hold
        // this instance keep it.
        ResourceAttribute<R> attribute = attributes.remove(id);
        if (attribute == null)
            return;

        String key = "a:" + attribute.getId();
        try {
            // The in-memory entry is already gone at this point, so a failure here leaves memory
            // and the property set different.
            PropertySet ps = propertyService.getResource(propertySetId);
            Map<String, String> properties = new HashMap<>();
            properties.put(key, null);
            propertyService.addResourceProperties(ps.getId(), properties, getVersionModifier(ps));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not update property", e);
        }

    }

    public void removeReport(String id) {
        ResourceReport<R> report = reports.remove(id);
        if (report == null)
            return;

        // The prefix follows isEditable, matching the keys that initialiseReport reads.
        String key = report.isEditable() ? "r:" + report.getId() : "r*:" + report.getId();
        try {
            PropertySet ps = propertyService.getResource(propertySetId);
            Map<String, String> properties = new HashMap<>();
            properties.put(key, null);
            propertyService.addResourceProperties(ps.getId(), properties, getVersionModifier(ps));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not update property", e);
        }
    }

    /**
     * Stored as "name;id1,id2". For example, report "Sales" with attributes a and b is stored as
     * "Sales;a,b", or "Sales;a,b#label" when b's name key is "label". The value is written on
     * every call, unlike updateAttribute.
     */
    public void updateReport(ResourceReport<R> report) {
        reports.put(report.getId(), report);

        String key = report.isEditable() ? "r:" + report.getId() : "r*:" + report.getId();
        String encoding = report.getName() + ";";
        boolean first = true;
        for (ResourceAttribute<R> a : report.getAttributes()) {
            if (!first) {
                encoding += ",";
            }
            first = false;
            encoding += a.getId();
            String nameKey = report.getAttributeNameKey(a.getId());
            // A name key equal to the attribute id is left out, because decoding then falls back
            // to the id.
            if (nameKey != null && !nameKey.equals(a.getId())) {
                encoding += "#" + nameKey;
            }
        }

        try {
            PropertySet ps = propertyService.getResource(propertySetId);
            propertyService.setResourceProperty(ps.getId(), key, encoding, getVersionModifier(ps));
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not update property", e);
        }

    }

    public void addReport(ResourceReport<R> report) {
        reports.put(report.getId(), report);
    }

    public ResourceReport<R> getReport(String reportId) {
        return reports.get(reportId);
    }

    private ResourceReport<R> decodeReport(String id, String encodedReport, boolean editable) {
        try {
            String reportName = id;
            String[] attributeIds;
            // For example, "Sales;a,b#label" gives name "Sales" and ids "a" and "b#label". ";a"
            // keeps the report id as the name. "Sales;" gives no attributes, because split drops
            // the trailing empty token.
            if (encodedReport.contains(";")) {
                String[] tokens = encodedReport.split(";");
                if (tokens.length > 0 && !tokens[0].trim().isEmpty()) {
                    reportName = tokens[0];
                }
                attributeIds = tokens.length > 1 ? tokens[1].split(",") : new String[0];
            } else {
                // Encoding without a report name: attribute ids only
                attributeIds = encodedReport.split(",");
            }
            List<ResourceAttribute<R>> attrs = new LinkedList<>();
            List<String> attrNameKeys = new LinkedList<>();
            for (String aid : attributeIds) {
                registerReportAttribute(aid, attrs, attrNameKeys);
            }

            ResourceReport<R> r = new ResourceReport<>(id, reportName, attrs, attrNameKeys, editable);
            return r;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Factory could not decode report", e);
        }

        return null;
    }

    private void registerReportAttribute(String aid, List<ResourceAttribute<R>> attrs, List<String> attrNameKeys) {
        // Blank entries are skipped, so "a,,b" gives two attributes.
        aid = aid.trim();
        if (aid.length() == 0)
            return;

        String nameKey = aid;
        // "b#label" gives id "b" and name key "label". Any further "#" parts are ignored.
        if (aid.contains("#")) {
            String[] s = aid.split("#");
            aid = s[0];
            nameKey = s[1];
        }
        ResourceAttribute<R> a = attributes.get(aid);
        if (a == null) {
            // Ids that are not registered become placeholders, so the report keeps its position
            // for that attribute.
            a = new UnknownAttribute<>(aid);
        }

        attrs.add(a);
        attrNameKeys.add(nameKey);
    }

    private ResourceAttribute<R> decodeAttribute(String id, String encodedAttribute) {
        try {
            // For example, "phone;{...}" gives property id "phone" and the property string
            // "{...}". In the class-name check, the dots are regex wildcards.
            List<String> attribute = Arrays.asList(encodedAttribute.split(";"));
            if (!attribute.isEmpty() && attribute.get(0).matches("dk.jalrolix.dispatch.resource.PropertyAttribute")) {
                // Skip a leading class name entry
                attribute = attribute.subList(1, attribute.size());
            }
            String properties = null;
            if (attribute.size() > 1) {
                properties = attribute.get(1);
            }
            AbstractResourceAttribute<R> a;
            if (id.startsWith("p@")) {
                // The list is empty only when the value held just the class name. Then "p@phone"
                // falls back to property id "phone".
                String propertyId = attribute.isEmpty() ? id.substring(2) : attribute.get(0);
                boolean editable = true;
                var sourceAttribute = getSourceAttribute(propertyId);
                // A property id containing "|" that resolves to another factory returns early, so
                // any stored properties or pattern are not applied to it.
                if (sourceAttribute != null) return sourceAttribute;
                a = (AbstractResourceAttribute<R>) (AbstractResourceAttribute) new PropertyAttribute(id, propertyId, editable);
            } else {
                a = new UnknownAttribute<>(id);
            }

            if (properties != null) {
                // A value wrapped in braces is decoded as a property map. Any other value, such as
                // "dd-MM", is stored whole as the pattern.
                if (properties.matches("\\{.+\\}")) {
                    a.addProperties(ResourceUtil.decodeProperties(properties));
                } else {
                    // A plain value is taken as the pattern
                    a.setProperty("pattern", properties);
                }
            }

            return a;
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while decoding attributes: "+encodedAttribute, e);
        }

        // Any decoding exception yields a placeholder, so loadAttribute never receives null from
        // here.
        return new UnknownAttribute<>(id);
    }

    private ResourceAttribute<R> getSourceAttribute(String propertyId) {
        if (propertyId.contains("|")) {
            // For example, "Order|price" gives source type "Order" and sub id "price", and any
            // further "|" segments are ignored. If no factory type's simple name matches (ignoring
            // case), this returns null and decodeAttribute builds a PropertyAttribute instead.
            String sourceType = propertyId.split("\\|")[0];
            String subId = propertyId.split("\\|")[1];

            Optional<Class<R>> sourceClass = controller.getFactoryTypes().stream()
                    .filter(e -> e.getSimpleName().equalsIgnoreCase(sourceType))
                    .map(e -> (Class<R>) e)
                    .findFirst();
            if (sourceClass.isPresent()) {
                ResourceAttribute<R> sourceAttribute = controller.getFactory(sourceClass.get()).getAttribute(subId);
                Function<R, ?> mapper = controller.getMapper(sourceClass.get());
                return (ResourceAttribute<R>) new ResourceAttributeBySource(mapper, sourceAttribute);
            }
        }
        return null;
    }

    public List<ResourceReport<R>> getReports(Set<ResourceAttributeType> types) {
        // A report's types come only from its id: "editor" in the id means EDITOR, anything else
        // means VIEW.
        return reports.values().stream().filter(r -> !Sets.intersection(types, getTypes(r)).isEmpty()).toList();
    }

    public ResourceAttribute<R> getAttribute(String keyOrClassName) {
        // Looks up by id first, then by class simple name. On a name match, the first one found in
        // the HashMap's unspecified iteration order is returned.
        ResourceAttribute<R> a = attributes.get(keyOrClassName);
        if (a != null)
            return a;

        for (ResourceAttribute<R> attr : attributes.values()) {
            if (keyOrClassName.equals(attr.getClass().getSimpleName())) {
                return attr;
            }
        }
        return null;
    }

    public void setAttributeProperty(String id, String propertyRole, String value) {
        ResourceAttribute<R> a = getAttribute(id);
        if (a != null && a instanceof AbstractResourceAttribute) {
            ((AbstractResourceAttribute<R>) a).setProperty(propertyRole, value);
            // Re-registers the attribute with its existing types, or all types if it has none.
            addDefaultAttribute(a, attributeTypes.getOrDefault(a.getId(), EnumSet.allOf(ResourceAttributeType.class)));
        }
    }

    public Set<ResourceAttributeType> getTypes(ResourceReport<R> r) {
        return r.getId().contains("editor") ? Set.of(ResourceAttributeType.EDITOR) : Set.of(ResourceAttributeType.VIEW);
    }

    public static Set<ResourceAttributeGroup> getGroups(ResourceAttribute<?> a) {
        return Stream.of(ResourceAttributeGroup.Type.values())
                .filter(groupType -> a.getProperty(groupType.getPropertyId()) != null)
                .map(groupType -> {
                    String p = a.getProperty(groupType.getPropertyId());
                    // The value is comma-separated: "customer, address" under the theme property
                    // gives two theme groups.
                    return Stream.of(p.split(",")).map(String::trim).map(groupId -> new ResourceAttributeGroup(groupType, groupId));
                }).flatMap(Functions.identity()).collect(Collectors.toSet());
    }

    public boolean isActivated(ResourceAttribute<?> a) {
        var groups = getGroups(a);
        // Active if the attribute has no groups or any single group is active, and theme groups
        // always count as active. So an attribute in theme generic and in an inactive module is
        // still active.
        return groups.isEmpty() || groups.stream().anyMatch(g -> switch (g.groupType()) {
            case Feature -> propertyService.getFeatureMonitor(g.groupId()).isEnabled();
            case Module -> moduleUtil.isModuleActivated(g.groupId());
            default -> true;
        });
    }

    public void setGroupOrder(ResourceAttributeGroup group, ResourceAttributeGroup after) {
        // If after is not in the list, the group is appended. Duplicates are not checked, so
        // adding a group twice leaves getGroupOrder returning its first index.
        int i = themeOrder.indexOf(after);
        if (i < 0) {
            themeOrder.add(group);
        } else {
            themeOrder.add(i+1, group);
        }
    }

    public int getGroupOrder(ResourceAttributeGroup g) {
        return themeOrder.indexOf(g);
    }
}
