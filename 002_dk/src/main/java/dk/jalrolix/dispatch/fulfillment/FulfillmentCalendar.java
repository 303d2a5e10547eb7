package dk.jalrolix.dispatch.fulfillment;

import java.time.LocalDate;

/**
 * Holds the fulfillment of a ServiceAgreement which is using a SumCalendar strategy
 * for calculating fulfillment: Should the number of visits to an adress be delivered
 * within a period. The number of visits delivered are compared to a target. The
 * period in which the actual number of visits are compared to the target are from
 * the start of the agreement until now and from now to the end of the agreement.
 * The completed visits until now counts and so do the planned and tentative
 * visits for the period from now to the end of the agreement.
 * 
 *
 */
public class FulfillmentCalendar implements Fulfillment {
	private final LocalDate validUntil;
	/**
	 * Completed and planned are minutes of visit duration, not visit counts.
	 */
	private final int completed; //fulfilled until now
	private final int planned; //planned future fulfillment within period
	private final int pastTarget;
	private final int futureTarget;

	/**
	 * Gives actual 1 + (-1) = 0 and target 1 + (-1) = 0, so getOverallState reports OK.
	 */
	static public Fulfillment getErrorFulfillment(LocalDate validUntil) {
		return new FulfillmentCalendar(validUntil, 1, -1, 1, -1);
	}
	
	public FulfillmentCalendar(FulfillmentCalendar f) {
		this(f.validUntil, f.completed, f.planned, f.pastTarget, f.futureTarget);
	}

	public FulfillmentCalendar(LocalDate validUntil, int completed, int planned, int pastTarget, int futureTarget) {
		super();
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
	
	public int getActual( ) {
		return completed + planned;
	}
	
	public int getTarget() {
		return this.pastTarget + this.futureTarget;
	}
	
	/**
	 * The tentative flag is ignored. For example, 120 completed plus 60 planned is 180, against a
	 * target of 200, which gives UNDER.
	 */
	@Override
	public Status getOverallState(boolean tentative) {
		if (getActual() == getTarget())
			return Status.OK;
		if (getActual() < getTarget())
			return Status.UNDER;
		return Status.OVER;
	}

}
