package dk.jalrolix.dispatch.resource;

import java.util.stream.Stream;

/**
 * Names a group as a type plus id. Each Type's property id is the attribute property key holding
 * comma-separated group ids, and getByPropertyId returns null for any other key.
 */
public record ResourceAttributeGroup(ResourceAttributeGroup.Type groupType, String groupId) {

  public static Type getByPropertyId(String key) {
    return Stream.of(Type.values()).filter(e -> e.getPropertyId().equals(key)).findFirst().orElse(null);
  }

  public enum Type {
    Module("modules"), Feature("features"), Theme("themes");

    private String propertyId;

    private Type(String propertyId) {
      this.propertyId = propertyId;
    }

    public String getPropertyId() {
      return propertyId;
    }
  }

}
