package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RotaInformSyncDateMonitor {
	
	private PropertySetValue<Integer> rotaSyncDays;
	private PropertySetValue<Integer> rotaInformDays;
	
	public static Set<LocalDate> getExternalSynsDates(PropertyService propertyService){
		// One-off read: values are fetched once and do not follow later configuration changes.
		return new RotaInformSyncDateMonitor(propertyService,false).getRotaSynsDates();
	}
	
	public RotaInformSyncDateMonitor(PropertyService propertyService, boolean autoUpdate) {
		// With autoUpdate the values follow configuration changes. Defaults are 7 sync days and
		// 180 inform days.
		if(autoUpdate) {
			this.rotaSyncDays = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "serverconfiguration","externalCalenderRotaSyncDays", 7);
			this.rotaInformDays = PropertySetValueMonitor.getIntegerValueMonitor(propertyService, "serverconfiguration","externalCalenderRotaInformDays", 180);
		} else {
			this.rotaSyncDays = PropertySetValue.getIntegerValue(propertyService, "serverconfiguration","externalCalenderRotaSyncDays", 7);
			this.rotaInformDays = PropertySetValue.getIntegerValue(propertyService, "serverconfiguration","externalCalenderRotaInformDays", 180);
		}
	}

	/**
	 * Get the dates that will be fully synced with external calendar
	 */
	public Set<LocalDate> getRotaSynsDates(){
		// Starts today inclusive: 7 gives today through today+6. Zero or a negative value gives an
		// empty set.
		List<LocalDate> l = new LinkedList<>();
		for(int i=0;i<rotaSyncDays.getValue();i++) {
			l.add(LocalDate.now().plusDays(i));
		}
		return new TreeSet<>(l);
	}

	/**
	 * Get the date of first visits that will be informed about external calendar
	 */
	public LocalDate getFirstInformDate(){
		// The day after the last sync date, so sync and inform windows touch without overlapping.
		return LocalDate.now().plusDays(rotaSyncDays.getValue());
	}
	/**
	 * Get the date of last visits that will be informed about external calendar
	 */
	public LocalDate getLastInformDate(){
		// With 7 and 180 this is today+186, the last date returned by getRotaInformDates.
		return LocalDate.now().plusDays(rotaSyncDays.getValue() + rotaInformDays.getValue() -1 );
	}
	
	/**
	 * Get the dates that will be informed about external calendar
	 */
	public Set<LocalDate> getRotaInformDates(){
		List<LocalDate> l = new LinkedList<>();
		// Inform dates start right after the sync dates: with 7 and 180, today+7 through
		// today+186.
		int offset = rotaSyncDays.getValue();
		for(int i=0;i<rotaInformDays.getValue();i++) {
			l.add(LocalDate.now().plusDays(offset + i));
		}
		return new TreeSet<>(l);
	}
}
