/*
 * Lists the roles a resource can play in a family, orphan, parent or child, and the property keys
 * holding family data.
 */
package dk.jalrolix.dispatch.resource;

public enum ResourceFamilyMemberType {
    Orphan,
    Parent,
    Child;

    public final static String PROPERTY_FAMILY_MEMBER_TYPE = "familyMember";
    public final static String PROPERTY_FAMILY_MEMBER_PARENT = "familyParent";
    public final static String PROPERTY_FAMILY_BIRTH_ORDER_TYPE = "familyBirthOrder";
    public final static String PROPERTY_FAMILY_MEMBER_CHILDREN = "children";
    
}
