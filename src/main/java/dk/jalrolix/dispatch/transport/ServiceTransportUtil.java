/*
 * Creates a visit for the from agreement that takes part in the transport constraints of the to
 * agreement, and computes timing around the travel between them. The two public
 * addTransportRelation overloads wrap the start minute in a WhenDate and pass either the Rota or
 * the Calendar origin to the private overload. That overload writes fulfillment entries into two
 * property maps, adds the new visit to the caller's list, and returns the minute at which the next
 * step can start. getTransportWhen builds one interval that spans both services and the travel
 * between them.
 */
package dk.jalrolix.dispatch.transport;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationType;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ServiceTransportUtil {

	public static Integer addTransportRelation(ServiceAgreement from, ServiceAgreement to, String demander, Map<String, String> properties,
			List<ServiceVisit> visits, int time, TransportUtil transport,
			Function<ServiceAgreement, Integer> durationProvider) {
		// Only the start minute of this WhenDate is read later, so the null date is never used on
		// the Rota path.
		return addTransportRelation(from, to, demander, properties, visits, new WhenDate((LocalDate) null, time, 0), null, transport,
				durationProvider, ServiceVisit.Origin.Rota);
	}

	public static Integer addTransportRelation(ServiceAgreement from, ServiceAgreement to, String demander, Map<String, String> properties,
			List<ServiceVisit> visits, LocalDate date, int time, String routeId, TransportUtil transport,
			Function<ServiceAgreement, Integer> durationProvider) {
		return addTransportRelation(from, to, demander, properties, visits, new WhenDate(date, time, 0), routeId, transport,
				durationProvider, ServiceVisit.Origin.Calendar);
	}

	private static Integer addTransportRelation(ServiceAgreement from, ServiceAgreement to, String demander, Map<String, String> properties,
			List<ServiceVisit> visits, WhenDate time, String routeId, TransportUtil transport,
			Function<ServiceAgreement, Integer> durationProvider, ServiceVisit.Origin origin) {

		// The random id becomes the new visit's id and is also written into every demander entry,
		// which links those entries to the visit.
		String fulfillerId = UUID.randomUUID().toString();

		List<TimeRelationFulfillment> demanders = TransportRelationUtil.getTransportConstraints(to).stream()
				.map(tr -> new TimeRelationFulfillment(fulfillerId, tr.getId(), TimeRelationFulfillment.Part.Demander,
						TimeRelationType.Transport))
				.collect(Collectors.toList());
		List<TimeRelationFulfillment> fulfillers = TransportRelationUtil.getTransportConstraints(to).stream()
				.map(tr -> new TimeRelationFulfillment(demander, tr.getId(), TimeRelationFulfillment.Part.Fulfiller,
						TimeRelationType.Transport))
				.collect(Collectors.toList());

		// The copy is made before the caller's map is changed in place below, so the new visit
		// gets only the fulfiller entries.
		Map<String, String> fulfillerProp = new TreeMap<>(properties);
		fulfillerProp.put("timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(fulfillers));

		properties.put("timerelationfulfillment", TimeRelationUtil.encodeTimeRelationFulfillments(demanders));

		// The visit's length comes from durationProvider for the from agreement, not from the
		// WhenDate.
		When when = new When(time.getFrom(), durationProvider.apply(from));
		if (origin == ServiceVisit.Origin.Rota) {
			// Rota visits are anchored on today's date.
			RotaVisit fulfiller = RotaVisitFactory.createRotaVisit(fulfillerId, from.getCustomer(), from, LocalDate.now(), null, when,
					fulfillerProp, Version.getNullVersion());
			visits.add(RepeatedServiceVisit.createRepeatedVisit(fulfiller));
		} else {
			WhenDate whenDate = new WhenDate(time.getLocalDate(), when);
			ServiceVisit v = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, fulfillerId, from.getCustomer(), from, routeId,
					whenDate, fulfillerProp, Version.getNullVersion());
			visits.add(v);
		}

		// Each side uses the agreement when it has a geolocation, otherwise its customer.
		int transportTime = transport.getTransportTime(from.getGeoLocation() != null ? from : from.getCustomer(),
				to.getGeoLocation() != null ? to : to.getCustomer());
		// For example, start 480, service 30 and travel 15 give 525.
		return time.getFrom() + transportTime + when.getDuration();

	}

	public static When getTransportWhen(ServiceAgreement from, ServiceAgreement to, int start, TransportUtil transport,
			Function<ServiceAgreement, Integer> durationProvider) {

		int transportTime = transport.getTransportTime(from.getGeoLocation() != null ? from : from.getCustomer(),
				to.getGeoLocation() != null ? to : to.getCustomer());
		// The from agreement's own duration is used here, but the provider supplies the to
		// duration: 30 + 15 + 45 gives 90.
		int duration = from.getDuration() + transportTime + durationProvider.apply(to);

		return new When(start, duration);

	}

}
