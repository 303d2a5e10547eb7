/*
 * Models a named resource group whose settings are kept as string properties: parent id, sensitive
 * and hidden flags, with the group property always equal to the id.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Optional;

/**
 * Class describing resource groups.
 *
 */
public class ResourceGroup extends NamedResource implements AbstractResource {

  public static final String PROPERTY_GROUP = "rgroup";
  public static final String PROPERTY_PARENT = "parent";
  public static final String PROPERTY_SENSITIVE = "sensitive";
  public static final String PROPERTY_HIDDEN = "hidden";

  public ResourceGroup(String id, Map<String, String> properties, Version v) {
    // The id doubles as the name when the map has no "name" entry.
    super(id, properties.getOrDefault("name", id), properties, v);
    // override any reserved properties.
    this.properties.putAll(properties);
    // Put after putAll so an rgroup value in the given map cannot differ from the id.
    this.properties.put(PROPERTY_GROUP, id);
  }

  public String getParentId() {
    return getProperty(PROPERTY_PARENT);
  }

  public boolean isSensitive() {
    // An absent property reads as false, as does any text that Boolean.parseBoolean does not read
    // as true.
    return Optional.ofNullable(getProperty(PROPERTY_SENSITIVE)).map(Boolean::parseBoolean).orElse(false);
  }

  public boolean isHidden() {
    return Optional.ofNullable(getProperty(PROPERTY_HIDDEN)).map(Boolean::parseBoolean).orElse(false);
  }

}
