/*
 * Scores how well one provider's qualification references meet a set of requirements, for each
 * type separately, and orders such results. Qualifications and requirements are indexed by id.
 * Only references whose qualification is present in that index count toward a type, because the
 * type is looked up there. The score for a type is fulfilled over required. compareTo ranks by
 * hard score, then soft score, then hard and soft requirement counts, and finally the reference
 * id.
 */
package dk.jalrolix.dispatch.qualifications;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class QualificationFulfillment implements Comparable<QualificationFulfillment> {

	private Map<String, Qualification> qualifications;

	private Map<String, QualificationReference> requirements;

	private Set<QualificationReference> fulfillments;

	private String referenceId;

	public QualificationFulfillment(String referenceId, Set<Qualification> qualifications,
			Set<QualificationReference> requirements, Set<QualificationReference> fulfillments) {
		this.referenceId = referenceId;
		// Collectors.toMap throws IllegalStateException if two qualifications or two requirements
		// share an id.
		this.qualifications = qualifications.stream()
				.collect(Collectors.toMap(AbstractResource::getId, Function.identity()));
		this.requirements = requirements.stream()
				.collect(Collectors.toMap(ResourceReference::getReferenceId, Function.identity()));
		this.fulfillments = fulfillments;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public int getRequirementsCount(QualificationType type) {
		return (int) requirements.values().stream().filter(qr -> isQualificationType(qr, type)).count();
	}

	public int getFulfilledCount(QualificationType type) {
		// The type filter runs first and rejects references with an unknown qualification, so
		// isFulfilled never sees a null qualification.
		return (int) fulfillments.stream().filter(qr -> isQualificationType(qr, type)).filter(this::isFulfilled).count();
	}

	private boolean isQualificationType(QualificationReference qr, QualificationType type) {
		Qualification q = qualifications.get(qr.getReferenceId());
		return q != null && q.getType() == type;
	}

	private boolean isFulfilled(QualificationReference qr) {
		Qualification q = qualifications.get(qr.getReferenceId());
		return q.fulfills(qr, requirements.get(qr.getReferenceId()));
	}

	public double getFulfillmentScore(QualificationType type) {
		int c = getRequirementsCount(type);
		// With 4 hard requirements and 3 fulfilled, the score is 3/4 = 0.75, computed in float.
		// With no requirements of the type it returns 0.99, which ranks below a complete 1.0 match
		// but above every partial one.
		return c == 0 ? 0.99 : ((float) getFulfilledCount(type)) / getRequirementsCount(type);
	}

	@Override
	public int compareTo(QualificationFulfillment o) {
		// The order is ascending, so better-qualified candidates sort last. The hard score
		// dominates, and the soft score only breaks ties.
		int cmp = Double.compare(getFulfillmentScore(QualificationType.Hard), o.getFulfillmentScore(QualificationType.Hard));
		if (cmp != 0) {
			return cmp;
		}
		cmp = Double.compare(getFulfillmentScore(QualificationType.Soft), o.getFulfillmentScore(QualificationType.Soft));
		if (cmp != 0) {
			return cmp;
		}

		cmp = Integer.compare(getRequirementsCount(QualificationType.Hard), o.getRequirementsCount(QualificationType.Hard));
		if (cmp != 0) {
			return cmp;
		}

		cmp = Integer.compare(getRequirementsCount(QualificationType.Soft), o.getRequirementsCount(QualificationType.Soft));
		if (cmp != 0) {
			return cmp;
		}

		return referenceId.compareTo(o.getReferenceId());

	}

}
