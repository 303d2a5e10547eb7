/*
 * Binds the shared qualifications attribute to Role, so a role's qualification references are
 * resolved and rendered through the given provider; QualificationAttributeFactory adds it to the
 * Role attribute factory.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.role.Role;

/**
 * A Role's qualifications
 */
public class RoleQualifications extends AbstractResourceQualifications<Role> {

    public RoleQualifications(ResourceProvider<Qualification> qualificationService) {
        super(qualificationService);
    }
    
}
