package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ServiceAgreementReplacementUtil {

	public static String PROPERTY_REPLACEMENT_ID = "replaces";

	public final static String PROPERTYSET_ID_FUNCTION_ENABLED = "serviceAgreementReplacement";
	public final static String PROPERTYSET_ID_IDENTICAL_DESCRIPTIONS_ONLY = "identicalDescriptionsOnly";

	public static FeatureConfigurationMonitor getFeatureConfigurationMonitor(PropertyService propertyService) {
		return propertyService.getFeatureMonitor(PROPERTYSET_ID_FUNCTION_ENABLED);
	}

	/**
	 * A replacement is any agreement with the replaces property set.
	 */
	public static boolean isReplacement(ServiceAgreement sa) {
		return sa.getProperty(PROPERTY_REPLACEMENT_ID) != null;
	}

	/**
	 * Creates a mapping between replaced resource ids and replacement resources
	 * by their source's ID.
	 * 
	 * @param referenceUtil Used to look up the references of each replacement.
	 * @param existingReplacements All (new) replacement resources.
	 * @return The map.
	 */
	public static <R extends AbstractResource> Map<String, R> getReplacementMap(ResourceReferenceUtil referenceUtil, List<R> existingReplacements) {
		// Each reference id of a replacement becomes a key pointing to that replacement. When
		// several replacements reference the same id, the first in list order wins.
		return existingReplacements.stream()
			/* Create a map with replaces-id as key */
			.map(rv -> referenceUtil.getResourceReferences(rv).stream()
				.collect(Collectors.toMap(ResourceReference::getReferenceId, a->rv, (a,b)->a)))
			.flatMap(m->m.entrySet().stream())
			/* Flatten all maps into one for the needed replacements */
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a,b)->a));
	}

	/**
	 * Get a replacement mapping (from ID to ID) to assign one or more replaced
	 * resources to a replacement.
	 * 
	 * @param couldReplace Resources that could be replaced by one of the needsReplacement
	 * 	(ideally a resource should not appear more than once)
	 * @param needsReplacement Resources that needs a replacement.
	 * @param propertyService Property service needed for checking time of day
	 * @return A map of (id,replaced-id) pairs.
	 */
	public static Map<String,String> getReplacementMatches(List<ServiceAgreement> couldReplace, List<ServiceAgreement> needsReplacement, PropertyService propertyService) {
		DayTimeIntervalUtil dayTimeIntervalUtil = new DayTimeIntervalUtil(propertyService);
		// Collects every pair with a positive score, highest first. The sort is stable, so ties
		// keep couldReplace order, then needsReplacement order. toList() is unmodifiable, so it is
		// copied into a LinkedList for the removals below.
		List<ReplacementMatch> sortedMatches = new LinkedList<>(couldReplace.stream()
			.map(c -> needsReplacement.stream()
				.map(n -> new ReplacementMatch(c.getId(), n.getId(), replacementMatchScore(c, n, dayTimeIntervalUtil)))
				.filter(match->match.score > 0))
			.flatMap(Function.identity())
			.sorted((a, b) -> -Integer.compare(a.score, b.score))
			.toList());

		Map<String, String> replacementMap = new HashMap<>();
		// Greedy assignment: take the best remaining pair, then drop every pair that reuses either
		// id. Each id is used at most once. Keys are couldReplace ids and values are
		// needsReplacement ids.
		while (!sortedMatches.isEmpty()) {
			ReplacementMatch best = sortedMatches.remove(0);
			replacementMap.put(best.couldReplace, best.needsReplacement);
			sortedMatches.removeIf(m -> m.couldReplace.equals(best.couldReplace) || m.needsReplacement.equals(best.needsReplacement));
		}
		return replacementMap;
	}

	record ReplacementMatch(String couldReplace, String needsReplacement, int score) {
	}

	/**
	 * Score is 0 unless descriptions are equal (both null counts as equal). Otherwise the criteria
	 * are packed by weight: group, then shared parts of day, then delegation, then frequency. Any
	 * description match scores at least 32. All matching with 2 shared parts gives
	 * ((3*4+2)*2+1)*2+1 = 59. The parts-of-day slot holds 0–3, so a larger count would outweigh
	 * the group bit.
	 */
	private static int replacementMatchScore(ServiceAgreement couldReplace, ServiceAgreement needsReplacement, DayTimeIntervalUtil dayTimeIntervalUtil) {
		int score = 0;
		if (Objects.equals(couldReplace.getDescription(), needsReplacement.getDescription())) {
			score = 1;
			/* 1 point for similarity of resource group */
			score *= 2;
			if (Objects.equals(ResourceGroupUtil.getGroupIds(couldReplace), ResourceGroupUtil.getGroupIds(needsReplacement))) {
				score++;
			}
			/* 2 points for similarity of part of day */
			score *= 4;
			HashSet<PartOfDay> sharedPartsOfDay = new HashSet<>(dayTimeIntervalUtil.getPartsOfDay(couldReplace));
			sharedPartsOfDay.retainAll(dayTimeIntervalUtil.getPartsOfDay(needsReplacement));
			score += sharedPartsOfDay.size();
			/* 1 point for similarity of delegation */
			score *= 2;
			if (Objects.equals(DelegationUtil.getDelegationType(couldReplace), DelegationUtil.getDelegationType(needsReplacement))) {
				score++;
			}
			/* 1 point for similarity of frequency */
			score *= 2;
			if (Objects.equals(couldReplace.getVisitFrequency(), needsReplacement.getVisitFrequency())) {
				score++;
			}
		}
		return score;
	}
}
