/*
 * Connects service agreement validation to the AbstractValidator machinery. The constructor
 * registers a FrequencyFulfillment check and subscribes to update streams from both the rota and
 * the service agreement service. A changed rota visit is mapped to at most one agreement through
 * its agreement id. Agreements are looked up by id alone, and parent agreements are not accepted.
 */
package dk.jalrolix.dispatch.validation.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.impl.AbstractValidator;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceAgreementValidator extends AbstractValidator<ServiceAgreement> {
	private ServiceAgreementService adminService;

	@Override
	protected List<ServiceAgreement> getResourcesByRotaVisit(RotaVisit visit) {
		// Returns an empty list when the visit has no agreement id or the lookup yields null, so
		// such a visit maps to no agreement.
		if (visit.getServiceAgreementId() != null) {
			ServiceAgreement sa = adminService.getResource(visit.getServiceAgreementId());
			if (sa != null) {
				return Arrays.asList(sa);
			}
		}
		return Collections.emptyList();
	}

	public ServiceAgreementValidator(ServiceAgreementService adminService, Rota rota, ValidationService service,
			PropertyService propertyService) {
		super(service, propertyService);
		this.adminService = adminService;
		addValidator(new FrequencyFulfillment(rota, adminService));
		// Both streams are registered, so changes to either visits or agreements reach this
		// validator.
		addResoureStream(rota.resourceUpdated());
		addResoureStream(adminService.resourceUpdated());
	}

	@Override
	protected ServiceAgreement getResource(String resourceId, LocalDate date) {
		// The date is not used, and the lookup goes by id alone.
		return adminService.getResource(resourceId);
	}

	@Override
	protected boolean accepts(ServiceAgreement sa) {
		// Parent agreements, as judged by RotaVisitFamilyUtil, are rejected here.
		return !RotaVisitFamilyUtil.isParent(sa);
	}

}
