/*
 * Encodes package visit profiles under the "visitprofilePackage" property id, using the package
 * JSON format and service agreements as the source resource type.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.version.AbstractResource;

public class VisitProfilePackageEncoder extends ProfileEncoder {

	public VisitProfilePackageEncoder(PropertyService propertyService) {
		super(propertyService, new VisitProfilePackageJSON());
	}

	@Override
	public String getPropertyId() {
		return "visitprofilePackage";
	}

	@Override
	protected Class<? extends AbstractResource> getSourceType() {
		return ServiceAgreement.class;
	}

}
