/*
 * Renders package visit profiles as an HTML table. In resource-group mode it defers to the base
 * renderer. Otherwise it puts one row per grouping id, which is an agreement id, and labels that
 * row with the agreement's description, or "Øvrige" for the package owner. The date range is
 * always widened to whole Monday-to-Sunday weeks. Each cell is shown as a number of minutes, and a
 * total row is always included.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.time.PartOfDay;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class VisitProfilePackageHTML extends VisitProfileHTML {

	/**
	 * Looked up by row key to label rows when not grouping by resource group.
	 */
	private final ResourceProvider<ServiceAgreement> serviceAgreementService;

	public VisitProfilePackageHTML(
		ResourceProvider<ResourceGroup> resourceGroupService,
		ResourceProvider<ServiceAgreement> serviceAgreementService,
		PropertyService propertyService,
		AttributeTranslater translater,
		boolean byResourceGroup
	) {
		super(resourceGroupService, propertyService, translater, byResourceGroup);
		this.serviceAgreementService = serviceAgreementService;
	}

	@Override
	protected String getRowName(String rowKey) {
		if (byResourceGroup) {
			return super.getRowName(rowKey);
		}
        ServiceAgreement sa = serviceAgreementService.getResource(rowKey);
        // In grouping mode the row key is an agreement id, so the row label comes from that
        // agreement.
        return ServicePackageMemberUtil.isServicePackageOwner(sa) ? "Øvrige" : sa.getDescription();
	}

	@Override
	protected VisitProfile getByKey(VisitProfile profile, String key) {
		if (byResourceGroup) {
			return super.getByKey(profile, key);
		}
		return profile.byGroupingId(key);
	}

	@Override
	public String getHTMLTable(
		VisitProfile profile, 
		Set<String> includeResourceGroups, 
		List<PartOfDay> includePartOfDay, 
		LocalDate from,
		LocalDate to
	) {
		// Widens the range to whole weeks within each ISO week: a Wednesday start moves back to
		// Monday, and a Thursday end moves forward to Sunday.
		LocalDate fromFirstDayOfweek = from.with(DayOfWeek.MONDAY);
		LocalDate tolastDayOfWeek = to.with(DayOfWeek.SUNDAY);
		if (byResourceGroup) {
			return super.getHTMLTable(profile, includeResourceGroups, includePartOfDay, fromFirstDayOfweek, tolastDayOfWeek);
		} else {
			Set<String> groupingIds = profile.getGroupingIds();
			// In grouping mode includeResourceGroups is not used; instead each grouping id present
			// in the profile is paired with the parts of day that profile actually contains.
			Map<String, Set<PartOfDay>> partOfDayByGroupingId = groupingIds.stream()
				.collect(
					Collectors.toMap(
						Function.identity(),
						rg -> profile.byGroupingId(rg).getPartsOfDay()
					)
				);
			return getHTMLTable(profile, partOfDayByGroupingId, includePartOfDay, fromFirstDayOfweek, tolastDayOfWeek);
		}
	}

	@Override
	protected boolean showTotalRow() {
		return true;
	}

	@Override
	protected String getCellContent(VisitProfile profile) {
		int count = profile.getCount();
		// Zero or a negative count shows a dash; for example, 45 renders as "45 min".
		String visitCount = count > 0 ? profile.getCount() + " min" : "-";
		return visitCount;
	}

}
