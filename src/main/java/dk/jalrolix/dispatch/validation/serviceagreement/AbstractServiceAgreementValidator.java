/*
 * Base for validators that check service agreements. Each agreement is dated by its start date,
 * and parent agreements in a family are excluded. Revalidation happens when an agreement is new or
 * its visit frequency changed, or when a rota visit is new, deleted or changed frequency.
 * getServiceAgreement resolves a visit's agreement through the service agreement service.
 */
package dk.jalrolix.dispatch.validation.serviceagreement;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.validation.impl.AbstractResourceValidator;

import java.time.LocalDate;
import java.util.Objects;

public abstract class AbstractServiceAgreementValidator extends AbstractResourceValidator<ServiceAgreement> {
	private ServiceAgreementService serviceAgreementService;

	public AbstractServiceAgreementValidator(ServiceAgreementService serviceAgreementService) {
		this.serviceAgreementService = serviceAgreementService;
	}

	/**
	 * Returns null when the visit carries no agreement id, and otherwise returns whatever the
	 * service lookup yields.
	 */
	ServiceAgreement getServiceAgreement(RotaVisit rv) {

		String saId = rv.getServiceAgreementId();
		if (saId != null) {
			return serviceAgreementService.getResource(saId);
		}
		return null;
	}

	@Override
	public LocalDate getDate(ServiceAgreement r) {
		return r.getStartDate();
	}

	@Override
	public boolean includeResource(ServiceAgreement resource) {
		return !ServiceAgreementFamilyUtil.isParent(resource);
	}

	@Override
	public boolean isValidationNeeded(ServiceAgreement prev, ServiceAgreement current) {
		// Objects.equals lets either frequency be null without throwing.
		return prev == null || !Objects.equals(current.getVisitFrequency(), prev.getVisitFrequency());
	}

	@Override
	public boolean isValidationNeeded(RotaVisit prev, RotaVisit current) {
		// A deleted visit triggers revalidation whatever its frequency, because it changes which
		// visits an agreement has.
		return prev == null || current.isDeleted()
				|| !Objects.equals(current.getFrequency(), prev.getFrequency());
	}
}
