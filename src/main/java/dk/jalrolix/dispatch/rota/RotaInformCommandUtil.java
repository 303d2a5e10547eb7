/*
 * Decides whether a rota visit should be informed, and runs that as a resource command keyed by
 * the "informSync" property. Only head visits qualify: an external one always does, and otherwise
 * its own agreement, or for a parent any child's agreement, must be active with an active external
 * customer and not end before the first inform date.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.external.push.RotaInformSyncDateMonitor;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.util.Objects;
import java.util.Optional;

public class RotaInformCommandUtil extends ResourceCommandUtil<RotaVisit>
{
	public static final String INFORM_SYNC = "informSync";
	
	private RotaInformSyncDateMonitor dateMonitor;
	private RotaVisitFamilyUtil familyUtil;
	
	public static PropertySetValue<Boolean> getInformRotaEnabled(PropertyService propertyService)
	{
		// Reads a boolean server setting, with false as its default.
		return PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "serverconfiguration", "dk.jalrolix.dispatch.calendar.sync.inform", false);
	}

	public static boolean hasStateChanged(RotaVisit prev, RotaVisit updated)
	{
		// Null-safe: both properties null counts as unchanged, while one null and one set counts
		// as changed.
		return !Objects.equals(prev.getProperty(INFORM_SYNC), updated.getProperty(INFORM_SYNC));
	}
	
	public RotaInformCommandUtil(PropertyService propertyService, RotaVisitFamilyUtil familyUtil)
	{
		super(INFORM_SYNC);
		
		dateMonitor = new RotaInformSyncDateMonitor(propertyService, false);
		this.familyUtil = familyUtil;
	}
	
	public boolean inform(RotaVisit rotaVisit)
	{
		// The checks run in this order, so a deleted, child or slave visit is refused even when it
		// is external.
		if(rotaVisit.isDeleted() || RotaVisitFamilyUtil.isChild(rotaVisit) || SlaveVisitRule.isSlaveVisit(rotaVisit)) // only generate for head visits
			return false;
		else if(ExternalResource.isExternal(rotaVisit)) // external visits are always informed
			return true;
		else if(RotaVisitFamilyUtil.isParent(rotaVisit))
		{
			boolean inform = familyUtil.getChildren(rotaVisit).stream()
					.map(RotaVisit::getServiceAgreement)
					.anyMatch(this::inform); // inform if any child's agreement qualifies
			return inform;
		}
		else // single visit
		{
			return inform(rotaVisit.getServiceAgreement());
		}
	}
	
	private boolean inform(ServiceAgreement serviceAgreement)
	{
		// A missing end date qualifies; otherwise the agreement must not end before the first
		// inform date, so with that date on the 10th an agreement ending on the 10th qualifies and
		// one ending on the 9th does not.
		return (serviceAgreement != null && serviceAgreement.isActive()
					&& serviceAgreement.getCustomer().isActive()
					&& serviceAgreement.getCustomer().getType() == Customer.Type.External
					&& Optional.ofNullable(serviceAgreement.getEndDate())
						.map(d -> !dateMonitor.getFirstInformDate().isAfter(serviceAgreement.getEndDate()))
						.orElse(true));
	}

	@Override
	protected int getDefaultCommandDelay()
	{
		// 10*60*1000 = 600,000, which is ten minutes when read as milliseconds.
		return 10*60*1000;
	}
}
