/*
 * Decides whether an employee can work on a date from the inherited active flag and its inactive
 * periods, and parses its work schedule lazily from the "workSchedule" JSON property. Suspension
 * is not modelled: isSuspendedOn returns false for every input.
 */
package dk.jalrolix.dispatch.employee.impl;

import dk.jalrolix.dispatch.admin.impl.AbstractPerson;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Default employee implementation with support for absence
 * through inactive periods.
 */
public class DefaultEmployee extends AbstractPerson implements Employee {
	
	/**
	 * Null until getWorkSchedule parses the property successfully; it stays null while the
	 * property is absent or cannot be parsed.
	 */
	private HoursSchedule workSchedule;

	public DefaultEmployee(String id, String fullName, List<GeoLocation> locations, Map<String, String> properties,
			Version version) {
		super(id, fullName, locations, properties, version);		
	}

	public DefaultEmployee(Employee e, Map<String, String> properties,
			Version version) {
		this(e.getId(), e.getFullName(), e.getGeoLocations(), properties, version);
	}

	@Override
	public boolean isActiveOn(LocalDate date) {
		// An inactive employee is never active on any date; otherwise any inactive period that
		// covers the date makes the result false.
		if (!isActive())
			return false;
		
		for (ActiveResourceInactivePeriod p : getInactivePeriods()) {
			if (p.includes(date, -1))
				return false;
		}
		return true;
	}

	@Override
	public boolean isSuspendedOn(LocalDate date, int timeOfDay) {
		return false;
	}

	@Override
	public HoursSchedule getWorkSchedule() {
		if (this.workSchedule==null) {
			String json = getProperty("workSchedule");
			if (json != null) {
				try {
					this.workSchedule = HoursJSONConverter.weekHoursFromJSONObject(json);
				} catch (Exception e) {
					// A failed parse leaves the field null, so the next call tries again and
					// returns null again if the JSON is still unreadable.
					e.printStackTrace();
				}
					
			}
		}
		return this.workSchedule;
	}

}
