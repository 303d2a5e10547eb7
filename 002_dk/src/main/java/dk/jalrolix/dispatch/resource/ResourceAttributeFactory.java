/*
 * Keeps an in-memory cache of attribute and report definitions for one resource type and stores
 * them as entries of a single property set, keyed "a:<id>" for attributes and "r:<id>" or
 * "r*:<id>" for editable and non-editable reports. The constructor registers built-in attributes
 * first, then decodes stored attributes, then decodes reports, which resolve their attribute ids
 * against the attribute map, so this order matters. Update and remove methods write through the
 * property service with a version modifier and also adjust the cache. Group properties (themes,
 * modules, features) on each attribute decide ordering and activation, and "p@" attributes can
 * point into another factory registered with the shared controller.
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

/**
 * Attribute factory service
 *
 * @param <R>
 */
public class ResourceAttributeFactory<R extends AbstractResource> {

  public static final ResourceAttributeGroup genericTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme,
      "generic");
  public static final ResourceAttributeGroup supportTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme,
      "support");
  public static final ResourceAttributeGroup addressTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme,
      "address");
  public static final ResourceAttributeGroup customerTheme = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Theme,
      "customer");
  public static final ResourceAttributeGroup externalModule = new ResourceAttributeGroup(ResourceAttributeGroup.Type.Module,
      "dk.jalrolix.dispatch.cura");
  protected final Logger log = Logger.getLogger(getClass().getName());

  private ResourceAttributeFactoryController controller;

  protected ResourceProvider<ResourceGroup> resourceGroupService;
  protected PropertyService propertyService;
  protected String attributeSetId;
  protected String propertySetId;

  /**
   * Attributes by id, filled by the constructor's defaults and by decoded stored entries; a stored
   * entry never replaces an id already present.
   */
  protected Map<String, ResourceAttribute<R>> attributes = new HashMap<>();
  /**
   * Contexts per attribute id; only attributes passed through addDefaultAttribute get an entry, so
   * stored-only attributes have none and getAttributes(types) lets them through for any context.
   */
  protected Map<String, Set<ResourceAttributeType>> attributeTypes = new HashMap<>();
  /**
   * Reports by id; the id is the storage key without its "r:" or "r*:" prefix.
   */
  protected Map<String, ResourceReport<R>> reports = new HashMap<>();
  private AttributeTranslater translator;
  private Function<Version, VersionModifier> versionModifierProvider;
  private ModuleUtil moduleUtil;

  /**
   * Default theme positions: generic 0, customer 1, address 2; any other group reports -1 until
   * setGroupOrder inserts it.
   */
  protected List<ResourceAttributeGroup> themeOrder = new LinkedList<>(List.of(genericTheme, customerTheme, addressTheme));

  public ResourceAttributeFactory(ResourceAttributeFactoryController controller, ResourceProvider<ResourceGroup> groupService,
      PropertyService propertyService, String attributeSetId, AttributeTranslater translator) {

    this.controller = controller;
    this.resourceGroupService = groupService;
    this.propertyService = propertyService;
    this.attributeSetId = attributeSetId;
    // For an attribute set id "orders" the stored property set is "attributesorders".
    this.propertySetId = "attributes" + attributeSetId;
    this.translator = translator;
    this.moduleUtil = ModuleUtil.getInstance(propertyService);

    /*
     * Adding default attributes
     */
    addDefaultAttribute(new ResourceGroupAttribute(resourceGroupService), genericTheme,
        editResourceGroups() ? ResourceAttributeType.BOTH : ResourceAttributeType.VIEW_ONLY);
    // The id attribute goes into the support theme, which is not in the default theme order.
    addDefaultAttribute(new ResourceIdAttribute(), supportTheme, ResourceAttributeType.VIEW_ONLY);

    // The four external properties are registered read-only and grouped under the external module,
    // so isActivated depends on that module being active.
    if (hasExternalRessource()) {
      addDefaultAttribute(new PropertyAttribute("curaId", false), externalModule, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new PropertyAttribute("curaVersion", false), externalModule, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new PropertyAttribute("curaError", false), externalModule, ResourceAttributeType.VIEW_ONLY);
      addDefaultAttribute(new PropertyAttribute("curaWarning", false), externalModule, ResourceAttributeType.VIEW_ONLY);
    }

    /*
     * Loading attributes and reports
     */
    loadAttributes();
    // Reports are decoded after attributes so their ids resolve to loaded attributes instead of
    // UnknownAttribute placeholders.
    initialiseReports();
  }

  /**
   * Hook for subclasses; with the default false the resource group attribute is registered for the
   * view context only.
   */
  protected boolean editResourceGroups() {
    return false;
  }

  /**
   * Hook for subclasses; the default false leaves out the external-module attributes.
   */
  protected boolean hasExternalRessource() {
    return false;
  }

  /**
   * A provider set through setVersionModifierProvider takes precedence over the service-user
   * modifier from the property service.
   */
  private VersionModifier getVersionModifier(PropertySet ps) {
    if (versionModifierProvider != null) {
      return versionModifierProvider.apply(ps.getVersion());
    }
    return propertyService.getVersionModifierFactory().getVersionModifier(ps.getVersion(), Version.Users.service);
  }

  /**
   * Setting version modifier provider
   */
  public void setVersionModifierProvider(Function<Version, VersionModifier> versionModifierProvider) {
    this.versionModifierProvider = versionModifierProvider;
  }

  /**
   * Retrieve the attribute set id
   */
  public String getAttributeSetId() {
    return attributeSetId;
  }

  /**
   * Retrieve the property set id
   */
  public String getPropertySetId() {
    return propertySetId;
  }

  /**
   * Retrieves all assigned attributes
   */
  public Collection<ResourceAttribute<R>> getAttributes() {
    return attributes.values();
  }
  
  /**
   * An attribute with no registered types always passes; otherwise it passes when its types share
   * a context with the requested set, e.g. BOTH matches an attribute registered as VIEW_ONLY.
   */
  public List<ResourceAttribute<R>> getAttributes(Set<ResourceAttributeType> types) {
    return attributes.values().stream().filter(a -> 
        getTypes(a).isEmpty() || !Sets.intersection(types, getTypes(a)).isEmpty()).toList();
  }
  

  /**
   * Unregistered ids give an empty set, which getAttributes(types) reads as "no restriction".
   */
  private Set<?> getTypes(ResourceAttribute<R> a) {
    return attributeTypes.getOrDefault(a.getId(), Set.of());
  }

  /**
   * Loads all assigned attributes from property service
   */
  protected void loadAttributes() {
    try {
      PropertySet ps = propertyService.getResource(propertySetId);
      // A missing property set leaves only the default attributes and logs nothing.
      if (ps == null) {
        return;
      }
      for (String key : ps.getPropertyKeys()) {
        loadAttribute(ps, key);
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "Factory could not initialise attributes", e);
    }
  }

  /**
   * Loads an individual attribute
   */
  private void loadAttribute(PropertySet ps, String key) {
    // Report keys share the property set, so anything not prefixed "a:" is skipped here and
    // handled by initialiseReport.
    if (!key.startsWith("a:")) {
      return;
    }
    String id = key.substring(2);
    ResourceAttribute<R> a = decodeAttribute(id, ps.getProperty(key));
    // Ids already registered keep the instance from the constructor; failed decodes arrive as
    // UnknownAttribute, not null.
    if (a == null || attributes.containsKey(id)) {
      return;
    }
    if (a instanceof AbstractResourceAttribute) {
      ((AbstractResourceAttribute<R>) a).setTranslater(translator);
    }
    attributes.put(id, a);
  }

  /**
   * Refresh reports
   */
  public void refreshRepports() {
    initialiseReports();
  }

  /**
   * Loads assigned reports
   */
  protected void initialiseReports() {
    try {
      PropertySet ps = propertyService.getResource(propertySetId);
      // Returning before the clear means a missing property set keeps the previous reports on
      // refresh.
      if (ps == null) {
        return;
      }

      /*
       * Clearing all records
       */
      reports.clear();

      /*
       * Loads each individual report
       */
      for (String key : ps.getPropertyKeys()) {
        initialiseReport(ps, key);
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "Factory could not initialise reports", e);
    }
  }

  /**
   * Loads an individual report
   */
  protected void initialiseReport(PropertySet ps, String key) {
    if (key.startsWith("r:")) {
      // Taking everything after the first colon gives "x" for both "r:x" and "r*:x"; the "r*:" key
      // does not start with "r:", so the two branches never overlap.
      String id = key.substring(key.indexOf(":") + 1);
      ResourceReport<R> r = decodeReport(id, ps.getProperty(key), true);
      if (r != null) {
        reports.put(id, r);
      }
    } else if (key.startsWith("r*:")) {
      String id = key.substring(key.indexOf(":") + 1);
      ResourceReport<R> r = decodeReport(id, ps.getProperty(key), false);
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
    // The attribute must extend AbstractResourceAttribute; any other implementation fails this
    // cast.
    AbstractResourceAttribute<?> a = (AbstractResourceAttribute<?>) attribute;
    // E.g. genericTheme sets property "themes" to "generic", replacing any earlier value of that
    // key.
    a.setProperty(group.groupType().getPropertyId(), group.groupId());
    addDefaultAttribute(attribute, types);
  }

  private void transferCurrentAttributeProperties(AbstractResourceAttribute<R> attribute) {
    ResourceAttribute<R> current = attributes.get(attribute.getId());
    if (current == null) {
      return;
    }
    for (Map.Entry<String, String> e : current.getProperties().entrySet()) {
      // Copies only settings the new instance lacks and skips the group keys, so stored properties
      // such as a pattern survive while the groups of the new instance stay as given.
      if (attribute.getProperty(e.getKey()) == null && ResourceAttributeGroup.getByPropertyId(e.getKey()) == null) {
        attribute.setProperty(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Adds a default attribute to the factory (using the attribute id as key)
   */
  public void addDefaultAttribute(ResourceAttribute<R> attribute) {
    addDefaultAttribute(attribute, EnumSet.allOf(ResourceAttributeType.class));
  }

  public void addDefaultAttribute(ResourceAttribute<R> attribute, Set<ResourceAttributeType> type) {
    // Properties are copied before the put below, since the put replaces the cached instance they
    // are read from.
    if (attribute instanceof AbstractResourceAttribute<?> a) {
      a.setTranslater(translator);
      transferCurrentAttributeProperties((AbstractResourceAttribute<R>) a);
    }
    attributes.put(attribute.getId(), attribute);
    // Replaces any earlier context set, so re-adding with different types changes filtering.
    attributeTypes.put(attribute.getId(), type);
    // Reports holding this id, including UnknownAttribute placeholders, are switched to the new
    // instance.
    for (ResourceReport<R> r : reports.values()) {
      if (r.hasAttribute(attribute.getId())) {
        r.setAttribute(attribute);
      }
    }
  }

  /**
   * Stores the configuration for the attribute
   */
  public void updateAttribute(PropertyAttribute attribute) {
    updateAttribute((ResourceAttribute) attribute);
  }

  public void updateAttribute(ResourceAttribute<R> attribute) {
    /*
     * Creates the encoding of the attribute
     */
    String key = "a:" + attribute.getId();
    // A PropertyAttribute with property id "qty" and properties is stored as "qty;" followed by
    // the encoded properties; other attribute types start with ";".
    String encoding = "";
    if (attribute instanceof PropertyAttribute) {
      encoding += ((PropertyAttribute) attribute).getPropertyId();
    }
    if (!attribute.getProperties().isEmpty()) {
      encoding += ";" + ResourceUtil.encodeProperties(attribute.getProperties());
    }

    // A null property set makes the lookup throw; the exception is logged and the cache is still
    // updated below, where the one-argument add resets the attribute's types to all contexts.
    try {
      PropertySet ps = propertyService.getResource(propertySetId);

      /*
       * Validates if we need to update the value
       */
      String o = ps.getProperty(key);
      // The write happens only when the stored value differs, avoiding a new version for an
      // unchanged attribute.
      if (!Objects.equals(o, encoding)) {
        propertyService.setResourceProperty(ps.getId(), key, encoding, getVersionModifier(ps));
      }

    } catch (Exception e) {
      log.log(Level.SEVERE, "Factory could not update property", e);
    }

    /*
     * Updates the cache
     */
    addDefaultAttribute(attribute);
  }

  /**
   * Removes an attribute from the factory
   */
  public void removeAttribute(String id) {
    // Removing from the cache first means an unknown id touches nothing in storage.
    ResourceAttribute<R> attribute = attributes.remove(id);
    if (attribute != null) {
      /*
       * Removes attributes by resetting property value
       */
      String key = "a:" + attribute.getId();
      try {
        PropertySet ps = propertyService.getResource(propertySetId);
        Map<String, String> properties = new HashMap<>();
        // A null value is passed to addResourceProperties to clear the stored key.
        properties.put(key, null);
        propertyService.addResourceProperties(ps.getId(), properties, getVersionModifier(ps));
      } catch (Exception e) {
        log.log(Level.SEVERE, "Factory could not update property", e);
      }
    }
  }

  /**
   * Removes the report from the factory
   */
  public void removeReport(String id) {
    ResourceReport<R> report = reports.remove(id);
    if (report != null) {
      // The prefix is chosen from isEditable so it matches the key updateReport used for the same
      // report.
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
  }

  /**
   * Stored as "r:<id>" or "r*:<id>" = "<name>;<id1>,<id2>", for example "Daily;price,qty", or
   * "Daily;price,qty#label" when qty's name key is "label". Unlike updateAttribute, it always
   * writes, and the cache is updated first.
   */
  public void updateReport(ResourceReport<R> report) {
    reports.put(report.getId(), report);

    /*
     * Creates encoding
     */
    String key = report.isEditable() ? "r:" + report.getId() : "r*:" + report.getId();
    String encoding = report.getName() + ";";
    boolean first = true;
    for (ResourceAttribute a : report.getAttributes()) {
      if (!first) {
        encoding += ",";
      }
      first = false;
      encoding += a.getId();
      String nameKey = report.getAttributeNameKey(a.getId());
      // A name key equal to the attribute id is left out, since decoding uses the id as name key
      // when no "#" is present.
      if (nameKey != null && !nameKey.equals(a.getId())) {
        encoding += "#" + nameKey;
      }
    }

    /*
     * Updates resource record
     */
    try {
      PropertySet ps = propertyService.getResource(propertySetId);
      // Storing happens after the cache update, so a failed write leaves the cache ahead of
      // storage until the next refresh.
      propertyService.setResourceProperty(ps.getId(), key, encoding, getVersionModifier(ps));
    } catch (Exception e) {
      log.log(Level.SEVERE, "Factory could not update property", e);
    }
  }

  /**
   * Adds a report definition. Id is the identifier for the report, while name is
   * the UI label
   */
  public void addReport(ResourceReport<R> report) {
    // Cache only; the report is lost on refreshRepports unless updateReport stored it.
    reports.put(report.getId(), report);
  }

  /**
   * Retrieves the report for the given identifier
   */
  public ResourceReport<R> getReport(String reportId) {
    return reports.get(reportId);
  }

  /**
   * Converts an encoded report (name and comma separated list of attribute ids)
   * into a report definition with decoded values
   */
  private ResourceReport<R> decodeReport(String id, String encodedReport, boolean editable) {
    try {
      /*
       * Retrieves report name and attribute ids (name is optional)
       */
      String reportName = id;
      String[] attributeIds;
      // "Daily;price,qty" gives name "Daily" and ids price and qty; "price,qty" without ";" keeps
      // the report id as the name.
      if (encodedReport.contains(";")) {
        String[] tokens = encodedReport.split(";");
        // A blank name such as in ";price" also falls back to the report id.
        if (tokens.length > 0 && !tokens[0].trim().isEmpty()) {
          reportName = tokens[0];
        }
        // "Daily;" splits into one token, so the report gets no attributes.
        attributeIds = tokens.length > 1 ? tokens[1].split(",") : new String[] {};
      } else {
        attributeIds = encodedReport.split(",");
      }

      /*
       * Registering all attributes
       */
      List<ResourceAttribute<R>> attrs = new LinkedList<>();
      List<String> attrNameKeys = new LinkedList<>();

      /*
       * Register report attribute
       */
      for (String aid : attributeIds) {
        registerReportAttribute(aid, attrs, attrNameKeys);
      }

      // The attribute and name key lists stay aligned by index, one entry per non-blank id.
      ResourceReport<R> r = new ResourceReport<>(id, reportName, attrs, attrNameKeys, editable);

      return r;
    } catch (Exception e) {
      log.log(Level.SEVERE, "Factory could not decode report", e);
      // Returning null makes initialiseReport skip the entry instead of storing a broken report.
      return null;
    }
  }

  /**
   * Format: attribute id#key to use in report
   */
  private void registerReportAttribute(String aid, List<ResourceAttribute<R>> attrs, List<String> attrNameKeys) {

    /*
     * Retrieves the attribute in the report
     */
    aid = aid.trim();
    // Blank tokens, e.g. from "price,,qty" or a trailing comma, add nothing.
    if (aid.length() == 0) {
      return;
    }

    /*
     * Retrieves key for report
     */
    String nameKey = aid;
    if (aid.contains("#")) {
      // "qty#label" gives attribute id "qty" and name key "label"; parts after a second "#" are
      // ignored.
      String[] s = aid.split("#");
      aid = s[0];
      nameKey = s[1];
    }

    ResourceAttribute<R> a = attributes.get(aid);

    /*
     * Adds an unknown attribute as placeholder for later update
     */
    if (a == null) {
      // The placeholder keeps the report's column order; a later addDefaultAttribute with this id
      // replaces it in the report.
      a = new UnknownAttribute<>(aid);
    }

    attrs.add(a);
    attrNameKeys.add(nameKey);
  }

  /**
   * Converts encoded attribute into an attribute and assigns optional
   * properties
   */
  private ResourceAttribute<R> decodeAttribute(String id, String encodedAttribute) {
    try {
      /*
       * Retrieve class
       */
      List<String> attribute = Arrays.asList(encodedAttribute.split(";"));

      // A leading PropertyAttribute class-name token is dropped, so the next token is read as the
      // property id.
      if (!attribute.isEmpty() && attribute.get(0).matches(PropertyAttribute.class.getName())) {
        attribute = attribute.subList(1, attribute.size());
      }

      /*
       * Retrieve properties
       */
      String properties = null;
      // The second token holds the optional properties, e.g. "qty;{...}" gives "{...}".
      if (attribute.size() > 1) {
        properties = attribute.get(1);
      }

      /*
       * Adds default mapping (if possible)
       */
      AbstractResourceAttribute<R> a;
      // Only "p@" ids become property attributes; the property id is the first token, or the text
      // after "p@" when no token remains.
      if (id.startsWith("p@")) {
        String propertyId = attribute.isEmpty() ? id.substring(2) : attribute.get(0);
        boolean editable = true;

        // A property id of the form "type|attributeId" resolves to another factory's attribute,
        // and that attribute is returned without the properties below.
        ResourceAttribute<R> sourceAttribute = getSourceAttribute(propertyId);
        if (sourceAttribute != null) {
          return sourceAttribute;
        }
        a = (AbstractResourceAttribute<R>) (AbstractResourceAttribute) new PropertyAttribute(id, propertyId, editable);
      } else {
        // Ids without "p@" cannot be rebuilt here and are kept as placeholders.
        a = new UnknownAttribute<>(id);
      }

      /*
       * Properties in braces are decoded, otherwise the value is used as pattern
       */
      if (properties != null) {
        // "{...}" is decoded into individual properties; any other text, e.g. "#,##0", is stored
        // as the "pattern" property.
        if (properties.matches("\\{.+\\}")) {
          a.addProperties(ResourceUtil.decodeProperties(properties));
        } else {
          a.setProperty("pattern", properties);
        }
      }

      return a;
    } catch (Exception e) {
      log.log(Level.SEVERE, "Exception while decoding attributes: " + encodedAttribute, e);
      // Decode failures yield a placeholder so loadAttribute still registers the id.
      return new UnknownAttribute<>(id);
    }
  }

  /*
   * Resolves "sourceType|attributeId" to an attribute of another factory
   */
  private ResourceAttribute<R> getSourceAttribute(String propertyId) {
    if (propertyId.contains("|")) {
      // With limit -1 empty parts are kept: "order|price" gives source type "order" and sub id
      // "price", and "order|" gives an empty sub id.
      String sourceType = propertyId.split("\\|", -1)[0];
      String subId = propertyId.split("\\|", -1)[1];

      // Source types are matched case-insensitively against the simple names of classes registered
      // with the controller, so "order" finds a class named Order.
      Optional<Class<R>> sourceClass = controller.getFactoryTypes().stream()
          .filter(e -> e.getSimpleName().equalsIgnoreCase(sourceType)).map(e -> (Class<R>) e).findFirst();

      if (sourceClass.isPresent()) {
        ResourceAttribute<R> sourceAttribute = controller.getFactory(sourceClass.get()).getAttribute(subId);
        Function<R, ?> mapper = controller.getMapper(sourceClass.get());
        // The wrapper pairs the other factory's attribute with the controller's mapper registered
        // for that class.
        return (ResourceAttribute<R>) new ResourceAttributeBySource(mapper, sourceAttribute);
      }

    }
    // Null means no "|" or no matching factory type, and decodeAttribute then builds a plain
    // PropertyAttribute.
    return null;
  }

  public List<ResourceReport<R>> getReports(Set<ResourceAttributeType> types) {
    // Report contexts come from the report id (see getTypes below), not from attributeTypes.
    return reports.values().stream().filter(r -> !Sets.intersection(types, getTypes(r)).isEmpty()).toList();
  }

  public ResourceAttribute<R> getAttribute(String keyOrClassName) {
    ResourceAttribute<R> a = attributes.get(keyOrClassName);
    if (a != null) {
      return a;
    }

    // Falls back to a class simple name, e.g. "ResourceIdAttribute"; with several matches the
    // first in HashMap iteration order is returned.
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
      // Re-registers the attribute so reports pick up the change. Its types are kept, and
      // nothing is stored.
      addDefaultAttribute(a, attributeTypes.getOrDefault(a.getId(), EnumSet.allOf(ResourceAttributeType.class)));
    }
  }

  public Set<ResourceAttributeType> getTypes(ResourceReport<R> r) {
    // A report id such as "orderEditor" does not match because the check is case-sensitive; only
    // ids containing "editor" get EDITOR, all others VIEW.
    return r.getId().contains("editor") ? Set.of(ResourceAttributeType.EDITOR) : Set.of(ResourceAttributeType.VIEW);
  }

  public static Set<ResourceAttributeGroup> getGroups(ResourceAttribute<?> a) {
    // A "modules" property of "a, b" yields two Module groups, "a" and "b"; ids are trimmed after
    // splitting on commas.
    return Stream.of(ResourceAttributeGroup.Type.values()).filter(groupType -> a.getProperty(groupType.getPropertyId()) != null)
        .map(groupType -> {
          String p = a.getProperty(groupType.getPropertyId());
          return Stream.of(p.split(",")).map(String::trim)
              .map(groupId -> new ResourceAttributeGroup(groupType, groupId));
        }).flatMap(Functions.identity()).collect(Collectors.toSet());
  }

  public boolean isActivated(ResourceAttribute<?> a) {
    Set<ResourceAttributeGroup> groups = getGroups(a);
    // An attribute with no groups is active; with groups it is active when any one is, and Theme
    // groups always count as active.
    return groups.isEmpty() || groups.stream().anyMatch(g -> {
      switch (g.groupType()) {
        case Feature:
          return propertyService.getFeatureMonitor(g.groupId()).isEnabled();
        case Module:
          return moduleUtil.isModuleActivated(g.groupId());
        default:
          return true;
      }
    });
  }

  public void setGroupOrder(ResourceAttributeGroup group, ResourceAttributeGroup after) {
    // setGroupOrder(supportTheme, genericTheme) gives generic, support, customer, address; an
    // unknown "after" appends the group to the end.
    int i = themeOrder.indexOf(after);
    if (i < 0) {
      themeOrder.add(group);
    } else {
      themeOrder.add(i + 1, group);
    }
  }
  
  public int getGroupOrder(ResourceAttributeGroup g) {
    // Returns -1 for groups not in the list and the first position when a group was inserted
    // twice.
    return themeOrder.indexOf(g);
  }
  
}
