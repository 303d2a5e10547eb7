/*
 * Renders an activity log cell as text on a colored background. An on-duty log shows its agreed
 * work intervals and is colored by the time slot of the first interval's midpoint. An off-duty log
 * shows its activity type's name in the type's own color, or a default color. A String value is
 * shown as plain text on the background captured when the renderer was built.
 */
package dk.jalrolix.dispatch.gui.tabs.cellrenderers;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.time.When;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRendererActivityLogOnDuty extends DefaultTableCellRenderer {

    /**
     * Captured when the renderer is built and used to reset cells that get no color, because the
     * same renderer component is reused for every cell.
     */
    Color backgroundColor = getBackground();

    /**
     * The watch colors stand for the day, evening and night slots; defaultabsence is used when an
     * off-duty type has no color of its own.
     */
    Color daywatch = new Color(225, 255, 150);
    Color eveningwatch = new Color(223, 220, 255);
    Color nightwatch = new Color(94, 255, 255);
    Color defaultabsence = new Color(244, 247, 112);

    private ActivityTypeService activityTypeService;
    private WorktimeAgreedUtil worktimeUtil;
    private DayTimeIntervalUtil dayTimeIntervalUtil;

    public CellRendererActivityLogOnDuty(ActivityTypeService activityTypeService,
                                         WorktimeAgreedUtil worktimeUtil,
                                         DayTimeIntervalUtil dayTimeIntervalUtil) {
        this.activityTypeService = activityTypeService;
        this.worktimeUtil = worktimeUtil;
        this.dayTimeIntervalUtil = dayTimeIntervalUtil;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text = "";
        // A String is shown as it is and value is set to null so the cast below cannot fail.
        if(value instanceof String) {
            text = value.toString();
            value = null;
        }
        ActivityLog dd = (ActivityLog) value;

        Color bg = null;
        if (dd != null) {
            if (worktimeUtil.onDuty(dd)) {
                List<When> dutyHours = worktimeUtil.getAgreedWorktime(dd);
                if (dutyHours != null) {
                    text = dutyHours.stream().map(When::toHourInterval).collect(Collectors.joining(" "));
                    bg = getOnDutyColor(dutyHours);
                }
            } else {
                ActivityType activityType = getActivityType(dd);
                if (activityType != null) {
                    text = activityType.getName();
                    bg = getOffDutyColor(activityType);
                }
            }

            // Brightening rows 0, 2, 4 and so on stripes the colored cells.
            if (bg != null && row % 2 == 0) {
                bg = bg.brighter();
            }
        }
        // false is passed for isSelected so the base renderer does not apply its selection colors;
        // a selected colored cell is darkened instead, and a selected uncolored cell looks the
        // same as an unselected one.
        Component c = super.getTableCellRendererComponent(table, text, false, hasFocus, row, column);
        if (bg != null) {
            if (isSelected) {
                bg = bg.darker();
            }
            c.setBackground(bg);
        } else {
            c.setBackground(backgroundColor);
        }
        return c;
    }

    /**
     * Returns null when the log names no fixed off-duty activity, which leaves the cell without
     * text or color.
     */
    private ActivityType getActivityType(ActivityLog dd) {
        String fixedActivity = WorktimeUtilBasis.offDutyActivity(dd);
        if(fixedActivity != null) {
            return activityTypeService.getResource(fixedActivity);
        }
        return null;
    }

    private Color getOffDutyColor(ActivityType activityType) {
        Color bg = new ResourceColorAttribute().getAttributeRaw(activityType);
        if (bg == null)
            bg = defaultabsence;
        return bg;
    }

    /**
     * Only the first interval decides the color: its midpoint's slot is compared with the evening
     * and night slots, and any other slot counts as day. An empty list yields null, so the cell
     * has no color.
     */
    private Color getOnDutyColor(List<When> dutyHours) {
        return dutyHours.stream()
                .map(when -> dayTimeIntervalUtil.getTimeSlot(when.getMidpoint()))
                .map(slot -> {
                    if (dayTimeIntervalUtil.getEvening().equals(slot)) {
                        return eveningwatch;
                    }
                    if (dayTimeIntervalUtil.getNight().equals(slot)) {
                        return nightwatch;
                    }
                    return daywatch;
                })
                .findFirst().orElse(null);
    }
}
