/*
 * Provides a per-week column for agreements that belong to a service package, showing the minutes
 * booked in the visit profile for that week. It can be narrowed to one part of the day and can
 * optionally add a percentage prefix computed by FulfillmentStatusUtil. The week date is fixed at
 * construction, and setPartOfDay and showPercentage change what later calls return.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentStatusUtil;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Optional;

public class ServiceAgreementPackageByWeek extends AbstractActivityLogAttribute<ServiceAgreement> implements ResourceAttributeRefreshMonitor {
	/**
	 * Any date within the week; the week's Monday and Sunday are derived from it.
	 */
	private LocalDate date;
	private VisitProfileProvider profileProvider;
	private FulfillmentStatusUtil fulfillmentStatusUtil;
	/**
	 * Null means the whole day is counted.
	 */
	private PartOfDay partOfDay;
	/**
	 * False until showPercentage is called, so no prefix is shown by default.
	 */
	private boolean showPercentage;

	public ServiceAgreementPackageByWeek(VisitProfileProvider profileProvider, ActivityLogService activityLogService, LocalDate week, ResourceProvider<ServicePackage> servicePackageService) {
		// The week's date string doubles as the attribute name, so each week column has a distinct
		// name.
		super(week.toString(), activityLogService);
		this.profileProvider = profileProvider;
		this.date = week;
		this.fulfillmentStatusUtil = new FulfillmentStatusUtil(servicePackageService);
	}

	public void setPartOfDay(PartOfDay partOfDay) {
		this.partOfDay = partOfDay;
	}

	@Override
	public void startRefreshMonitor() {
		activityLogService.resourceUpdated().addRefreshHandler((source, e) -> {
			ActivityLog al = e.getUpdated();
			resourceRefreshed(al.getSourceId());
		});
	}

	@Override
	public Class<?> getAttributeClass() {
		return Fulfillment.class;
	}
	
	/**
	 * The agreement counts as active for the week if it is active on the Monday or the Sunday of
	 * the week containing the date.
	 */
	private boolean isActive(ServiceAgreement sa) {
		return sa.isActiveOn(date.with(DayOfWeek.MONDAY)) || sa.isActiveOn(date.with(DayOfWeek.SUNDAY));
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		// Null means no cell value at all, while an empty string means a package agreement with
		// nothing to show.
		if(!isActive(sa)) {
			return null;
		}
		if (ServicePackageMemberUtil.isPartOfServicePackage(sa)
				&& !ServiceAgreementFamilyUtil.isChild(sa)) {
			VisitProfile profile;
			// Members read their package owner's profile and narrow it to their own grouping id
			// further down; owners read their own profile.
			if (ServicePackageMemberUtil.isServicePackageMember(sa)) {
				profile = profileProvider.getVisitProfile(ServicePackageMemberUtil.getOwner(sa));
			} else {
				profile = profileProvider.getVisitProfile(sa.getId());
			}
			if (profile == null) {
				return "";
			}
			// Narrowing happens in this order: week first, then member grouping, then the optional
			// part of day.
			profile = profile.byWeek(date);
			if (ServicePackageMemberUtil.isServicePackageMember(sa)) {
				profile = profile.byGroupingId(sa.getId());
			}
			if (partOfDay != null) {
				profile = profile.byPartOfDay(partOfDay);
			}
			
			Integer count = profile.getCount();
			// For example, a count of 45 shows "45 min", and zero shows an empty string.
			return count > 0 ? (count+" min") : "";
		} else {
			return null;
		}
	}
	
	@Override
	public String getPrefix(ServiceAgreement sa) {
		if(!showPercentage) {
			return null;
		}
		// A ratio of 1.25 prints as "125%: ", rounded to whole percent.
		Double percentage = getPercentage(sa);
		if(percentage == null) {
			return null;
		}
        return String.format("%.0f%%: ",percentage*100);
	}
	/**
	 * Only package owners get a value, taken from their whole profile for the week; partOfDay is
	 * not applied here.
	 */
	public Double getPercentage(ServiceAgreement sa) {
		if(!isActive(sa)) {
			return null;
		}
		
		if (ServicePackageMemberUtil.isServicePackageOwner(sa)) {
			return Optional.ofNullable(profileProvider.getVisitProfile(sa.getId()))
					.map(p -> fulfillmentStatusUtil.getProcentage(sa, p, date))
					.orElse(null);
		} else {
			return null;
		}
	}

	@Override
	public AbstractResource getShowRawResource(ServiceAgreement sa) {
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			return null;
		}
		return getActivityLog(sa);
	}

	public void showPercentage(boolean showPercentage) {
		this.showPercentage = showPercentage;
	}
	
}
