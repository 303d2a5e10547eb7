/*
 * Entry point for computing a service agreement's fulfillment and for detecting whether a change
 * affects it. Each method first resolves the head of the agreement's family and branches on that
 * head's fulfillment type, delegating to the calendar or rota helper. An undefined type is logged,
 * with a message that depends on whether a head was found. getFulfillment returns an error
 * fulfillment dated today for an undefined type or any exception, and an empty fulfillment for
 * other types.
 */
package dk.jalrolix.dispatch.fulfillment.impl;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentTargetUtil;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.RouteService;

import java.time.LocalDate;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FulfillmentUtil {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Key under which FulfillmentJSON reads the encoded fulfillment from an activity log.
	 */
	public static final String PROPERTY_ID = "fulfillment";

	private final FulfillmentUtilCalendar fulfillmentCalendarUtil;
	private final FulfillmentUtilRota fulfillmentRotaUtil;

	private final DayTimeIntervalUtil dayTimeIntervalUtil;
	private final ServiceAgreementFamilyUtil util;

	public FulfillmentUtil(RouteService routeService, ResourceByDateProvider<ServiceVisit> routeCalendar, Rota rota,
			ServiceAgreementService serviceAgreementService, DayTimeIntervalUtil dayTimeIntervalUtil) {
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
		// One family util instance is shared by this class and both helpers.
		this.util = new ServiceAgreementFamilyUtil(serviceAgreementService);
		this.fulfillmentRotaUtil = new FulfillmentUtilRota(routeService, rota, util, dayTimeIntervalUtil);
		this.fulfillmentCalendarUtil = new FulfillmentUtilCalendar(routeCalendar, util, routeService);
	}

	public Fulfillment getFulfillment(ServiceAgreement sa) {
		Fulfillment f;
		try {
			ServiceAgreement headOfFamily = util.getHeadOfFamily(sa);

			// The type is taken from the head of family, but the helpers receive the original
			// agreement.
			switch (FulfillmentType.getFulfillmentType(headOfFamily)) {
			case SumCalendar:
				f = fulfillmentCalendarUtil.getFulfillment(sa);
				break;
			case SumRota:
				f = fulfillmentRotaUtil.getFulfillment(sa);
				break;
			case Undefined:
				reportUndefined(headOfFamily, sa);
				f = FulfillmentCalendar.getErrorFulfillment(LocalDate.now());
				break;
			default:
				f = new Fulfillment.EmptyFulfillment();
			}

		} catch (Exception ex) {
			f = FulfillmentCalendar.getErrorFulfillment(LocalDate.now());
			log.log(java.util.logging.Level.WARNING, "Could not calculate fulfillment", ex);
		}
		return f;
	}

	/**
	 * Only SumCalendar can have ServiceVisit, so no need to consider the rest.
	 * 
	 * @param prev
	 * @param v
	 * @return True if the change might have caused the calculated fulfillment to
	 *         change
	 */
	public boolean fulfillmentChanged(ServiceVisit prev, ServiceVisit v) {
		// A null previous version or a deleted current version counts as a change without asking
		// the helper. The short-circuit also means the helper never receives a null prev.
		final boolean firstOrLast = prev == null || v.getVersion().isDeleted();
		ServiceAgreement sa = v.getServiceAgreement();
		final ServiceAgreement headOfFamily = util.getHeadOfFamily(sa);
		boolean changed = false;

		// SumRota, ServicePackage and any other type report no change for a service visit.
		switch (FulfillmentType.getFulfillmentType(headOfFamily)) {
		case SumCalendar:
			changed = firstOrLast || fulfillmentCalendarUtil.fulfillmentChanged(prev, v);
			break;
		case Undefined:
			reportUndefined(headOfFamily, sa);
			break;
		default:
			break;
		}

		return changed;
	}

	/**
	 * A null head means the family lookup failed, so the log names the original agreement instead.
	 */
	private void reportUndefined(ServiceAgreement headOfFamily, ServiceAgreement sa) {
		if (headOfFamily != null) {
			log.log(java.util.logging.Level.WARNING,
					"Unknown fulfillment type for service agreement " + headOfFamily.getId());
		} else {
			log.log(java.util.logging.Level.WARNING,
					"Unknown head of family for service agreement " + sa.getId());
		}
	}

	public boolean fulfillmentChanged(RotaVisit prev, RotaVisit rv) {
		// The same short-circuit applies here. For SumCalendar, the rota-visit comparison is the
		// one inherited from FulfillmentUtilBase.
		final boolean firstOrLast = prev == null || rv.getVersion().isDeleted();
		ServiceAgreement sa = rv.getServiceAgreement();
		final ServiceAgreement headOfFamily = util.getHeadOfFamily(sa);
		boolean changed = false;
		switch (FulfillmentType.getFulfillmentType(headOfFamily)) {
		case SumCalendar:
			changed = firstOrLast || fulfillmentCalendarUtil.fulfillmentChanged(prev, rv);
			break;
		case SumRota:
			changed = firstOrLast || fulfillmentRotaUtil.fulfillmentChanged(prev, rv);
			break;
		case Undefined:
			reportUndefined(headOfFamily, sa);
			break;
		default:
			break;
		}
		return changed;
	}

	public boolean fulfillmentTargetChanged(ServiceAgreement prev, ServiceAgreement current) {
		final ServiceAgreement headOfFamily = util.getHeadOfFamily(current);
		boolean changed = false;
		// Only the head of the current agreement decides the type; the head of the previous
		// version is not consulted.
		FulfillmentType type = FulfillmentType.getFulfillmentType(headOfFamily);
		if (type != FulfillmentType.SumCalendar && type != FulfillmentType.SumRota) {
			// Not fulfillment depends on service agreement time modifications
			changed = false;
		} else {
			// Compares the target maps built from both versions with equals. For example, a change
			// that alters any part-of-day target gives true.
			changed = !Objects.equals(FulfillmentTargetUtil.getFulfillmentTargets(prev, dayTimeIntervalUtil),
					FulfillmentTargetUtil.getFulfillmentTargets(current, dayTimeIntervalUtil));
		}
		return changed;
	}

}
