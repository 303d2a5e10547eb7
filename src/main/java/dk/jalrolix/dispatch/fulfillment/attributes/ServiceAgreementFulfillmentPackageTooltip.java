/*
 * Renders a package fulfillment's visit profile as an HTML tooltip table through
 * VisitProfilePackageHTML, with parts of day read from the property service. The constructor
 * builds both helpers once, and getToolTip returns null when the fulfillment has no profile.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.FulfillmentPackage;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfilePackageHTML;

import java.time.LocalDate;

public class ServiceAgreementFulfillmentPackageTooltip {
	

	private PartOfDayUtil partOfDayUtil;
	private VisitProfilePackageHTML htmlTable;
	
	public ServiceAgreementFulfillmentPackageTooltip(
			ResourceProvider<ResourceGroup> resourceGroupService, 
			ResourceProvider<ServiceAgreement> serviceAgreementService, 
			PropertyService propertyService,
			AttributeTranslater translater,
			boolean byResourceGroup
	) {
		partOfDayUtil = new PartOfDayUtil(propertyService);
		htmlTable = new VisitProfilePackageHTML(resourceGroupService, serviceAgreementService, propertyService, translater, byResourceGroup);
	}
	
	
	
	

	
	public String getToolTip(ServiceAgreement sa, FulfillmentPackage f) {	
		
		VisitProfile profile = f.getVisitProfile();
		
		// The shown window runs from four weeks before today to one week after, and it is
		// recomputed on each call. The second argument is passed as null.
		return (profile != null)
			? htmlTable.getHTMLTable(f.getVisitProfile(), null, partOfDayUtil.getPartsOfDay(), LocalDate.now().minusWeeks(4), LocalDate.now().plusWeeks(1))
			: null
			;
		
	}

}
