/*
 * Activity-log record tying a property map to one source resource id and one date. The source type
 * is kept both as a field and as the encoded sourceType property, so an instance built without an
 * encodable type can recover the type from its properties.
 */
package dk.jalrolix.dispatch.activity.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;

public class ActivityLogImpl extends AbstractAbstractResource implements ActivityLog {
	private String sourceId;
	private LocalDate date;
	private Class<? extends AbstractResource> sourceType;

	public ActivityLogImpl(String id, String sourceId, LocalDate date, Class<? extends AbstractResource> sourceType,
			Map<String, String> properties, Version version) {

		super(id, properties, version);
		this.sourceId = sourceId;
		this.date = date;
		// When the given type encodes, it wins and overwrites any sourceType property; otherwise
		// the type is decoded from the incoming properties argument, not from this.properties.
		String sourceTypeId = ActivityLog.encodeSourceType(sourceType);
		if (sourceTypeId != null) {
			this.sourceType = sourceType;
			this.properties.put("sourceType", sourceTypeId);
		} else {
			this.sourceType = ActivityLog.decodeSourceType(properties.get("sourceType"));
		}
	}

	@Override
	public String getSourceId() {
		return sourceId;
	}

	@Override
	public Class<? extends AbstractResource> getSourceType() {
		return sourceType;
	}

	/**
	 * The requested type is ignored; the single stored source id is returned for any type.
	 */
	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		return sourceId;
	}

	@Override
	public LocalDate getDate() {
		return date;
	}

}
