package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.List;

public class ServiceAgreementWhenValidationUtil {

	public final static String PROPERTY_ALLOWED_TIME_DEVIATION = "ServiceVisitValidator.AllowedTimeDeviation";
	public final static String PROPERTY_CHECK_VISIT_END_TIME = "ServiceVisitValidator.CheckVisitEndTime";

	private PropertySetValue<Integer> allowedDeviation;
	private PropertySetValue<Boolean> checkVisitEndTime;

	public ServiceAgreementWhenValidationUtil(PropertyService propertyService) {
		// Both values come from the validationConfiguration property set. By default no deviation
		// is allowed and end times are not checked.
		this.allowedDeviation = PropertySetValue.getIntegerValue(propertyService, "validationConfiguration", PROPERTY_ALLOWED_TIME_DEVIATION, 0);
		this.checkVisitEndTime = PropertySetValue.getBooleanValue(propertyService, "validationConfiguration", PROPERTY_CHECK_VISIT_END_TIME, Boolean.FALSE);
	}

	/*
	 * For minute deviation monitoring
	 */
	public int getAllowedTimeDeviationMonitor() {
		return this.allowedDeviation.get();
	}

	/*
	 * For server-side validation
	 */
	public boolean checkTimeValidity(ServiceAgreement sa, WhenDate visitWhen) {
		Hours hours = sa.getVisitHours();
		List<When> hoursThisDay = hours.getHours(visitWhen.getDayOfWeek());
		return checkTimeValidity(hoursThisDay, visitWhen);
	}

	public boolean checkTimeValidity(List<When> hoursThisDay, When visitWhen) {
		// No hours for that weekday means no visit time is valid.
		if (hoursThisDay == null)
			return false;


		// Read once, so every window in this call uses the same deviation.
		int allowedDeviation = this.allowedDeviation.get();
		// Go through all of the allowed times, and if the start time of the visit is in any of them, we are good
		for (When when : hoursThisDay) {
			// Each allowed window is extended by the deviation at both ends.
			When whenWithAllowedDeviation = When.extend(when, allowedDeviation, allowedDeviation);
			// When end checking is on, start and end must fall in the same extended window.
			if (whenWithAllowedDeviation.contains(visitWhen.getFrom()) && (!this.checkVisitEndTime.get() || whenWithAllowedDeviation.contains(visitWhen.getTo())))
				return true;
		}

		return false;
	}

	public static int minutesOff(ServiceAgreement sa, WhenDate visitWhen) {
		Hours hours = sa.getVisitHours();
		List<When> hoursThisDay = hours.getHours(visitWhen.getDayOfWeek());
		return minutesOff(hoursThisDay, visitWhen);
	}

	public static int minutesOff(List<When> hoursThisDay, When visitWhen) {
		// No hours gives 0, the same result as on time.
		if (hoursThisDay == null)
			return 0;

		// A visit starting inside any allowed window is not off at all
		if (hoursThisDay.stream().anyMatch(when -> when.contains(visitWhen.getFrom())))
			return 0;

		// Find the least amount of minutes off, find the result for each possible time,
		// and return the minimum result
		Integer ret = hoursThisDay.stream().filter(when -> !when.contains(visitWhen.getFrom())).map(when ->
			Math.max(when.getFrom() - visitWhen.getFrom(), visitWhen.getFrom() - when.getTo())).reduce(Math::min).orElse(0);
		return ret;
	}
}
