package dk.jalrolix.dispatch.customer;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.Map;
import java.util.Optional;

public class TriagePlan extends AbstractAbstractResource {
	public static final String PROPERTY_ID = "triagePlan";
	public static final String PROPERTY_LEVEL_ID = "level";
	public static final String PROPERTY_CRITERIAS_ID = "criterias";
	/**
	 * Declaration order is severity order, because TriagePlanUtil takes the max by enum order.
	 */
	public static enum Level {GREEN, YELLOW, RED};
	
	public TriagePlan(String id, Map<String, String> properties, Version version) {
		super(id, properties, version);
	}

	/**
	 * A missing level, or one not matching a constant name exactly (e.g. "green"), yields GREEN.
	 */
	public Level getLevel() {
		
		return Optional.ofNullable(getProperty(PROPERTY_LEVEL_ID)).
				map(l -> Enums.getIfPresent(Level.class, l).or(Level.GREEN))
				.orElse(Level.GREEN);
	}
	
}
