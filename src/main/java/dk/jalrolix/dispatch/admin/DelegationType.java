package dk.jalrolix.dispatch.admin;

public enum DelegationType {
    /**
     * The service agreement is a master used to distribute a service agreement to many service agreements.
     */
    Master,
    /**
     * The service agreement is used to distribute the service agreement description (but definition of service is no
     * longer delegated).
     */
    Distributed,
    /**
     * The service agreement is delegated.
     */
    Delegated,
    ;
    /**
     * Property key holding the constant's name. It is read with valueOf, so renaming a constant
     * breaks stored values.
     */
    public final static String PROPERTY_DELEGATION_TYPE = "delegationType";
}
