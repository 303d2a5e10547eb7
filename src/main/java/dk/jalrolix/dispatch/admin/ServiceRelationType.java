package dk.jalrolix.dispatch.admin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum ServiceRelationType {
	Supporting, RequiresSupportFrom;


	/**
	 * Get a list of related Service Agreement IDs from a service agreement.
	 *
	 * @param sa         The service agreement to get from.
	 * @param typeFilter Only return IDs with this relation type
	 * @return The list of IDs.
	 */
	public static List<String> getRelations(ServiceAgreement sa, ServiceRelationType typeFilter) {
		List<String> serviceIds = new LinkedList<>();
		if (sa == null) {
			return serviceIds;
		}
		for (ServiceRelation r : sa.getRelations()) {
			String otherId = r.getProperty(typeFilter);
			if (otherId != null) {
				serviceIds.add(otherId);
			}
		}
		return serviceIds;
	}

	public static boolean isSupporting(ServiceAgreement sa) {
		return getRelations(sa, ServiceRelationType.Supporting).size() != 0;
	}

	public static boolean isRequiringSupport(ServiceAgreement sa) {
		return getRelations(sa, ServiceRelationType.RequiresSupportFrom).size() != 0;
	}

	/**
	 * Create a new list of ServiceRelations from a list of ServiceAgreement IDs
	 * with a specific relation type.
	 * 
	 * @param type Relation Type to use for all given IDs.
	 * @param ids  The IDs of related service agreements.
	 * @return A list of ServiceRelations.
	 */
	public static List<ServiceRelation> createRelations(ServiceRelationType type, String... ids) {
		return setRelations(new LinkedList<>(), type, ids);
	}

	/**
	 * Set or update a List of ServiceRelations.
	 * 
	 * @param current Current list of ServiceRelations.
	 * @param type    Relation Type to use for all given IDs.
	 * @param ids     The IDs of related service agreements.
	 * @return A new updated list of ServiceRelations.
	 */
	public static List<ServiceRelation> setRelations(List<ServiceRelation> current, ServiceRelationType type, String... ids) {
		// Returns a new list and leaves current untouched. Every relation carrying this type is
		// dropped, then one relation per id is appended. No ids removes the type entirely, and
		// duplicate ids give duplicate relations.
		List<ServiceRelation> updated = new LinkedList<>();
		for (ServiceRelation r : current) {
			if (r.getProperty(type) == null) {
				updated.add(r);
			}
		}
		for (String id : ids) {
			Map<ServiceRelationType, String> relation = new HashMap<>();
			relation.put(type, id);
			ServiceRelation parentRelation = new ServiceRelation(id, relation);
			updated.add(parentRelation);
		}
		return updated;
	}

}
