package dk.jalrolix.dispatch.sympa.gui.workplan;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

/**
 * Controller that holds the date span for shared date components and notifies observers of changes to the date span.
 */
public class DateSpanController{

	/**
	 * Because this is a HashSet, adding the same listener twice registers it once, and the
	 * notification order is not defined.
	 */
	Set<DateSpanListener> listeners = new HashSet<>();


	/**
	 * Both ends start at today, so a first setDateSpan with today for both ends notifies no one.
	 */
	LocalDate from = LocalDate.now();
	LocalDate to = LocalDate.now();
	
	/**
	 * A listener interface to handle changes to a date span
	 */
	public interface DateSpanListener {
		/**
		 * Method to get an update when the date span changes
		 * @param from
		 * @param to
		 * @param source
		 */
		public void dateSpanChanged(LocalDate from, LocalDate to, Object source);
	}
	
	/**
	 * Method to register for updates from changes to the owned date span
	 * @param listener
	 */
	public void addDateSpanListener(DateSpanListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Method to remove the listener from the update process.
	 * @param listener
	 */
	public void removeDateSpanListener(DateSpanListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Change the data span, all listeners will be notified with the new span and the source object. 
	 * Only notifies listeners if from or to has changed
	 * @param from
	 * @param to
	 * @param source
	 */
	public void setDateSpan(LocalDate from, LocalDate to, Object source) {
		// An unchanged span returns here without notifying anyone.
		if (this.from.equals(from) && this.to.equals(to)) {
			return;
		}
		this.from = from;
		this.to = to;
		notifyDateSpanListeners(source);
	}
	
	/**
	 * Tell all listeners that the date span was changed
	 * @param source
	 */
	protected void notifyDateSpanListeners(Object source) {
		// Listeners are called synchronously on the caller's thread.
		for (DateSpanListener l:listeners){
			l.dateSpanChanged(from, to, source);
		}
	}
	
	/**
	 * Moves both ends of the date span by the given number of days.
	 * @param daysIncrement
	 */
	public void shiftDate(int daysIncrement){
		// This controller itself is passed as the source. Example: shiftDate(7) moves 1 to 7 March
		// to 8 to 14 March.
		setDateSpan(from.plusDays(daysIncrement),to.plusDays(daysIncrement),this);
	}

	public LocalDate getFrom() {
		return from;
	}

	public LocalDate getTo() {
		return to;
	}
}
