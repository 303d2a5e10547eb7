/*
 * Computes a single status for any fulfillment kind by dispatching on its concrete class, and for
 * package fulfillments compares a visit profile's weekly minute count with the minute interval of
 * the agreement's service package. It also gives a percentage-like ratio of that count against the
 * same interval.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.Fulfillment.Status;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.time.DurationInterval;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;

import java.time.LocalDate;
import java.util.Optional;

public class FulfillmentStatusUtil {
	private ResourceProvider<ServicePackage> servicePackageProvider;
	
	public FulfillmentStatusUtil(ResourceProvider<ServicePackage> servicePackageProvider) {
		this.servicePackageProvider = servicePackageProvider;
	}

	/**
	 * Any other Fulfillment subtype, including EmptyFulfillment, gives UNKNOWN.
	 */
	public Status getStatus(ServiceAgreement sa, Fulfillment fulfillment) {
		if (fulfillment instanceof FulfillmentRota) {
			return getStatus((FulfillmentRota) fulfillment);
		} else if (fulfillment instanceof FulfillmentCalendar) {
			return getStatus((FulfillmentCalendar) fulfillment);
		} else if (fulfillment instanceof FulfillmentPackage) {
			return getStatus(sa, (FulfillmentPackage) fulfillment);
		} else {
			return Status.UNKNOWN;
		}
	}

	public Status getStatus(FulfillmentCalendar f) {
		return Fulfillment.getStateFromActualVsTarget(f.getActual(),f.getTarget());
	}
	
	/**
	 * Only duration statuses count, and the checks run in order, so OVER wins over UNDER: [OK,
	 * OVER, UNDER] gives OVER, no entries gives UNKNOWN, and a mix of only OK and UNKNOWN falls
	 * through to UNKNOWN.
	 */
	public Status getStatus(FulfillmentRota f) {
		if (f.getStatus(true).count()==0) {
			return Status.UNKNOWN;
		} else if (f.getStatus(true).allMatch(Status.OK::equals)) {
			return Status.OK;
		} else if (f.getStatus(true).anyMatch(Status.OVER::equals)) {
			return Status.OVER;
		} else if (f.getStatus(true).anyMatch(Status.UNDER::equals)) {
			return Status.UNDER;
		} else {
			return Status.UNKNOWN;
		}
	}
	
	/**
	 * Always judged against the current week.
	 */
	private Status getStatus(ServiceAgreement sa, FulfillmentPackage fulfillmentPackage) {
		VisitProfile profile = fulfillmentPackage.getVisitProfile();
		return getStatus(sa, profile, LocalDate.now());
	}

	/**
	 * The interval comes from the agreement's "servicePackage" property resolved through the
	 * provider; a missing property, package or interval, or a null profile, gives UNKNOWN.
	 */
	public Status getStatus(ServiceAgreement sa, VisitProfile profile, LocalDate week) {
		DurationInterval interval = Optional.ofNullable(sa.getProperty("servicePackage"))
				.map(servicePackageProvider::getResource).map(ServicePackage::getMinuteInterval).orElse(null);
		if (interval != null && profile != null) {
			// A null weekly count is treated as 0.
			int count = Optional.ofNullable(profile.byWeek(week).getCount()).orElse(0);
			// Both bounds are inclusive: with an interval of 60 to 120, a count of 50 is UNDER,
			// 130 is OVER, and 60 or 120 is OK.
			if (interval.from() > count) {
				return Status.UNDER;
			} else if (interval.to() < count) {
				return Status.OVER;
			} else {
				return Status.OK;
			}
		} else {
			return Status.UNKNOWN;
		}
	}

	/**
	 * Returns null when there is no interval, no profile, an interval whose upper bound does not
	 * exceed its lower one, or a zero count.
	 */
	public Double getProcentage(ServiceAgreement sa, VisitProfile profile, LocalDate week) {
		DurationInterval interval = Optional.ofNullable(sa.getProperty("servicePackage"))
				.map(servicePackageProvider::getResource).map(ServicePackage::getMinuteInterval).orElse(null);
		if (interval != null && profile != null && interval.to() > interval.from()) {
			int count = Optional.ofNullable(profile.byWeek(week).getCount()).orElse(0);
			if(count == 0) {
				return null;
			}
			// With an interval of 60 to 120, a count of 150 gives 150/120 = 1.25 and a count of 30
			// gives 30/60 = 0.5.
			if (count > interval.to()) {
				return (1.0d * count) / interval.to();
			} else if (count < interval.from()) {
				return (1.0d * count) / interval.from();
			} else {
				// Inside the interval the result is the position within it: a count of 90 gives
				// (90-60)/(120-60) = 0.5.
				int off = count - interval.from();
				return off / (1.0d * interval.to() - interval.from());
			}
		} else {
			return null;
		}
	}

}
