/*
 * Maps a duty day's approval status to a Danish display label, while the raw value keeps the
 * status enum itself.
 */
package dk.jalrolix.dispatch.dutyroster.attributes;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyDayApprovalStatus;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

public class DutyDayStatus extends AbstractResourceAttribute<DutyDay> {
	
	public final static String DEFAULT_ID = "status";
	
	public DutyDayStatus() {
		super(DEFAULT_ID);
	}

	@Override
	public Object getAttribute(DutyDay dd) {
		final DutyDayApprovalStatus state = DutyDayApprovalStatus.getStatus(dd);
		String value;
		switch(state) {
		case Pending:
			value = "Uafklaret";
			break;
		case ReadyForApproval:
			value = "Klar";
			break;
		case Approved:
			value = "Godkendt";
			break;
		case ApprovedAndReported:
			value = "Videreført";
			break;
		// Deleted has no label and shows its enum name; any status not listed falls back to the
		// default label.
		case Deleted:
			value = state.name();
			break;
		default:
			value = "Ukendt";
		}
		return value;
	}
	
	@Override
	public Object getAttributeRaw(DutyDay dd) {
		return DutyDayApprovalStatus.getStatus(dd);
	}
	

}
