/*
 * Selects the transport-typed time relations of agreements and visits, and derives role checks and
 * a grouping signature from them. Agreement constraints come through the shared
 * ServiceAgreementTimeRelationUtil instance, while visit fulfillments come from the static
 * TimeRelationUtil lookup.
 */
package dk.jalrolix.dispatch.transport;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.time.relation.TimeRelationFulfillment;
import dk.jalrolix.dispatch.time.relation.TimeRelationType;
import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TransportRelationUtil {

	private static final TimeRelationUtil<ServiceAgreement> serviceAgreementTimeRelation = new ServiceAgreementTimeRelationUtil();

	public static Set<TimeRelationConstraint> getTransportConstraints(ServiceAgreement r) {
		return serviceAgreementTimeRelation.getTimeRelationConstraints(r).stream()
				.filter(relation -> relation.getType() == TimeRelationType.Transport).collect(Collectors.toSet());
	}

	public static boolean hasTransportConstraints(ServiceAgreement r) {
		return !getTransportConstraints(r).isEmpty();
	}

	public static boolean hasTransportRelation(ServiceVisit r) {
		return !getTransportFulfillment(r).isEmpty();
	}

	/**
	 * A visit is a pickup if it fulfills any transport relation, while isDelivery checks the
	 * demander role, so one visit can satisfy both.
	 */
	public static boolean isPickup(ServiceVisit v) {
		return getTransportFulfillment(v).stream().anyMatch(TimeRelationFulfillment::isFulfiller);
	}

	public static boolean isDelivery(ServiceVisit v) {
		return getTransportFulfillment(v).stream().anyMatch(TimeRelationFulfillment::isDemander);
	}

	public static Set<TimeRelationFulfillment> getTransportFulfillment(AbstractResource r) {
		return TimeRelationUtil.getTimeRelationFulfillments(r).stream().filter(relation -> relation.getType() == TimeRelationType.Transport)
				.collect(Collectors.toSet());
	}

	/**
	 * The signature is the rota id, or the resource id when none is found, plus every transport
	 * reference id, sorted and comma-joined; e.g. rota R1 with references B and A gives A,B,R1.
	 */
	public static String getTransportSignature(AbstractResource r) {
		Set<TimeRelationFulfillment> relations = getTransportFulfillment(r);
		List<String> ids = new LinkedList<>();
		ids.add(Optional.ofNullable(ServiceVisit.getRotaId(r.getId())).orElse(r.getId()));
		if (!relations.isEmpty()) {
			ids.addAll(relations.stream().map(ResourceReference::getReferenceId).collect(Collectors.toList()));
		} else {
			// Without transport relations, fall back to the object's identity hash.
			ids.add(Integer.toString(System.identityHashCode(r)));
		}
		// Sorting makes the string independent of set iteration order, and the base id is sorted
		// in with the references rather than kept first.
		return ids.stream().sorted().collect(Collectors.joining(","));
	}

}
