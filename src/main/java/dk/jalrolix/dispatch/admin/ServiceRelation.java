/*
 * Links one service agreement to another by id, with a map from relation type to a string value;
 * getProperties returns a fresh list of the map's keys, so editing that list leaves the relation
 * unchanged.
 */
package dk.jalrolix.dispatch.admin;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceRelation {
	private String otherId;
	private Map<ServiceRelationType, String> properties;

	public ServiceRelation(String otherServiceAgreementId) {
		this(otherServiceAgreementId, new HashMap<>());
	}

	public ServiceRelation(String otherServiceAgreementId, Map<ServiceRelationType, String> properties) {
		this.otherId = otherServiceAgreementId;
		// The map is stored as passed, not copied, so later changes by the caller show through
		// getProperty.
		this.properties = properties;
	}

	public String getOtherServiceAgreementId() {
		return this.otherId;
	}

	public List<ServiceRelationType> getProperties() {
		return new LinkedList<>(this.properties.keySet());
	}

	public String getProperty(ServiceRelationType key) {
		return this.properties.get(key);
	}

}
