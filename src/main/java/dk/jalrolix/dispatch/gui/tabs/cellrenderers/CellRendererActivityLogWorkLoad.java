/*
 * Renders a table cell for an ActivityLog as the number of free days, out of 14, starting at its
 * date, and colors the cell from red (none free) to green (all free). It fetches the logs of the
 * same source over a two-week window and counts the days up to the first one that occupied()
 * accepts. Any other value is shown as plain text on the default background.
 */
package dk.jalrolix.dispatch.gui.tabs.cellrenderers;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.time.When;

import java.awt.Color;
import java.awt.Component;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRendererActivityLogWorkLoad extends DefaultTableCellRenderer {

	private ActivityLogService activityLogService;
	/**
	 * Captured once at construction, because the reused renderer component keeps the last color
	 * set; plain cells restore it.
	 */
	Color backgroundColor = getBackground();
	private WorktimeAgreedUtil worktimeUtil;

	public CellRendererActivityLogWorkLoad(ActivityLogService activityLogService, WorktimeAgreedUtil worktimeUtil) {
		this.activityLogService = activityLogService;
		this.worktimeUtil = worktimeUtil;
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		String text = "?";
		Long availableDays = null;
		if(value instanceof ActivityLog al) {
			if (al != null) {
				LocalDate from = al.getDate();
				LocalDate to = from.plusDays(13);
				List<ActivityLog> logs = activityLogService.getResourcesBySource(al.getSourceType(), al.getSourceId(), from, to);
				// The first occupied log in the returned list decides the count, e.g. one three
				// days after the start gives 3; with none, the count is 14.
				availableDays = 
						logs.stream().filter(this::occupied).map(a -> ChronoUnit.DAYS.between(al.getDate(), a.getDate())).findFirst().orElse(14L);
		
				text = Long.toString(availableDays);
			}
		}else if (value != null) {
			text = value.toString();
		}
		
		// isSelected is passed as false so the selection highlight cannot hide the workload color.
		Component c = super.getTableCellRendererComponent(table, text, false, hasFocus, row, column);
		
		if(availableDays != null) {
			// With 7 free days, r = 7*255/14 = 127 and g = 127, a mid yellow-brown before
			// brighter().
			int r = (int)((14l - availableDays)*255/14);
			int g = (int)(availableDays*255/14);
			
			c.setBackground(new Color(r,g,0).brighter());
		}else {
			c.setBackground(backgroundColor);
		}
				

		return c;
		
	}

	/**
	 * A log counts as occupied when worktimeUtil says it is off duty, or when it has a non-empty
	 * route worktime.
	 */
	private boolean occupied(ActivityLog al) {
		if (!worktimeUtil.onDuty(al)) {
			return true;
		}
		List<When> whens = WorktimeUtilBasis.getRouteWorktime(al);
		return (whens != null && !whens.isEmpty());
	}
		
		
}
