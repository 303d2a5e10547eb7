/*
 * Declares the contract for handling service agreements by joining the generic resource service
 * with lookup by source, and holds cutoff-day setting names.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;

public interface ServiceAgreementService extends ResourceService<ServiceAgreement>, ResourceBySourceService<ServiceAgreement> {

	/**
	 * Number of cutoff days, paired with the two cutoff property keys below.
	 */
	public final static long DEFAULT_CUTOFF_DAYS = 30;
	public final static String CUTOFF_DAYS_INITIAL = "serviceAgreementInitialRequestCutoff";
	public final static String CUTOFF_DAYS_BYSOURCE = "serviceAgreementBySourceRequestCutoff";

}
