/*
 * Compares the minutes worked in one part of the day with a fulfillment target. The actual minutes
 * are a daily rate scaled to the target's period length, or to seven days when there is no target,
 * in which case the target is 0.
 */
package dk.jalrolix.dispatch.fulfillment;

import dk.jalrolix.dispatch.fulfillment.Fulfillment.Status;
import dk.jalrolix.dispatch.time.FulfillmentTarget;
import dk.jalrolix.dispatch.time.PartOfDay;

public class FulfillmentDuration {
	private final double actualPrDay;
	private final int targetMinutes;
	private final int actualMinutes;
	private final FulfillmentTarget target;
	private final PartOfDay dayTimeInterval;

	/**
	 * A zero target counts any positive actual as UNDER, not OVER.
	 */
	private static Status getDurationState(int planned, int allotted) {
		if (planned==allotted)
			return Status.OK;
		if (allotted==0)
			return Status.UNDER;
		if (planned>allotted) {
			return Status.OVER;
		} else if (planned<allotted) {
			return Status.UNDER;
		} else
			return Status.OK;
	}
	
	public FulfillmentDuration(double actualPrDay, FulfillmentTarget target, PartOfDay slot) {
		this.actualPrDay = actualPrDay;
		this.target = target;
		this.dayTimeInterval = slot;
		if (target!=null) {
			this.targetMinutes = target.getMinutes();
			// Example: 12.5 minutes per day over a 14-day period rounds to 175 minutes; against a
			// 180-minute target the status is UNDER.
			this.actualMinutes = (int) Math.round(actualPrDay*(target.getTimePeriodInDays()));
		} else {
			this.targetMinutes = 0;
			this.actualMinutes = (int) Math.round(actualPrDay*7.0);
		}
	}

	public Status getStatus() {
		return getDurationState(this.actualMinutes, this.targetMinutes);
	}

	public FulfillmentTarget getFulfillmentTarget() {
		return target;
	}

	public PartOfDay getDayTimeInterval() {
		return dayTimeInterval;
	}

	public int getTarget() {
		return targetMinutes;
	}

	public int getActual() {
		return actualMinutes;
	}

	public double getActualPrDay() {
		return actualPrDay;
	}
	
	

	/**
	 * Hash and equality use only the minute values and the daily rate, so two objects with
	 * different targets or parts of the day can be equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + actualMinutes;
		long temp;
		temp = Double.doubleToLongBits(actualPrDay);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + targetMinutes;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof FulfillmentDuration other))
			return false;
		return actualMinutes == other.actualMinutes
				&& actualPrDay == other.actualPrDay && targetMinutes == other.targetMinutes;
	}
	
	
}
