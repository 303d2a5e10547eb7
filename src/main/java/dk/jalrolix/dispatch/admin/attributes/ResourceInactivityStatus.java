/*
 * Turns a resource's sorted inactive periods into an InactivityStatus, which pairs a type with a
 * text, and colours the cell by that type. getAttribute measures, for each period, the days from
 * its start to today and from today to its end. A period is current when both counts are
 * non-negative, upcoming when it starts within INACTIVITY_DAYS_NOTICE days, and ignored otherwise.
 * getBackgroundColor recomputes the status on every call and looks the colour up in the map filled
 * by the constructor.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.resource.PropertyAttributeInterface;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.util.ThreadLocalSimpleDateFormat;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceInactivePeriod;

import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

/**
 * Display inactivity periods as a simple textual status
 *
 */
public abstract class ResourceInactivityStatus<R extends ActiveResource> extends AbstractResourceAttribute<R> implements PropertyAttributeInterface {
	
	/**
	 * Lead time in days. A period starting within this window is announced, and a current period
	 * ending within it gets a closing-date warning.
	 */
	private static final int INACTIVITY_DAYS_NOTICE = 2;
	
	/**
	 * Only PAUSED and SOON_PAUSED have entries. For ACTIVE, get returns null, just as when there
	 * is no status at all.
	 */
	private Map<InactivityStatus.Type, Color> colorMap = new HashMap<InactivityStatus.Type, Color>(3);
	
	public ResourceInactivityStatus(String id) {
		super(id);

		// TODO: Take from theme.css?
		colorMap.put(InactivityStatus.Type.PAUSED, new Color(244,247,112));
		colorMap.put(InactivityStatus.Type.SOON_PAUSED, new Color(255,232,222));
	}

	public final static String DATEFORMAT_DK = "dd/MM yyyy";
	private final static ThreadLocalSimpleDateFormat formatDateDK = new ThreadLocalSimpleDateFormat(DATEFORMAT_DK);
	
	@Override
	public Class<?> getAttributeClass() {
		return InactivityStatus.class;
	}

	@Override
	public Color getBackgroundColor(R r){
		InactivityStatus s = getAttribute(r); 
		if (s!=null){
			return colorMap.get(s.getType());
		}
		return null;
	}
	
	@Override
	public InactivityStatus getAttribute(ActiveResource r) {
		SortedSet<ActiveResourceInactivePeriod> list = r.getInactivePeriods();
				
		String statusToday = "";
		String comingStatus = "";
		InactivityStatus.Type statusType = InactivityStatus.Type.ACTIVE;
		
		for(ActiveResourceInactivePeriod p : list){
			// A missing start or end counts as 100 days, which is non-negative and beyond the
			// notice window, so an open side is treated as already started or not yet ended.
			long daysAfterStart = p.getFrom() == null ? 100 : 
				ChronoUnit.DAYS.between(p.getFrom(), LocalDate.now());
			long daysUntilEnd = p.getTo() == null ? 100 :
				ChronoUnit.DAYS.between(LocalDate.now(), p.getTo());
			
			// A value of -1 means no time of day; otherwise the hour is appended after a space.
			String fromTimeOfDay = (p.getFromTimeOfDay() != -1 ? (" " + When.toHourString(p.getFromTimeOfDay())) : "");
			String toTimeOfDay = (p.getToTimeOfDay() != -1 ? (" " + When.toHourString(p.getToTimeOfDay())) : "");
			String from = p.getFrom()!=null ? formatDateDK.format(p.getFrom()) + fromTimeOfDay : "";
			String to = p.getTo()!=null ? formatDateDK.format(p.getTo()) + toTimeOfDay : "";
			String reason = p.getReason();
			// Translation keys use underscores instead of spaces
			if (reason!=null && reason.startsWith("INACTIVE_"))
				reason = translate(reason.replace(" ", "_"));
			
			// Example: a period that started 3 days ago and ends in 2 days gives 3 and 2, so it is
			// PAUSED, with a TO_INCLUSIVE warning because 2 <= 2. Ending today (0) gives LAST_DAY
			// instead.
			if (daysAfterStart >= 0 && daysUntilEnd >= 0){
				statusType = InactivityStatus.Type.PAUSED;

				String warning = "";
				if (daysUntilEnd==0){
					warning = " (" +translate("LAST_DAY") + toTimeOfDay + ")";
				} else if (daysUntilEnd<=INACTIVITY_DAYS_NOTICE){
					warning = " (" + translate("TO_INCLUSIVE")+ " " + to + ")";
				}
				
				// Each further current period goes in front, joined by " & ", so the period that
				// comes later in the sorted set is listed first.
				statusToday = reason + warning + (statusToday.isEmpty() ? "" : (" & " + statusToday));
				
			} else if (daysAfterStart < 0 && daysAfterStart >= -INACTIVITY_DAYS_NOTICE){
				// PAUSED wins over an upcoming pause, whatever the order of the periods in the
				// set.
				if (statusType != InactivityStatus.Type.PAUSED)
					statusType = InactivityStatus.Type.SOON_PAUSED;

				comingStatus = translate("ABSENCE_FROM") + " " + from + ": " + reason;
			}
		}
		
		// The separator is added only when both parts have text.
		if (!statusToday.isEmpty() && !comingStatus.isEmpty())
			comingStatus = "; " + comingStatus;
		
		return new InactivityStatus(statusType, statusToday + comingStatus); 
	}

	@Override
	public Object getAttributeRaw(ActiveResource r) {
		// The raw value is the stored property, while getAttribute works from getInactivePeriods.
		return r.getProperty("inactivePeriods");
	}

	@Override
	public String getPropertyId() {
		return "inactivePeriods";
	}

	@Override
	public boolean isEditable() {
		return false;
	}

}
