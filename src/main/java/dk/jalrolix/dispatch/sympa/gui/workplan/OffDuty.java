/*
 * Holds one continuous off-duty period: a start date, a length in days, and the activity type,
 * approval and note that all its days share.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.sympa.Sympa;

import java.time.LocalDate;

public class OffDuty{
	private ActivityType activityType;
	LocalDate from;
	int days;
	String note;
	Sympa.VactionApproval approval;

	public OffDuty(LocalDate from,int days,ActivityType activityType, Sympa.VactionApproval approval, String note) {
		this.from = from;
		this.days = days;
		this.activityType = activityType;
		this.approval = approval;
		this.note = note;
	}
	public ActivityType getActivityType() {
		return activityType;
	}
	public Sympa.VactionApproval getActivityApproval(){
		return approval;
	}
	public String getActivityNote() {
		return note;
	}
	public LocalDate getFrom() {
		return from;
	}
	public LocalDate getTo() {
		// The end date is inclusive, so a period starting on day d with 3 days ends on d+2.
		return from.plusDays(days-1);
	}
	public int getDays() {
		return days;
	}

	public String getNote() {
		return note;
	}

	public boolean isWithIn(LocalDate date){
		// Both ends count: the start and end dates themselves are within the period.
		return !date.isBefore(getFrom()) && !date.isAfter(getTo()); 
	}
}
