package dk.jalrolix.dispatch.dayroute;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class to encode and decode DayRouteHeaderIds including old format.
 */
public class DayRouteHeaderIdUtil
{
	/**
	 * Separator used.
	 */
	public static final String SEPARATOR = ",";
	
	/**
	 * Comparator giving sort order for serialization.
	 */
	private static final Comparator<DayRouteHeaderId> ORDER = Comparator
		.comparing(DayRouteHeaderId::routeId, Comparator.nullsLast(Comparator.naturalOrder()))
		.thenComparing(DayRouteHeaderId::date, Comparator.nullsLast(Comparator.naturalOrder()));
	
	
	/**
	 * Hide constructor in utility class
	 */
	private DayRouteHeaderIdUtil()
	{
	}

	
	/**
	 * Encode collection of DayRouteHeaderIds into new format.
	 * @param ids ids to encode
	 * @return encoded value, or null if nothing to encode
	 */
	public static String encode(Collection<DayRouteHeaderId> ids)
	{
		// Null entries are dropped, then ids are sorted by route id and then date, with nulls
		// last, so the same set always encodes to the same string whatever the input order.
		// Duplicate ids are dropped after sorting.
		String encoded = 
			ids.stream()
				.filter(Objects::nonNull)
				.sorted(ORDER)
				.map(DayRouteHeaderId::getId)
				.distinct()
				.collect(Collectors.joining(SEPARATOR));

	    // An empty collection, or one holding only nulls, joins to an empty string, which is
	    // returned as null.
	    return encoded.isEmpty() ? null : encoded;
	}
	

	/**
	 * Get DayRouteHeaderIds from resource.
	 * <p>
	 * Support legacy values.
	 * @param r resource to get id's from
	 * @param propertyId property id to get
	 * @return DayRouteHeaderIds of property
	 */
	public static Set<DayRouteHeaderId> decode(AbstractResource r, String propertyId)
	{
		return decode(r.getProperty(propertyId));
	}

	
	/**
	 * Get DayRouteHeaderIds from encoded string.
	 * <p>
	 * Support legacy values.
	 * @param encoded encoded value
	 * @return DayRouteHeaderIds of property
	 */
	public static Set<DayRouteHeaderId> decode(String encoded)
	{
	    // Blank reference ids are skipped. The LinkedHashSet keeps the ORDER sort, so iteration
	    // follows the same order encode writes. Entries equal to an earlier one are not added
	    // again.
	    Set<DayRouteHeaderId> result =
	    	ResourceReferenceUtil.getResourceReferences(encoded).stream()
	            .map(ResourceReference::getReferenceId)
	            .filter(id -> ! id.isBlank())
	            .map(DayRouteHeaderIdUtil::decodeId)
	            .sorted(ORDER)
	            .collect(Collectors.toCollection(LinkedHashSet::new));
	    return result;
	}
	
	
	/**
	 * Decode composedId with support for legacy values.
	 * Legacy values will have no encoded date set.
	 * @param composedId id to decode
	 * @return DayRouteHeaderId
	 */
	public static DayRouteHeaderId decodeId(String composedId)
	{
		// A null route id marks the legacy format: the whole string becomes the id, with no date.
		String routeId = DayRouteHeader.getComposedIdRouteId(composedId);
		return routeId == null ? 
				new DayRouteHeaderId(composedId)			// LegacyId
				: new DayRouteHeaderId(routeId, DayRouteHeader.getComposedIdDate(composedId));
	}
}
