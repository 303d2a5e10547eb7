package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

public class NewStateHandler {
	public static final String NEW_STATE_LIMMIT = "calendarservice.newstatelimit";
	private PropertySetValueMonitor<Integer> newStateLimitValueMonitor;
	
	public NewStateHandler(PropertyService propertyService){
		// Falls back to 60*24 = 1440 minutes, one day.
		this.newStateLimitValueMonitor = PropertySetValueMonitor.getIntegerValueMonitor(
				propertyService, "serverconfiguration", NEW_STATE_LIMMIT, 60*24);
	}
	
	/**
	 * Sets the state of the visit depending on the lidt time of the visit. 1st is visit made for later than 
	 * the limit it will be the status accepted else the visit will be new.
	 * 
	 * The limit is gotten by the key calendarservice.newstatelimit in the serverconfiguration metadata store.
	 * The value in it is in minuttes between now and the visit. The default value is 24 hours. 
	 * 
	 * 2nd if any state is allready in the properties it is not changed.
	 * 
	 * @param properties the properties to patch
	 * @param v the visit 
	 * @param newWhen the when to test for.
	 */
	private void setState(Map<String, String> properties, ServiceVisit v, WhenDate newWhen, boolean depricated) {
		// if a state is given then do not change it.
		if(properties.containsKey("state")){
			return;
		}
		//make the state.
		VisitLifeCycleState state = VisitLifeCycleState.getState(v);
		// Visits in any other state are left as they are and get no state property.
		if (state == VisitLifeCycleState.Accepted || state == VisitLifeCycleState.New) { // currently accepted or new.
			state = VisitLifeCycleState.Accepted;
			
			// check the new state's when
			if(!depricated) {		
				Date newTime = newWhen.getStartTime();
				Date now = new Date();
				// The default of 1440 minutes becomes 86,400,000 ms, so the limit is this time
				// tomorrow.
				Date limit = new Date(now.getTime() + newStateLimitValueMonitor.get()*60*1000L); // + configured limit in minutes
				Date tomorrowMorning = new WhenDate(LocalDate.now(), 1440 + 10*60, 0).getStartTime(); // tomorrow at 10:00
				// New needs a start strictly in the future and before both bounds. At 15:00 with
				// the default, a visit tomorrow at 11:00 is under the limit but stays Accepted.
				if (newTime.before(tomorrowMorning)  && newTime.before(limit) && newTime.after(now)) {
					state = VisitLifeCycleState.New;
				}
			}
			// if the state is new, set it.
			if(v == null || VisitLifeCycleState.getState(v) != state ) {
				properties.put("state", state.name());
			}
		}
	}
}
