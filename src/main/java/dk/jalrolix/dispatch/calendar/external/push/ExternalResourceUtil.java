/*
 * Reads date-specific properties of rota visits and resources, each stored as one encoded string
 * per date. These are decoded to find an external reference under curaId or an error message.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.time.LocalDate;

public class ExternalResourceUtil {
	
	public static boolean hasExternalReferences(RotaVisit r) {
		return RepeatedServiceVisit.getDateSpecificPropertyDates(r).stream().anyMatch(d -> hasExternalReference(d,r));
	}
	
	public static boolean hasExternalReference(LocalDate d,RotaVisit r) {
		String externalId = getExternalReference(d, r);
		// A curaId of inCalendar does not count as a reference, so only other ids make this true.
		return externalId != null && !"inCalendar".equals(externalId);
	}
	
	public static boolean hasExternalReferenceError(LocalDate d, AbstractResource r) {
		String encoding = r.getProperty(RepeatedServiceVisit.getDateSpecificPropertiesId(d));
		if(encoding != null) {
			return ExternalResource.hasErrorMessage(ResourceUtil.decodeProperties(encoding));
		}
		return false;
	}
	
	/**
	 * Look at all date specific properties from today on to see if any error occurs.
	 * @return true if a date specific error exists from today on
	 */
	public static boolean hasDateSpecificErrorMessage(AbstractResource r) {
		// Filtering on dates after yesterday keeps today and every later date: a date equal to
		// today passes, while yesterday's does not.
		LocalDate yesterday = LocalDate.now().minusDays(1);
		return RepeatedServiceVisit.getDateSpecificPropertyDates(r)
				.stream()
				.filter(d -> d.isAfter(yesterday))
				.anyMatch(d -> hasExternalReferenceError(d,r));
	}

	public static String getExternalReference(LocalDate d,RotaVisit r) {
		String encoding = r.getProperty(RepeatedServiceVisit.getDateSpecificPropertiesId(d));
		// A date with no encoded properties yields null; otherwise the result is the curaId entry
		// of the decoded map, which may itself be null.
		if(encoding != null) {
			return ResourceUtil.decodeProperties(encoding).get("curaId");
		}
		return null;
	}

}
