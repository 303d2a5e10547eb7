/*
 * Builds a list of rota visits for dropped service agreements, placed back to back on today's date
 * starting at offset zero. getDragAndDropVisits chooses each visit's frequency and may insert a
 * transport visit through addTransportRelation. getDragAndDropDuration sizes each visit and is
 * also passed to the transport helper as its duration callback. A running start offset is threaded
 * through these calls, so each visit begins where the previous one, or its transport visit, ended.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.transport.ServiceTransportUtil;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class DragAndDropUtil {
	private final ServiceManager serviceManager;
	private final ServiceAgreementFamilyUtil familyUtil;
	private final DayTimeIntervalUtil dayTimeIntervalUtil;
	
	public DragAndDropUtil(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		familyUtil = new ServiceAgreementFamilyUtil((ResourceBySourceProvider<ServiceAgreement>) serviceManager.getServiceAgreementService());
		this.dayTimeIntervalUtil = serviceManager.getDayTimeIntervalUtil();
	}
	
	public List<ServiceVisit> getDragAndDropVisits(List<ServiceAgreement> sas) {
		// Running start offset shared by the whole loop; it grows by each visit's duration and by
		// whatever the transport helper returns.
		int from = 0;
		List<ServiceVisit> visits = new LinkedList<>();
		for (ServiceAgreement sa: sas) {
			Map<String, String> properties = new TreeMap<>();
			//Set the visit frequency for the new visit
			VisitFrequency freq = sa.getVisitFrequency();
			
			// Takes the first time slot whose frequency kind is defined; slots with an Undefined
			// kind are ignored.
			DayTimeInterval byFrequency = dayTimeIntervalUtil.getTimeSlots(sa, false).stream().filter(s -> s.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined).findFirst().orElse(null);
			// With no such slot, a daily-planned agreement becomes Daily every 1. Otherwise a
			// slot's frequency replaces the agreement's, keeping kind, every and repeats but
			// setting the third argument to 1.
			if (byFrequency == null && VisitFrequencyUtil.isPlannedDaily(freq)) {
				freq = new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1, 1, freq.repeats());
			} else {
				if (byFrequency != null)
					freq = byFrequency.getVisitFrequency();
				freq = new VisitFrequencyImpl(freq.getKind(), freq.every(), 1, freq.repeats());
			}
			
			RotaUtil.setFrequency(properties, freq);
			
			// The random demander id is shared by the visit and any transport visit created for
			// it.
			String demander = UUID.randomUUID().toString();
			//Add potential transport constraint relation
			if (TransportRelationUtil.hasTransportConstraints(sa))
				from = addTransportRelation(sa, demander, properties, visits, from);
			
			// Built after the transport step so the start uses the offset that step returned.
			WhenDate when = new WhenDate(LocalDate.now(), from, getDragAndDropDuration(sa));
			ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Rota, demander, sa.getCustomer(), sa, null, when, properties, Version.getNullVersion());
			visits.add(v);
			
			from += when.getDuration();
		}
		return visits;
	}
	
	/**
	 * Only the first transport constraint is used; with none, the given time is returned
	 * unchanged.
	 */
	private Integer addTransportRelation(ServiceAgreement to, String demander, Map<String, String> properties, List<ServiceVisit> visits, int time) {
		return TransportRelationUtil.getTransportConstraints(to).stream().findFirst().map(timerelation -> {
			ServiceAgreement from = serviceManager.getServiceAgreementService().getResource(timerelation.getReferenceId());
			return ServiceTransportUtil.addTransportRelation(from, to, demander, properties, visits, time, new TransportUtil(serviceManager.getGeoDistanceService(), serviceManager.getPropertyService()), this::getDragAndDropDuration);
		}).orElse(time);
	}
	
	/**
	 * Splits a parent grant over its children's weekly visits. For example, a 210 grant with two
	 * daily children at count 1 and standard period 1 gives 7 + 7 = 14 visits a week, so 210 / 14
	 * = 15.
	 */
	public int getDragAndDropDuration(ServiceAgreement sa) {
		double plannedVisitsPrWeek = 1;
		int duration;
		ServiceAgreement granted;
		// A child without its own duration takes its duration from the parent grant.
		if (ServiceAgreementFamilyUtil.isChild(sa) && !sa.isDurationDefined()) {
			granted = familyUtil.getParent(sa);
		} else {
			granted = sa;
		}
		duration = granted.getDuration();
		//For parent agreements, split the granted duration over the visits planned in a week
		if (ServiceAgreementFamilyUtil.isParent(granted)) {
			
			// The slot is looked up at the midpoint of the dropped agreement's default hours, not
			// the parent's.
			DayTimeInterval ts = dayTimeIntervalUtil.getTimeSlots(granted, sa.getVisitHours().getDefaultHours().getMidpoint());
			
			boolean isDaily =  VisitFrequencyUtil.isGrantDaily(granted.getVisitFrequency());
			PartOfDay part;
			if (ts!=null) {
				duration = ts.getDuration();
				part = ts.getPartOfDay();
				// A slot with its own frequency already gives a per-visit duration, so no weekly
				// split is done.
				if (ts.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined)
					isDaily=false;
			} else {
				part = dayTimeIntervalUtil.getAllDay();
			}
			//Count the amount of planned visits for the grant in a week
			if (isDaily) {
				List<ServiceAgreement> children = ResourceUtil.pruneDeleted(familyUtil.getChildren(granted));
				plannedVisitsPrWeek = children.stream()
						.filter(s -> s.isActive())
						.filter(s -> s.getEndDate() == null || s.getEndDate().isAfter(LocalDate.now()))
						.filter(s -> timeslotContainsServiceAgreementTime(part, s))
						.map(s -> {
							// Weekly visits for one child: 7 × count / standard period.
							double d = (7 * s.getVisitFrequency().count() / ((double) s.getVisitFrequency().getStandardPeriod()));
							return d;
						})
						.mapToDouble(Double::doubleValue).sum();
			}
		}
		
		// When no child matches, the sum is 0 and the full duration is used; the result is never
		// below 1.
		return Math.max(1, (plannedVisitsPrWeek > 0 ? (int) (duration / plannedVisitsPrWeek) : duration));
	}
	
	private boolean timeslotContainsServiceAgreementTime(PartOfDay ts, ServiceAgreement s) {
		int t = s.getVisitHours().getDefaultHours().getMidpoint();
		// Also tests the after-midnight form of the midpoint, so slots running past midnight can
		// match.
		return ts.getWhen().contains(t) || ts.getWhen().contains(When.afterMidnight(t));
	}
}
