package dk.jalrolix.dispatch.resource;

import java.util.Set;

public enum ResourceAttributeType {
  /**
   * Attribute(/report) is available in view context
   */
  VIEW, 
  /**
   * Attribute(/report) is available in editor context
   */
  EDITOR;
  
  /**
   * Preset type sets for registering attributes; Set.of makes them immutable.
   */
  public static Set<ResourceAttributeType>VIEW_ONLY = Set.of(VIEW);
  public static Set<ResourceAttributeType>EDITOR_ONLY = Set.of(EDITOR);
  public static Set<ResourceAttributeType>BOTH = Set.of(VIEW, EDITOR);

}
