/*
 * Shows, for a duty day, how many days pass before the employee's next occupied day within a
 * 14-day window starting on that day. The count also sets the background, which runs from red at 0
 * to green at 14.
 */
package dk.jalrolix.dispatch.gui.tabs.cellrenderers;

import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.DutyRosterService;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.time.When;

import java.awt.Color;
import java.awt.Component;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRendererDutyRosterWorkLoad extends DefaultTableCellRenderer {

    private DutyRosterService dutyRosterService;
    Color backgroundColor = getBackground();

    private WorktimeAgreedUtil worktimeUtil;

    public CellRendererDutyRosterWorkLoad(DutyRosterService dutyRosterService,
                                          WorktimeAgreedUtil worktimeUtil) {
        this.dutyRosterService = dutyRosterService;
        this.worktimeUtil = worktimeUtil;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // "?" remains only when value is null.
        String text = "?";

        Long availableDays = null;
        if (value instanceof DutyDay dd) {
            if (dd != null) {
                LocalDate from = dd.getDate();
                // The window runs from the day itself to 13 days later. An occupied day on the
                // start date itself gives 0.
                LocalDate to = from.plusDays(13L);
                List<DutyDay> logs = dutyRosterService.getResourcesBySource(Employee.class, dd.getEmployeeId(), from, to);
                // days until the first occupied day within the next 14 days
                availableDays = logs.stream()
                        .filter(this::occupied)
                        .map(a -> ChronoUnit.DAYS.between(dd.getDate(), a.getDate()))
                        .findFirst().orElse(14L);

                text = Long.toString(availableDays);
            }
        } else if (value != null) {
            text = value.toString();
        }

        Component c = super.getTableCellRendererComponent(table, text, false, hasFocus, row, column);
        if (availableDays != null) {
            // For example, 0 days gives red 255 and green 0; 7 gives (7*255)/14 = 127 for each; 14
            // gives pure green. brighter() then lightens the color.
            int r = (int) (((14L - availableDays) * 255L) / 14L);
            int g = (int) ((availableDays * 255L) / 14L);
            c.setBackground(new Color(r, g, 0).brighter());
        } else {
            c.setBackground(backgroundColor);
        }
        return c;
    }

    /**
     * Any off-duty day counts as occupied, and an on-duty day counts only when it has at least one
     * route work interval.
     */
    private boolean occupied(DutyDay dd) {
        if(!worktimeUtil.onDuty(dd)) {
            return true;
        }

        List<When> whens = WorktimeUtilBasis.getRouteWorktime(dd);
        return whens != null && !whens.isEmpty();
    }
}
