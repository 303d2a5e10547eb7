/*
 * Derives child service agreements from a parent and copies family properties between agreements,
 * on top of the family lookup inherited from ResourceFamilyUtil. Family members are found either
 * among resources of the same customer or in cached lists. createChild copies the caller's
 * properties and overlays parent values. It then adapts the parent's visit frequency using its
 * time slots, trims the hours to fit, and builds the agreement through ServiceAgreementFactory.
 * Extra property ids registered with addParentPropertyToCopy are held statically, so they apply in
 * every instance.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.fulfillment.FulfillmentType;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class ServiceAgreementFamilyUtil extends ResourceFamilyUtil<ServiceAgreement> {
	
	public static ServiceAgreementFamilyUtil byCached(Function<String,ServiceAgreement> getResource, Supplier<List<ServiceAgreement>> getResources) {
		// The cached variant ignores the branch filter and the agreement being searched for, and
		// returns the whole cached list as candidates.
		return new ServiceAgreementFamilyUtil((id,branch) -> getResource.apply(id),p -> getResources.get());
	}


	private ServiceAgreementFamilyUtil(BiFunction<String, ResourceBranchFilter, ServiceAgreement> getResource, Function<ServiceAgreement, Collection<ServiceAgreement>> searchCandidates) {
		super(getResource, searchCandidates);
	}

	public ServiceAgreementFamilyUtil(ResourceBySourceProvider<ServiceAgreement> serviceAgreementService) {
		this(serviceAgreementService::getResource,r -> serviceAgreementService.getResourcesBySource(Customer.class,r.getCustomerId()));
	}

	public boolean isSuspendedOn(ServiceAgreement sa, LocalDate onThisDate,int timeOfDay) {
		// If a child's parent cannot be found, the child counts as not suspended unless its own
		// state says so. For the parent, only suspension is checked, not whether it is active on
		// the date.
		boolean suspended = (sa.isSuspendedOn(onThisDate,timeOfDay) || !sa.isActiveOn(onThisDate));
		if (!suspended && isChild(sa)) {
			ServiceAgreement parent = getParent(sa);
			suspended = parent != null && parent.isSuspendedOn(onThisDate,timeOfDay);
		}
		return suspended;
	}
	
	public ServiceAgreement createChild(ServiceAgreement parent,Hours hours,Map<String, String> newProperties,DayTimeIntervalUtil dayTimeIntervalUtil) {
		String id = UUID.randomUUID().toString();
		// The copy into a TreeMap leaves the caller's map unmodified and lets parent values
		// overwrite any that the caller supplied.
		Map<String, String> properties = new TreeMap<>(newProperties);

		setChildPropertiesByParent(parent, properties);

		ServiceAgreement childSa = createChild(id,0,parent,hours,properties,dayTimeIntervalUtil);

		return childSa;
	}

	public static void addParentPropertyToCopy(String propertyId) {
		parentPropertiesToCopy.add(propertyId);
	}
	
	/**
	 * Extra property ids shared by all callers. Unlike the fixed keys, these are copied only when
	 * the source has a non-null value.
	 */
	private static Set<String> parentPropertiesToCopy = new HashSet<>();
	
	public static void setChildPropertiesByParent(ServiceAgreement parent, Map<String,String> properties) {
		setType(properties,ResourceFamilyMemberType.Child);
		properties.put("familyParent",parent.getId());
		// The fixed keys are put even when the parent's value is null.
		properties.put("qualifications", parent.getProperty("qualifications"));
		properties.put("deliveryDays", parent.getProperty("deliveryDays"));

		properties.put("rgroup",parent.getProperty("rgroup"));
		if (DelegationUtil.isDistributed(parent)) {
			properties.put("delegationType",parent.getProperty("delegationType"));
		}
		parentPropertiesToCopy.forEach(p -> {
			if (parent.getProperty(p) != null) {
				properties.put(p,parent.getProperty(p));				
			}
		});
	}
	
	public static void setOrphanPropertiesByOrphan(ServiceAgreement orphan, Map<String,String> properties, boolean replace) {
		setPropertiesByPattern(orphan, properties);
		setPropertiesByPredecessor(orphan, properties, replace);
	}

	public static void setChildPropertiesByChildAndParent(ServiceAgreement child, ServiceAgreement parent, Map<String,String> properties, boolean replace) {
		setChildPropertiesByParent(parent, properties);
		setPropertiesByPredecessor(child, properties, replace);
	}

	/**
	 * Most properties are inherited from the parent, but some come from the predecessor.
	 */
	private static void setPropertiesByPredecessor(ServiceAgreement child, Map<String,String> properties, boolean replace) {
		// This runs after the parent copy, so the predecessor's deliveryGroup overrides any copied
		// from the parent. The agreement restarts as ORDERED, and with replace the predecessor's
		// id is stored as the replacement reference.
		properties.put("deliveryGroup", child.getProperty("deliveryGroup"));
		properties.put("orderStatus", "ORDERED");
		if (replace) {
			properties.put(ServiceAgreementReplacementUtil.PROPERTY_REPLACEMENT_ID, child.getId());
		}
	}

	public static void setPropertiesByPattern(ServiceAgreement parent, Map<String,String> properties) {
		properties.put("qualifications", parent.getProperty("qualifications"));
		properties.put("deliveryDays", parent.getProperty("deliveryDays"));
		properties.put("rgroup",parent.getProperty("rgroup"));
		if (DelegationUtil.isDistributed(parent)) {
			properties.put("delegationType",parent.getProperty("delegationType"));
		}
		parentPropertiesToCopy.forEach(p -> {
			if (parent.getProperty(p) != null) {
				properties.put(p,parent.getProperty(p));
			}
		});
	}

	public static boolean createDaily(VisitFrequency freq, DayTimeInterval ts) {
		boolean timeBasedTimeSlot = ts!=null && ts.isDurationBased();

		// Example: every week with 3 visits gives true. Every week with 0 visits gives true only
		// with a duration-based time slot. Every 2 weeks gives false.
		return freq.getKind() == VisitFrequency.Kind.EveryNthWeek && freq.every() == 1 && (freq.count() > 0 || timeBasedTimeSlot);
	}
	
	public static boolean useTimeslotFrequency(DayTimeInterval ts) {
		
		return ts != null && ts.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined;
	}

	private static boolean useUndefined(VisitFrequency freq) {
		// createChild reaches this check only with a defined kind, so there it fires when count or
		// every is zero.
		return freq.getKind() == VisitFrequency.Kind.Undefined || freq.count() == 0 || freq.every() == 0; 
		
	}
	private int adjustCount(VisitFrequency f) {
		//Limit the count so the child frequency fits within a single week
		if (f.getKind() == VisitFrequency.Kind.EveryNthDay && f.count() > 1) {
			// Example: EveryNthDay with count 3 becomes 1, and every week with count 9 becomes 7.
			return 1;
		} else if (f.getKind() == VisitFrequency.Kind.EveryNthWeek && f.every() == 1 && f.count() > 7) {
			return 7;
		} else {
			return f.count();
		}
	}
	private ServiceAgreement createChild(String id, int duration, ServiceAgreement parent, Hours hours, Map<String, String> properties, DayTimeIntervalUtil dayTimeIntervalUtil) {

		VisitFrequency myFreq = parent.getVisitFrequency();

		
		// Only defined frequencies on SumRota agreements are adapted; every other case gets a
		// plain weekly frequency. The time slot is looked up at the midpoint of the default hours.
		if (myFreq.getKind() != VisitFrequency.Kind.Undefined && FulfillmentType.getFulfillmentType(parent) == FulfillmentType.SumRota) {
			DayTimeInterval ts = dayTimeIntervalUtil.getTimeSlots(parent,hours.getDefaultHours().getMidpoint());
			// A daily-style weekly parent becomes every week with count 7 and keeps the parent's
			// repeats.
			if (createDaily(myFreq,ts)) {
				//EveryNthDay not supported as child frequency
				myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1, 7, myFreq.repeats());
			} else if (useTimeslotFrequency(ts)) {
				VisitFrequency f = ts.getVisitFrequency();
				int count = adjustCount(f);
				myFreq = new VisitFrequencyImpl(f.getKind(),f.every(),count,f.repeats()); 	
				
			} else if (useUndefined(myFreq)) {
				myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1);
			}
		} else {
			//Create EveryNthWeek repeat any
			myFreq = new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 1);
		}

		// If no branch above matched, the parent's own frequency is kept. Hours are trimmed only
		// for weekly frequencies whose count is not 1.
		if (myFreq.getKind() == VisitFrequency.Kind.EveryNthWeek && myFreq.count() != 1) {
			hours = getChildHours(myFreq,hours);
		}
		// The child shares the parent's dates, customer, description, staffing, locations and
		// relations, and starts with the null version.
		ServiceAgreement childSa = ServiceAgreementFactory.createServiceAgreement(id, parent.getStartDate(), parent.getEndDate(), parent.getCustomer(), parent.getDescription(), myFreq, hours, duration, parent.getRequiredEmployees(), parent.getGeoLocations(), properties, parent.getRelations(),Version.getNullVersion());
		return childSa;
	}
	
	public Hours getChildHours(VisitFrequency f, Hours hours) {
		// Example: hours for five days with count 3 keep the first three entries of getDays().
		// With count 7, all five days are copied into a new Hours. Only an exact match returns the
		// original object.
		if (hours.getDays().size() != f.count()) {
			//There is a mismatch between hours and visit frequency

			Hours reduced = new Hours();
			List<DayOfWeek> fromParent = hours.getDays().subList(0, Math.min(hours.getDays().size(), f.count()));
			fromParent.forEach(day -> reduced.setHours(day, hours.getHours(day)));
			return reduced;
		}
		return hours;
	
	}
}
