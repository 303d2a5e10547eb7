/*
 * Shows a service agreement's delegation type as translated text, or empty text when
 * DelegationUtil finds no type.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.DelegationType;
import dk.jalrolix.dispatch.admin.DelegationUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

/**
 * Translated delegation type of a service agreement, empty if it has none
 * 
 *
 */
public class ServiceAgreementDelegation extends AbstractResourceAttribute<ServiceAgreement> {

	public final static String DEFAULT_ID = "delegationType";
	
	public ServiceAgreementDelegation() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		DelegationType type = DelegationUtil.getDelegationType(sa);
		if (type == null) {
			return "";
		}
		// The translation key is "DelegationType." followed by the enum constant's name.
		return translate("DelegationType." + type.name());
	}

}
