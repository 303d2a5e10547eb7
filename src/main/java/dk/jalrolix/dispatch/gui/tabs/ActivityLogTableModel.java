/*
 * Extends the duty-roster table model with an approval-status filter. The chosen FilterType is
 * mapped to a list of approval statuses, and acceptResource keeps a log only if the base model
 * accepts it and its status is in that list. applyFilter with a FilterType stores the type and
 * then reapplies the date filter.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogApprovalStatus;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

/** Table for displaying daily activity reports */
public class ActivityLogTableModel extends DutyRosterTableModel {

	/**
	 * Starts at None, which maps to an empty status list, so no log is accepted until another
	 * filter is chosen.
	 */
	private FilterType showtype = FilterType.None;

	public static enum FilterType {
		None,
		Approved, 
		ReadyForApproval, 
		Pending,
		ApprovedAndReported,
		All;
		/**
		 * These are the labels shown in the toolbar combo; None has an empty label.
		 */
		public String toString() {
			switch (this) {
				case Approved: return GuiConstants.approvedForSalery();
				case ReadyForApproval: return GuiConstants.readyForApproval();
				case Pending: return GuiConstants.pending();
				case ApprovedAndReported: return GuiConstants.reported();
				case All: return GuiConstants.all();
				default: return "";
			}
		}
	}
	
	public ActivityLogTableModel(ServiceManager serviceManager) {
		super(serviceManager, "activityTab");
	}

	@Override
	protected boolean acceptResource(ActivityLog dar)
	{
		if (!super.acceptResource(dar)) return false;
		List<ActivityLogApprovalStatus> types = getApprovalStatusCorrespondingToCurrentFilterType();
		return types.contains(ActivityLogApprovalStatus.getStatus(dar));
	}

	private List<ActivityLogApprovalStatus> getApprovalStatusCorrespondingToCurrentFilterType() {
		List<ActivityLogApprovalStatus> list = new LinkedList<ActivityLogApprovalStatus>();
		// A null filter also gives an empty list, which rejects every log.
		if (showtype == null) return list;
		switch (showtype){
		case None:
			break;
		case Approved:
			list.add(ActivityLogApprovalStatus.Approved);
			break;
		case Pending:
			list.add(ActivityLogApprovalStatus.Pending);
			break;
		case ApprovedAndReported:
			list.add(ActivityLogApprovalStatus.ApprovedAndReported);
			break;
		case All:
			list.add(ActivityLogApprovalStatus.Approved);
			list.add(ActivityLogApprovalStatus.ApprovedAndReported);
			list.add(ActivityLogApprovalStatus.Pending);
			list.add(ActivityLogApprovalStatus.ReadyForApproval);
			break;
		// ReadyForApproval falls into this branch, so it shows both ready-for-approval and pending
		// logs.
		default:
			list.add(ActivityLogApprovalStatus.ReadyForApproval);
			list.add(ActivityLogApprovalStatus.Pending);
			break;
		}	
		return list;
	}
	
	@Override
	public void applyFilter(LocalDate from, LocalDate to){
		// With no filter type set, the date filter is not reapplied.
		if (showtype == null) return;
		super.applyFilter(from,to);
	}
	
	public void applyFilter(FilterType filter, LocalDate from, LocalDate to) {
		// Stored first so the new type is in place when the date filter is reapplied.
		showtype = filter;
		applyFilter(from, to);
	}
}
