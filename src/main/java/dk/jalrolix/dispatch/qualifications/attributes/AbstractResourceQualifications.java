/*
 * Exposes a resource's qualifications as one text attribute. getAttribute collects the resource's
 * qualification references, resolves each one through the injected qualification provider and
 * renders it with QualificationReference.toString. Subclasses only fix the resource type, as
 * RoleQualifications does for Role.
 */
package dk.jalrolix.dispatch.qualifications.attributes;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base functionality for a resource property "Qualifications"
 */
public class AbstractResourceQualifications<R extends AbstractResource> extends AbstractPropertyAttribute<R> implements PropertyAttributeInterface {

    public static final String DEFAULT_ID = "qualifications";
    protected ResourceProvider<Qualification> qualificationService;

    public AbstractResourceQualifications(ResourceProvider<Qualification> qualificationService) {
        super(DEFAULT_ID, DEFAULT_ID);
        this.qualificationService = qualificationService;
    }

    @Override
    public Object getAttribute(R resource) {
        Set<QualificationReference> qualifications = QualificationUtil.getQualifications(resource);
        // The parts are joined with a bare comma, unlike the ", " used for levels. An empty
        // reference set gives "", and the parts follow the set's iteration order.
        return qualifications.stream().map(qr -> 
            QualificationReference.toString(qualificationService.getResource(qr.getReferenceId()), qr)).collect(Collectors.joining(","));
    }
    
}
