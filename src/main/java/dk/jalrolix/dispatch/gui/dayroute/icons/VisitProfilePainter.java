/*
 * Shows, in a day route header, how many visits the route's employee made to the selected customer
 * and has planned. The paint path and the HTML tooltip both fetch the customer's visit profile
 * through WebClient.requestSwingAsync and both take their figures from getVisitCounts. While the
 * profile is null, the icon shows a placeholder and the tooltip is empty. The icon gets a white
 * background when mark finds this employee has the most recent visits among the selected routes.
 * isVisible lets the icon show only when a filter is on, an employee is assigned and the selected
 * customer has a profile.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VisitProfilePainter extends AbstractIconPainter<DayRouteHeader> {

    public VisitProfilePainter(ServiceManager serviceManager) {
        super(serviceManager, ResourceTooltip.Type.VisitProfile);
    }

    @Override
    public String getTooltipText(DayRouteHeader d) {
        Customer customer = getSelectedCustomer();
        if (customer == null) return "";
        VisitProfile profile = getVisitProfile();
        if (profile == null) return "";

        // The array holds: completed visits over the current and three previous weeks; planned
        // visits for this week and next; weeks back to the latest week with a visit; weeks ahead
        // to the first planned week. The last two are null when no such week exists.
        Integer[] counts = getVisitCounts(d, profile);
        int completedVisits = counts[0];
        int plannedVisits = counts[1];
        Integer lastCompleted = counts[2];
        Integer nextPlanned = counts[3];

        String html = "<html><p><b>" + EmployeeFactory.getNameWithLogin(d.getAssignedEmployee()) + "s</b> besøg hos <b>" + customer.getFullName() + "</b>:</p>";
        html += "<table <table border=\"1\">";

        // Week numbers follow the locale's week rules on the week-based year, so the days of a
        // week spanning New Year share one number.
        TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
        // For example, on a Wednesday in week 10 the completed period reads "Uge 6-10" and the
        // planned period reads "Uge 10-11".
        int sinceWeek = LocalDate.now().minusWeeks(4).get(woy);
        int yesterdayWeekNumber = LocalDate.now().minusDays(1).get(woy);
        int currentWeekNumber = LocalDate.now().get(woy);
        int nextWeek = LocalDate.now().plusWeeks(1).get(woy);

        // The offsets count weeks from today, with 0 meaning the current week; they become week
        // numbers here, or "-" when null.
        String weekOfLastCompleted = Optional.ofNullable(lastCompleted).map(i -> "Uge " + LocalDate.now().minusWeeks(i).get(woy)).orElse("-");
        String weekOfNextPlanned = Optional.ofNullable(nextPlanned).map(i -> "Uge " + LocalDate.now().plusWeeks(i).get(woy)).orElse("-");

        html += toHeader("Besøg", "Periode", "Antal besøg", "Nærmeste besøg");
        html += toRow("Gennemførte",
                String.format("Uge %d-%d", sinceWeek, yesterdayWeekNumber),
                Integer.toString(completedVisits),
                weekOfLastCompleted);

        html += toRow("Planlagte",
                String.format("Uge %d-%d", currentWeekNumber, nextWeek),
                Integer.toString(plannedVisits),
                weekOfNextPlanned);

        html += "</table>";
        return html + "</html>";
    }

    /**
     * Wraps each argument in its own th cell and joins the cells into one row with no separator;
     * toRow does the same with td cells.
     */
    private String toHeader(String... content) {
        return String.format("<tr>%s</tr>",
                Stream.of(content).map(c -> "<th>" + c + "</th>")
                .collect(Collectors.joining()));
    }

    private String toRow(String... content) {
        return String.format("<tr>%s</tr>",
                Stream.of(content).map(c -> "<td>" + c + "</td>")
                .collect(Collectors.joining()));
    }

    @Override
    public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
        // Both the filter and an assigned employee are checked before any provider lookup is made.
        if (serviceManager.isFilterEnabled("showVisitProfile") && dayRouteHeader.getAssignedEmployeeId() != null) {
            String context = serviceManager.getCurrentContext(Customer.class);
            if (context != null) {
                return serviceManager.getVisitProfileProvider().hasVisitProfile(context);
            }
        }
        return false;
    }

    private Customer getSelectedCustomer() {
        String context = serviceManager.getCurrentContext(Customer.class);
        return context != null ? serviceManager.getCustomerService().getResource(context) : null;
    }

    private VisitProfile getVisitProfile() {
        String context = serviceManager.getCurrentContext(Customer.class);
        // null is the fallback value for the async request; callers treat a null result as "no
        // profile yet".
        return WebClient.requestSwingAsync(() -> serviceManager.getVisitProfileProvider().getVisitProfile(context), null);
    }

    @Override
    protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
        // The composite is put back so the painting leaves no change for later icons drawn with
        // the same Graphics2D.
        Composite old = g2.getComposite();
        Rectangle rectangle = paintVisitProfile(g2, r, size, iconOffset);
        g2.setComposite(old);
        return rectangle;

    }

    /**
     * True when this route's employee has the highest visit count over the last four weeks among
     * the employees on the selected routes for the same date. Tied employees are all marked. An
     * unassigned employee, or one not on the selected routes, gets -1 and never matches.
     */
    private boolean mark(DayRouteHeader dayRouteHeader, VisitProfile profile) {
        String employeeId = dayRouteHeader.getAssignedEmployeeId();

        // Let's just do last four weeks
        LocalDate to = LocalDate.now();
        LocalDate from = to.minusWeeks(4);
        // Routes with no employee are dropped. An employee on two selected routes has the count
        // summed by the merge function, so 3 visits become 6.
        Map<String, Integer> visitsByEmployee = serviceManager.getRouteSelection().getRoutes().stream()
                .map(id -> serviceManager.getDayRouteService().getDayRouteHeader(id, dayRouteHeader.getDate()))
                .map(r -> r.getAssignedEmployeeId())
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Function.identity(),
                        id -> profile.byDate(from, to).getVisitCount(id), (a, b) -> a + b));

        // With no selected employees the map is empty and max is 0.
        int max = visitsByEmployee.values().stream().max(Integer::compareTo).orElse(0);
        int me = visitsByEmployee.getOrDefault(employeeId, -1);
        return max == me;
    }

    /**
     * Both loops start at today and move outward, so the first week with a nonzero count is the
     * nearest one. For example, past weekly counts of 0, 2, 0, 1 give completed 3 with
     * lastCompletedWeek 1.
     */
    private Integer[] getVisitCounts(DayRouteHeader dayRouteHeader, VisitProfile profile) {
        String employeeId = dayRouteHeader.getAssignedEmployeeId();

        LocalDate today = LocalDate.now();
        int planned = 0;
        Integer nextPlannedWeek = null;
        for (int i = 0; i < 2; i++) {
            int weekcount = profile.getFutureProfile().byWeek(today.plusWeeks(i)).getVisitCount(employeeId);
            planned += weekcount;
            if (weekcount > 0 && nextPlannedWeek == null) {
                nextPlannedWeek = i;
            }
        }

        int completed = 0;
        Integer lastCompletedWeek = null;
        for (int i = 0; i < 4; i++) {
            int weekcount = profile.getPastProfile().byWeek(today.minusWeeks(i)).getVisitCount(employeeId);
            completed += weekcount;
            if (weekcount > 0 && lastCompletedWeek == null) {
                lastCompletedWeek = i;
            }
        }

        return new Integer[]{completed, planned, lastCompletedWeek, nextPlannedWeek};
    }

    private Rectangle paintVisitProfile(Graphics2D g2, DayRouteHeader dayRouteHeader, Rectangle rectangle, int iconOffset) {
        VisitProfile profile = getVisitProfile();

        Integer lastCompletedWeek = null;
        // The placeholder stays when the profile has not arrived yet; no badge or highlight is
        // drawn then.
        String info = "hentes...";
        boolean mark = false;
        if (profile != null) {

            Integer[] counts = getVisitCounts(dayRouteHeader, profile);
            int completedVisits = counts[0];
            int plannedVisits = counts[1];
            lastCompletedWeek = counts[2];

            info = String.format("%d|%d", completedVisits, plannedVisits);
            // The highlight check also goes through an async request, with false as its fallback.
            mark = WebClient.requestSwingAsync(() -> mark(dayRouteHeader, profile), false);
        }

        Rectangle2D b = g2.getFont().getStringBounds(info, g2.getFontRenderContext());

        // The text is right-aligned from x = 0, not from rectangle.x. For example, width 200, text
        // width 30 and offset 20 give x = 148.
        int x = (int) (rectangle.getWidth() - b.getWidth() - iconOffset) - 2;

        Rectangle r = new Rectangle(x,
                (int) rectangle.getY(), (int) b.getWidth(), (int) rectangle.getHeight());

        if (mark) {
            Color color = g2.getColor();
            g2.setColor(Color.WHITE);
            g2.fill(r);
            g2.setColor(color);
        }

        // The baseline sits 2 pixels above the bottom edge.
        g2.drawString(info, x, (int) rectangle.getMaxY() - 2);

        if (lastCompletedWeek != null) {
            // The badge goes to the left of the count text, and x moves left by the badge width of
            // 10.
            x -= paintWeeksAgo(g2, r, lastCompletedWeek);
        }

        // The returned box starts at the badge when one is drawn, but its width is still only the
        // text width.
        return new Rectangle(x, (int) r.getY(),
                (int) r.getWidth(), (int) r.getHeight());
    }

    /**
     * Draws a 10 by 10 rounded white box with a gray border and the number in black 7-point bold,
     * 2 pixels left of size.x. It restores the font, color, stroke and clip, and returns 10 as the
     * width it used.
     */
    public int paintWeeksAgo(Graphics2D g2, Rectangle size, int weeksAgo) {
        Font f = g2.getFont();
        Color currentColor = g2.getColor();
        Shape currentClip = g2.getClip();
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(1));
        int fr = 10;
        int fx = size.x - fr - 2;
        // With fr = 10 this is size.y + 4, and the box itself is drawn one pixel higher.
        int fy = size.y + fr / 2 - 1;
        g2.setFont(new Font("dialog", Font.BOLD, 7));
        int textoffset = 0;
        String ftext = String.format("%d", weeksAgo);
        g2.setColor(Color.white);
        g2.fillRoundRect(fx, fy - 1, fr, fr, 4, 4);
        g2.setColor(Color.gray);
        g2.drawRoundRect(fx, fy - 1, fr, fr, 4, 4);
        g2.setColor(Color.black);
        g2.drawString(ftext, fx + 3 - textoffset, fy + 7);
        g2.setClip(currentClip);
        g2.setStroke(stroke);
        g2.setColor(currentColor);
        g2.setFont(f);
        return fr;
    }
}
