/*
 * Holds an immutable calendar-based fulfillment snapshot: completed and planned counts summed as
 * the actual value, past and future targets summed as the target value, plus the date the figures
 * are valid until.
 */
package dk.jalrolix.dispatch.fulfillment;

import java.time.LocalDate;

public class FulfillmentCalendar implements Fulfillment {

	private final LocalDate validUntil;
	private final int completed;
	private final int planned;
	private final int pastTarget;
	private final int futureTarget;

	/**
	 * The counts cancel out in pairs, so getActual and getTarget both return 0.
	 */
	public static Fulfillment getErrorFulfillment(LocalDate validUntil) {
		return new FulfillmentCalendar(validUntil, 1, -1, 1, -1);
	}

	/**
	 * Copy constructor that subclasses use to wrap an existing instance and override its display.
	 */
	public FulfillmentCalendar(FulfillmentCalendar f) {
		this(f.validUntil, f.completed, f.planned, f.pastTarget, f.futureTarget);
	}

	public FulfillmentCalendar(LocalDate validUntil, int completed, int planned, int pastTarget, int futureTarget) {
		this.validUntil = validUntil;
		this.completed = completed;
		this.planned = planned;
		this.pastTarget = pastTarget;
		this.futureTarget = futureTarget;
	}

	public int getCompleted() {
		return completed;
	}

	public int getPlanned() {
		return planned;
	}

	public int getPastTarget() {
		return pastTarget;
	}

	public int getFutureTarget() {
		return futureTarget;
	}

	public LocalDate getValidUntil() {
		return validUntil;
	}
	
	/**
	 * For example, 3 completed plus 2 planned gives 5.
	 */
	public int getActual() {
		return completed+planned;
	}
	
	public int getTarget() {
		return pastTarget+futureTarget;
	}
	
	

}
