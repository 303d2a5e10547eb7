/*
 * Builds ActivityLogImpl instances and decodes the route hours stored on a log.
 */
package dk.jalrolix.dispatch.activity;

import dk.jalrolix.dispatch.activity.impl.ActivityLogImpl;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ActivityLogFactory {
	/**
	 * Copies id, source id, date and source type from al but takes properties and version only
	 * from the arguments, so al's own properties are not carried over.
	 */
	public static ActivityLog createActivityLog(ActivityLog al, Map<String, String> properties, Version version) {
		return new ActivityLogImpl(al.getId(), al.getSourceId(), al.getDate(), al.getSourceType(), properties, version);
	}

	public static ActivityLog createActivityLog(String id, String sourceId, LocalDate date,
			Class<? extends AbstractResource> sourceType, Map<String, String> properties, Version version) {
		return new ActivityLogImpl(id, sourceId, date, sourceType, properties, version);
	}

	public static ActivityLog createActivityLog(String sourceId, LocalDate date,
			Class<? extends AbstractResource> sourceType, Map<String, String> properties) {
		// A fresh random UUID becomes the id and Version.getNullVersion() the version.
		return createActivityLog(UUID.randomUUID().toString(), sourceId, date, sourceType, properties,
				Version.getNullVersion());
	}

	public static List<When> getRouteHours(ActivityLog r) {
		var v = r.getProperty(ActivityLog.ROUTE_WORK_TIME);
		// Null when the routeWorktime property is absent, which callers must tell apart from an
		// empty list.
		return v != null ? HoursJSONConverter.timeDecoding(v) : null;
	}
}
