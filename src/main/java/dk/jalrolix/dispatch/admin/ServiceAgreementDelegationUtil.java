/*
 * Delegation helper for service agreements: the candidate distributions for an agreement are the
 * resources sourced from the same customer, looked up by customer id.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;

import java.util.List;

public class ServiceAgreementDelegationUtil extends DelegationUtil<ServiceAgreement> {

	public ServiceAgreementDelegationUtil(ServiceAgreementService serviceAgreementService) {
		super(serviceAgreementService);
	}

	@Override
	protected List<ServiceAgreement> getCandidateDistributions(ServiceAgreement r) {
		return this.resourceService.getResourcesBySource(Customer.class,r.getCustomerId());
	}

}
