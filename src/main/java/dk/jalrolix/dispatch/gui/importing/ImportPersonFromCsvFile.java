/*
 * Handles one parsed row of a person import. It checks the row, finds a matching stored person
 * through the inherited lookup map, and then ignores, updates, creates or rejects. A location
 * comes from the row's coordinates when they are given, otherwise from the geo-location service,
 * and it is stored before use. Subclasses supply the update and create actions, and the inherited
 * counters record each outcome.
 */
package dk.jalrolix.dispatch.gui.importing;

import dk.jalrolix.dispatch.admin.Person;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.track.position.WGS84Position;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class ImportPersonFromCsvFile<R extends Person> extends ImportResourceFromCsvFile<R> {

	private GeoLocationService geoLocationService;

	public ImportPersonFromCsvFile(ResourceGroupService resourceGroupService, ResourceService<R> resourceService,
			GeoLocationService geoLocationService) {
		super(resourceGroupService, resourceService);
		this.geoLocationService = geoLocationService;
	}

	protected abstract boolean updateResourceAction(R resource, String name, GeoLocation geoLocation,
			Map<String, String> propertyUpdate);

	protected abstract boolean createResourceAction(String name, GeoLocation geoLocation,
			Map<String, String> propertyUpdate);

	@Override
	protected boolean accepts(Map<String, String> lineElements) {
		// A row passes only with non-empty id and name cells. The latlon cell may be absent or
		// empty; otherwise it must be two unsigned decimals such as 55.6,12.5, so 55,12 or
		// -3.2,1.0 fail.
		return matches(lineElements, "p@" + uniqueIdPropertyId, ".+") && matches(lineElements, "name", ".+")
				&& Optional.ofNullable(lineElements.get("latlon")).map(s -> s.matches("|(\\d+\\.\\d+\\s*,\\s*\\d+\\.\\d+)")).orElse(true);
	}

	private String joinedOrNull(String delimeter, String ... stream) {
		// Null and blank parts are dropped before joining, so zip 1234 and a blank city give 1234.
		// If nothing remains the result is null.
		String r = Stream.of(stream).filter(s -> s!=null&&!s.isBlank()).collect(Collectors.joining(delimeter));
		return r.isBlank()?null:r;
	}

	@Override
	protected String handleLine(Map<String, String> lineElements, Map<String, String> propertyUpdate) {
		String uniqueId = lineElements.get("p@" + uniqueIdPropertyId);
		String name = lineElements.get("name");
		String address1 = lineElements.get("address1");
		String address2 = lineElements.get("address2");
		String zipCity = joinedOrNull(" ", lineElements.get("zip"), lineElements.get("city"));
		String country = lineElements.get("country");
		String latlong = lineElements.get("latlong");

		//the address is only used when address1 is set
		String address = (address1!=null&&!address1.isBlank()) ? joinedOrNull(", ",address1, address2, zipCity, country) : null;

		// ID
		String cid = resourceOverlapMap.get("id:" + uniqueId);
		R resource = (cid != null)?getResource(cid):null;

		String message = uniqueId + ": ";

		if (resource != null) {
			boolean resourceNotChanged = true;

			// equals with a null address is false, so a row without address1 counts as changed.
			resourceNotChanged &= resource.getFullName().equals(name);
			resourceNotChanged &= resource.getAddress().equals(address);

			// check properties
			for (Map.Entry<String, String> e : propertyUpdate.entrySet()) {
				// Blank cells arrive here as null, and Objects.equals treats two nulls as equal.
				resourceNotChanged &= compateProperies(e.getValue(), resource.getProperty(e.getKey()));
			}

			if (resourceNotChanged) {
				message += "ignoreret - finde allerede, men ingen ændringer";
				ignored++;
			} else {
				GeoLocation geoLocation;
				// An unchanged address keeps the stored location and avoids a new lookup.
				if (resource.getAddress().equals(address)) {
						geoLocation = resource.getGeoLocation();
				} else {
					geoLocation = getGeoLocation(address, latlong);
				}
				updateResourceAction(resource, name, geoLocation,
						ResourceUtil.mergeProperties(resource.getProperties(), propertyUpdate));
				message += "opdateret - finde allerede, men forskel mellem PlanA og importfil";
				updated++;
			}
		} else {
			// NO ID, lookup name and address
			AbstractResource duplicateResource = Optional.ofNullable(resourceOverlapMap.get(name+"#"+address))
					.map(resourceService::getResource).orElse(null);
			// A row with an unknown id is still rejected when its name and address, keyed as
			// name#address, are already in the lookup map.
			if (duplicateResource==null) {
				GeoLocation geoLocation = getGeoLocation(address, latlong);
				message += "oprettet";
				createResourceAction(name, geoLocation, propertyUpdate);

				created++;
			} else {
				message += "afvist - samme navn og adresse som eksisterende kunde";
				rejected++;
			}
		}
		return message;
	}

	protected GeoLocation getGeoLocation(final String csvAddress, final String csvGeoLocation) {			
		// Get geolocation
		GeoLocation gl = null;
		// Coordinates take priority. The cell is split at the comma into latitude and longitude,
		// and the altitude is 0.
		if (csvGeoLocation != null && !csvGeoLocation.trim().isEmpty()) {
			Double lat = Double.parseDouble(csvGeoLocation.split(",")[0].trim());
			Double lng = Double.parseDouble(csvGeoLocation.split(",")[1].trim());

			gl = GeoLocationFactory.createGeoLocation(UUID.randomUUID().toString(), csvAddress, new WGS84Position(lat, lng, 0), new TreeMap<>(), Version.getNullVersion());
		} else {
			CompletableFuture<GeoLocation> future = geoLocationService.requestGeoEncoding(UUID.randomUUID().toString(), csvAddress);
			try {
				// Waits at most 10 seconds. A timeout, interruption or failed request is printed
				// and leaves gl null.
				gl = future.get(10, TimeUnit.SECONDS);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				e.printStackTrace();
			}
		}

		if(gl!=null) {
			geoLocationService.setResource(gl, geoLocationService.getVersionModifierFactory().getVersionModifier(gl,  Version.Users.migration));
			// The location is read back by id after storing, so the caller gets the stored
			// instance.
			gl = geoLocationService.getResource(gl.getId());
		}
		
		// Without any location, an UnknownGeoLocation holding the address is returned, so callers
		// never receive null.
		return gl != null ? gl : new UnknownGeoLocation(csvAddress);
	}
}
