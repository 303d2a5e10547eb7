package dk.jalrolix.track.position.transformation.impl;

import dk.jalrolix.track.position.CRSConstants;
import dk.jalrolix.track.position.transformation.Transformation;
import dk.jalrolix.track.position.transformation.TransformationNotDefinedException;
import dk.jalrolix.track.position.transformation.TransformationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransformationServiceImpl implements TransformationService {

	/**
	 * Edge lookup as from -> to -> transformation. registerTransformation keeps it in step with
	 * registeredTransformations, which holds only the target descriptors used for path search.
	 */
	private Map<String, Map<String, Transformation>> transformations = new HashMap<>();

	private Map<String, Collection<String>> registeredTransformations = new HashMap<>();

	private DefaultTransformationFactory factory;

	public TransformationServiceImpl() {
		try {
			factory = new DefaultTransformationFactory();

			registerEPSGTransformation("crs://WGS-84",
					"crs://EPSG:32632");

			registerLinear2DTransformation("crs://scn-2008",
					"crs://EPSG:32632", CRSConstants.SCN2008ORIGIN,
					CRSConstants.SCN2008TRANSFORMATIONMATRIX);
			registerLinear2DTransformation("crs://scn-2009",
					"crs://EPSG:32632", CRSConstants.SCN2009ORIGIN,
					CRSConstants.SCN2009TRANSFORMATIONMATRIX);
		} catch (TransformationNotDefinedException e) {
			// Any failure while loading the predefined links aborts construction.
			throw new RuntimeException(
					"TransformationService could not load predefined transformation because: "
							+ e.getMessage());
		}

	}

	/**
	 * Depth-first search that returns the descriptors from current to destination, or null when
	 * none is reachable. A direct edge ends the search; otherwise each unvisited target is tried
	 * and the shortest candidate is kept. Example: scn-2008 to WGS-84 finds no direct edge,
	 * recurses into EPSG:32632, which has one, and returns [scn-2008, EPSG:32632, WGS-84].
	 */
	private List<String> getTransformationChain(String current,
			String destination, Set<String> visited) {

		Collection<String> targets = registeredTransformations.get(current);

		// Early stop
		if (targets == null) {
			return null;
		}

		// We are done
		if (targets.contains(destination)) {
			LinkedList<String> visiteds = new LinkedList<>();
			visiteds.add(current);
			visiteds.add(destination);
			return visiteds;
		}

		// Anything else than direct into dest
		visited.add(current);
		List<String> chain = null;
		for (String crs : targets) {
			// Do not go to the once transformed
			if (!visited.contains(crs)) {
				List<String> candidate = getTransformationChain(crs,
						destination, visited);
				if (chain == null) {
					chain = candidate;
				} else if (candidate != null
						&& chain.size() > candidate.size()) {
					// A shorter route has been found, use that
					chain = candidate;
				}
			}
		}

		// Have we found a list, then prepend this transformation
		if (chain != null) {
			// Prepending needs a mutable list, and every candidate starts as a LinkedList.
			chain.add(0, current);
		}

		return chain;
	}

	@Override
	public double[] transform(String from, String to, double[] coordinates) {
		// Early check if there is nothing to transform
		if (from.equals(to)) {
			// Equal descriptors return the same array instance, not a copy.
			return coordinates;
		}

		// Get chain of crs's
		List<String> chain = getTransformationChain(from, to, new HashSet<>());

		if (chain == null) {
			throw new TransformationNotDefinedException(
					"No transformation chain found between: " + from + " and: "
							+ to);
		}

		// Each step feeds its output to the next, so a chain of three descriptors applies two
		// translations.
		for (int i = 0; i < chain.size() - 1; i++) {
			coordinates = transformations.get(chain.get(i)).get(
					chain.get(i + 1)).translate(coordinates);
		}

		return coordinates;
	}

	@Override
	public Map<String, Collection<String>> getTransformations() {
		// Copies only the outer map, so the inner sets are shared with the service.
		return new HashMap<>(registeredTransformations);
	}

	@Override
	public boolean hasTransformation(String from, String to) {
		return getTransformationChain(from, to, new HashSet<>()) != null;
	}

	@Override
	public void registerTransformation(Transformation transformation) {
		String from = transformation.getFrom();
		String to = transformation.getTo();
		if (!transformations.containsKey(from)) {
			transformations.put(from, new HashMap<>());
		}
		// Registering the same from and to again replaces the earlier transformation.
		transformations.get(from).put(to, transformation);
		if (!registeredTransformations.containsKey(from)) {
			registeredTransformations.put(from, new HashSet<>());
		}
		registeredTransformations.get(from).add(to);
	}

	@Override
	public void registerEPSGTransformation(String fromEPSG, String toEPSG) {
		{
			Transformation t = factory
					.constructEPSGTransformation(fromEPSG, toEPSG);
			registerTransformation(t);
			registerTransformation(t.getInverseTransformation());
		}
	}

	@Override
	public void registerLinear2DTransformation(String from, String to,
			double[] originmatrix, double[][] transmatrix) {
		Transformation t = factory.constructLinear2DTransformation(from, to,
				originmatrix, transmatrix);
		registerTransformation(t);
		registerTransformation(t.getInverseTransformation());
	}

	@Override
	public void registerLinear3DTransformation(String from, String to,
			double[] originmatrix, double[][] transmatrix) {
		Transformation t = factory.constructLinear3DTransformation(from, to,
				originmatrix, transmatrix);
		registerTransformation(t);
		registerTransformation(t.getInverseTransformation());
	}
}
