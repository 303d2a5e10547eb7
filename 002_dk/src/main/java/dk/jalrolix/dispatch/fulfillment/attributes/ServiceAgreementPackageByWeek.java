/*
 * Turns a service agreement's visit profile into a per-week text value, such as minutes counted in
 * one week, and returns its activity log as the raw resource. The constructor keys the attribute
 * by the week's date text and keeps the date for narrowing the profile. startRefreshMonitor has to
 * be called before refreshes happen: it registers a handler on the activity log service, so each
 * updated log refreshes the resource named by its source id.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileProvider;

import java.time.LocalDate;

public class ServiceAgreementPackageByWeek extends  AbstractActivityLogAttribute<ServiceAgreement> implements ResourceAttributeRefreshMonitor {

	private VisitProfileProvider profileProvider;
	private LocalDate date;
	
	public ServiceAgreementPackageByWeek(VisitProfileProvider profileProvider, ActivityLogService activityLogService, LocalDate week) {
		super(week.toString(), activityLogService);
		this.profileProvider = profileProvider;
		this.date = week;
	}
	
	public void startRefreshMonitor() {
		
		// The updated object is cast to ActivityLog, so any other type reaching this handler
		// throws ClassCastException.
		this.activityLogService.resourceUpdated().addRefreshHandler((source, e) -> {
			ActivityLog al = (ActivityLog) e.getUpdated();
			resourceRefreshed(al.getSourceId());			
		});
	}


	@Override
	public Class<?> getAttributeClass() {
		return Fulfillment.class;
	}

	
	
	
	/**
	 * There are three empty results: null for agreements outside a package or child agreements, an
	 * empty string when no profile exists, and "-" when the week's count is not positive.
	 */
	public Object getAttribute(ServiceAgreement sa) {
		
		if (! ServicePackageMemberUtil.isPartOfServicePackage(sa) || ServiceAgreementFamilyUtil.isChild(sa)) {
			return null;
		}

		// A package member reads its owner's profile, while the owner or a standalone package
		// agreement reads the profile under its own id.
		VisitProfile profile = (ServicePackageMemberUtil.isServicePackageMember(sa)) 
			? profileProvider.getVisitProfile(ServicePackageMemberUtil.getOwner(sa))
			: profileProvider.getVisitProfile(sa.getId());

		if (profile == null) {
			return "";
		}

		profile = profile.byWeek(this.date);
		// For a member, the owner's profile is narrowed again to entries grouped under the
		// member's own id, so it shows only its own share of that week.
		if (ServicePackageMemberUtil.isServicePackageMember(sa)) {
			profile = profile.byGroupingId(sa.getId());
		}			
		Integer count = profile.getCount();
		
		// A count of 45 gives "45 min". Zero or a negative count gives "-".
		return (count>0) ? count + " min" : "-";
	}

	
	public AbstractResource getShowRawResource(ServiceAgreement sa) {
		
		// Child agreements get no raw resource, the same as in getAttribute.
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			return null;
		}
		
		return getActivityLog(sa);
	}
	

}
