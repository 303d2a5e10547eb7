/*
 * Reacts to every service agreement update as a side-effect handler. When the updated agreement
 * belongs to a trip, it first pushes the agreement's day count onto its rota visits. It then
 * copies the agreement's color, activitytype and visit frequency to the other active agreements of
 * the same trip and customer. Those copies are written back through the same service, which fires
 * this handler again. ignoreList records the version being rewritten so that echo event is
 * dropped.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementDays;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceAgreementHandler implements ResourceEventHandler<ServiceAgreement> {

	private final Logger log = Logger.getLogger(getClass().getName());

	private ServiceAgreementService serviceAgreementService;
	private Rota rota;

	/**
	 * Maps agreement id to the version it had just before this handler rewrote it. An entry exists
	 * only while that setResource call runs.
	 */
	private Map<String, Version> ignoreList = new HashMap<>();
	private TripUtil util;

	public ServiceAgreementHandler(ServiceAgreementService serviceAgreementService, Rota rota) {
		this.serviceAgreementService = serviceAgreementService;
		this.rota = rota;
		util = new TripUtil(serviceAgreementService);
		serviceAgreementService.resourceUpdated().addSideEffectHandler(this);
	}

	/**
	 * True when the event's previous version is exactly the recorded one, i.e. the event comes
	 * from this handler's own write. E.g. agreement "x" is stored at version v3, and the resulting
	 * event with previous v3 is skipped.
	 */
	private boolean ignore(VersionUpdateEvent<ServiceAgreement> e) {
		ServiceAgreement prev = e.getPreviousVersion();
		if (prev != null) {
			Version prevVersion = ignoreList.get(prev.getId());
			if (prevVersion != null) {
				if (prev.getVersion().equals(prevVersion)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void handle(Object source, VersionUpdateEvent<ServiceAgreement> e) {
		if (ignore(e)) {
			return;
		}

		// Agreements without a trip are left alone entirely, including their rota visits.
		ServiceAgreement me = e.getValue().getResource();
		String trip = TripUtil.getTrip(me);
		if (trip != null) {
			propagateDays(me);


			propagateTripDetails(trip, me);
		}
	}


	private void propagateDays(ServiceAgreement me) {
		/* When changing ServiceAgreeement visit frequency.
		 * Updates the ROTA with the same value. */
		int days = ServiceAgreementDays.getDays(me);
		// A day count of zero or less means nothing is propagated.
		if (days > 0) {
			rota.getResourcesBySource(ServiceAgreement.class, me.getId(), TentativeFilter.include).stream()
				.filter(rv -> { return !rv.isDeleted(); })
				.filter(rv -> { return rv.getFrequency().repeats() != days; })
				.forEach(rv -> {
					VisitFrequency freq = rv.getFrequency();
					Map<String, String > propertyUpdate = new TreeMap<>();
					// Keeps kind, every and count, and replaces only the last value with days.
					// E.g. a visit repeating 5 with days 3 gets a frequency repeating 3; visits
					// already at 3 were filtered out above.
					RotaUtil.setFrequency(propertyUpdate, new VisitFrequencyImpl(freq.getKind(), freq.every(), freq.count(), days));
					try {
						// Each visit is updated on its own, so one failure is logged and the
						// remaining visits are still processed.
						rota.addResourceProperties(rv.getId(), propertyUpdate, rota.getVersionModifierFactory().getVersionModifier(rv, me.getVersion()));
					} catch (Exception e) {
						log.log(Level.WARNING, "Could not propagate service agreement days to rota visit", e);
					}
				});
		}
	}


	private void propagateTripDetails(String trip, ServiceAgreement me) {
		// Siblings are matched by trip and by the customer of the source agreement. If the source
		// itself is listed, updateNeeded finds nothing different and it is not rewritten.
		List<ServiceAgreement> list = util.getServiceAgreementByTrip(trip, me.getCustomer().getId());
		for (ServiceAgreement sa: list) {

			if (!sa.isActive() || sa.getVersion().isDeleted()) {
				continue;
			}

			boolean needUpdate = updateNeeded(me, sa);

			if (needUpdate) {
				VersionModifier modifier = serviceAgreementService.getVersionModifierFactory().getVersionModifier(sa, me.getVersion());
				Map<String, String> updateMap = new TreeMap<>();

				updateMap.put("color", me.getProperty("color"));
				updateMap.put("activitytype", me.getProperty("activitytype"));


				try {

					// Recorded before the write so the echo event is recognised. The finally block
					// removes it even on failure, so a stale entry cannot suppress a later real
					// change.
					ignoreList.put(sa.getId(), sa.getVersion());


					// Rebuilds the sibling from its own fields, taking only the visit frequency
					// from the source and the two copied properties as its property map.
					ServiceAgreement updated = ServiceAgreementFactory.createServiceAgreement(sa.getId(),
							sa.getStartDate(), sa.getEndDate(), sa.getCustomer(), sa.getDescription(),
							me.getVisitFrequency(),
							sa.getVisitHours(), sa.getDuration(), sa.getRequiredEmployees(), sa.getGeoLocations(),
							updateMap,
							sa.getRelations(), sa.getVersion());

					serviceAgreementService.setResource(updated, modifier);
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not propagate service agreement properties", e);
				} finally {
					ignoreList.remove(sa.getId());
				}
			}
		}
	}

	/**
	 * True when color or activitytype differ, or when the visit frequencies are not equal.
	 */
	private boolean updateNeeded(ServiceAgreement me, ServiceAgreement him) {
		return updateNeeded(me, him, "color") || updateNeeded(me, him, "activitytype") ||
				(!me.getVisitFrequency().equals(him.getVisitFrequency()));
	}

	/**
	 * One-sided: a null or empty source value never forces an update. E.g. mine "red" and his null
	 * gives true; mine "" and his "blue" gives false.
	 */
	private boolean updateNeeded(ServiceAgreement me, ServiceAgreement him, String propertyId) {
		String his = him.getProperty(propertyId);
		String my = me.getProperty(propertyId);

		if (my != null && !my.isEmpty()) {
			if (his == null || !my.equals(his)) {
				return true;
			}
		}
		return false;
	}
}
