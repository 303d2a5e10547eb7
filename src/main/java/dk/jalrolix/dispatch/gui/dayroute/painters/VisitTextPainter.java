/*
 * Paints the text block of one visit inside its rectangle on a day route: an optional title line,
 * a details line, a time line with a frequency icon at its left, and an optional bracketed note.
 * Short prefix marks derived from the visit's owner, payment, deviation and replacement state are
 * put in front of the title, details and time strings. The title mode given to the constructor
 * decides which strings fill the title and details lines. Family lookups go through a supplier
 * queried on each use.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.attributes.VisitAssignedEmployee;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.debtor.DebtorUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.VisitAdHocDescriptionUtil;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Optional;
import java.util.function.Supplier;

public class VisitTextPainter {

    /**
     * Chooses what the title and details lines show; set once by the constructor.
     */
    private VisitTitleMode visitTitleMode = null;

    /**
     * Arc width and height of the rounded square drawn for weekly frequencies.
     */
    static int FREQUENCE_BORDER_CORNER = 4;
    private static Color LABEL_COLOR = new Color(30, 30, 30);

    private VisitAssignedEmployee assignedEmployeeAttribute;
    /**
     * Title prefix for visits currently owned by the rota, read from the GUI property
     * rota_visit_prefix with "#" as default.
     */
    private String rotaVisitPrefix;
    /**
     * Not cached: every use calls get() through getServiceVisitFamilyUtil.
     */
    private Supplier<ServiceVisitFamilyUtil> familyUtil;
    private VisitAdHocDescriptionUtil<ServiceVisit> adHocUtil;
    private ServiceManager serviceManager;

    public VisitTextPainter(ServiceManager serviceManager, VisitTitleMode visitTitleMode,
                            Supplier<ServiceVisitFamilyUtil> familyUtil) {
        this.serviceManager = serviceManager;
        this.familyUtil = familyUtil;
        this.adHocUtil = serviceManager.getVisitAdHocDescriptionUtil();
        this.visitTitleMode = visitTitleMode;

        // Resolves the assigned employee shown on the details line in VisitDescription mode.
        assignedEmployeeAttribute =
            new VisitAssignedEmployee(
                serviceManager.getEmployeeService(),
                serviceManager.getDayRouteService(),
                serviceManager.getRouteService());
        rotaVisitPrefix = serviceManager.getGuiProperty("rota_visit_prefix", "#");
    }


    private ServiceVisitFamilyUtil getServiceVisitFamilyUtil() {
        return familyUtil.get();
    }


    /**
     * Returns "!" only for rota-owned visits whose deviating-when exists and reports it comes from
     * a deviation; any other visit, including one with no deviating-when, gets an empty string.
     */
    public String getTimeMark(ServiceVisit visit) {
        String mark = "";
        DeviatingWhen dw = RotaUtil.getDeviatingWhen(visit, visit.when());
        if (visit.getCurrentOwner() == ServiceVisit.Origin.Rota &&
            dw != null && dw.isFromDeviating()) {
            mark = "!";
        }
        return mark;
    }

    /**
     * Returns "@" for privately paid visits, otherwise an empty string.
     */
    public String getDetailsMark(ServiceVisit visit) {
        String mark = "";
        if (DebtorUtil.isPrivatelyPaid(visit)) {
            mark = "@";
        }
        if(visit.isAdHoc()){
            mark = mark +"";
        }
        return mark;
    }

    /**
     * Builds the title prefix from the current owner: "!" for calendar-owned ad hoc visits, "*"
     * for calendar-owned visits that also originated in the calendar, the configured prefix for
     * rota-owned, "-" for external, nothing otherwise. A visit that is not cancelled and whose
     * replacesVisit property resolves to a reference gets one more marker character appended, so a
     * replacing rota visit with the default prefix starts with "#" and that marker.
     */
    public String getTitleMark(ServiceVisit visit) {
        String mark = "";
        switch (visit.getCurrentOwner()) {
            case Calendar:
                if (visit.isAdHoc()) {
                    mark = "!";
                    // Breaking here keeps an ad hoc calendar visit from also getting "*".
                    break;
                }
                if (visit.getOrigin() == ServiceVisit.Origin.Calendar) {
                    mark = "*";
                }
                break;
            case Rota:
                mark = rotaVisitPrefix;
                break;
            case External:
                mark = "-";
                break;
            default:
        }

        if (VisitLifeCycleState.getState(visit) != VisitLifeCycleState.Cancelled) {
            // check for replaces ref:
            if (ResourceReferenceUtil.getResourceReference(visit.getProperty("replacesVisit")) != null) {
                mark += "\u2192";
            }
        }
        return mark;
    }

    /**
     * A user-excluded visit gets a fixed placeholder. A slave visit shows its master's
     * description, falling back to the slave itself when the route calendar can't find the master,
     * built by a new family util over the route calendar; every other visit uses the supplied
     * family util. Parts are joined with ", ".
     */
    private String getVisitDescription(ServiceVisit visit) {
        if(this.serviceManager.getResourceGroupController().isExcludedByUser(visit)){
            return "[blokeret]";
        }

        if (SlaveVisitRule.isSlaveVisit(visit)) {
            ServiceVisit v = Optional.ofNullable(
                serviceManager.getRouteCalendar()
                    .getResource(SlaveVisitRule.getMasterVisit(visit)))
                .orElse(visit);
            // The route calendar must implement ResourceByDateProvider, or this cast throws.
            return new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar()).getDescription(v, ", ");
        } else {
            return getServiceVisitFamilyUtil().getDescription(visit, ", ");
        }
    }

    public void paintText(Graphics2D g2, Color visitColor, ServiceVisit visit, Rectangle size, When when,
                          boolean detailsOnly, boolean selected) {
        try {
            Font font = g2.getFont();
            Color c = g2.getColor();

            String name = getTitleMark(visit);
            String details = getDetailsMark(visit);


            int dy = 0;
            int dx = 2;

            switch (visitTitleMode) {
                case CustomerName:
                    name += visit.getCustomer().getFullName();
                    details += getVisitDescription(visit);
                    break;

                case VisitDescription:
                    name += getVisitDescription(visit);
                    details += WebClient.requestSwingAsync(() ->
                        assignedEmployeeAttribute.getAttribute(visit), "henter...");
                    break;

                case Personal:
                    // Personal mode has no title: the null name skips the title draw below, and
                    // every line is indented one pixel more.
                    name = null;
                    details = getVisitDescription(visit);
                    dx++;
                    break;

            }
            // The time mark comes first, so a deviating rota visit shows "!" directly before its
            // formatted time.
            String time = getTimeMark(visit) + new When(when).toString();
            String note = adHocUtil.getSimpleConcatenatedAdHocDescription(visit, getServiceVisitFamilyUtil().getChildren(visit));

            // Order sets precedence: label colour, then light grey for cancelled non-tentative
            // visits, then red for an unknown location outside Personal mode, so red wins over
            // grey.
            g2.setColor(LABEL_COLOR);

            if (getServiceVisitFamilyUtil().isCancelled(visit) && !visit.isTentative()) {
                g2.setColor(Color.LIGHT_GRAY);
            }

            if(visit.getGeoLocation() instanceof UnknownGeoLocation
                    && visitTitleMode != VisitTitleMode.Personal) {
                g2.setColor(Color.RED);
            }

            if (!selected && !detailsOnly && name != null) {
                g2.setFont(font.deriveFont(Font.PLAIN, font.getSize()));
                dy += 12;
                g2.drawString(name, size.x + dx, size.y + dy);
            }

            if (details != null) {
                g2.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 2));
                dy += 13;
                g2.drawString(details, size.x + dx, size.y + dy);
            }

            // Called with dy already past the details line, so the icon sits beside the time line;
            // the returned width shifts the time text right, and is 0 when no icon is drawn.
            int iconOffset = paintFrequencyIcon(g2, visitColor, visit, size, dy);

            g2.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 3));
            dy += 13;
            g2.drawString(time, size.x + dx + iconOffset, size.y + dy);

            // Notes are never shown for ad hoc visits, even when a note exists.
            if (note != null && !note.isEmpty() && !(visit.isAdHoc())) {
                g2.setFont(font.deriveFont(Font.PLAIN, font.getSize() - 2));
                dy += 13;
                g2.drawString("[" + note + "]", size.x + dx, size.y + dy);
            }

            g2.setFont(font);
            g2.setColor(c);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 10-pixel icon whose shape shows the frequency kind: circle for every n days, rounded
     * square for every n weeks, square rotated 45 degrees for every n months, with the interval
     * number inside, at the left edge of size and 5 pixels below dy. Cancelled or tentative visits
     * use light grey instead of visitColor. Returns the width the time text must skip: 10 for days
     * and weeks, 11 for months (10 * 1.1 truncated to int), 0 for any other kind, which draws
     * nothing. Clip, stroke, colour and font are restored before returning.
     */
    public int paintFrequencyIcon(Graphics2D g2, Color visitColor, ServiceVisit visit, Rectangle size, int dy) {
        Font f = g2.getFont();
        Color currentColor = g2.getColor();
        Shape currentClip = g2.getClip();

        if (getServiceVisitFamilyUtil().isCancelled(visit)
            || visit.isTentative()) {
            visitColor = Color.LIGHT_GRAY;
        }

        VisitFrequency freq = RotaUtil.getFrequency(visit);

        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(1));

        int fr = 10;

        int fx = size.x + 1;
        int fy = size.y + dy + 5;

        g2.setColor(visitColor.brighter());

        Font freqFont = new Font("dialog", Font.BOLD, 7);
        g2.setFont(freqFont);
        int textoffset = 0;

        String ftext = String.format("%d", freq.every());

        switch (freq.getKind()) {
            case EveryNthDay:
                g2.fillArc(fx, fy - 1, fr, fr, 0, 360);
                g2.setColor(Color.gray);
                g2.drawArc(fx, fy - 1, fr, fr, 0, 360);

                g2.setColor(Color.black);
                g2.drawString(ftext, fx + 3 - textoffset, fy + 7);
                break;

            case EveryNthWeek:
                g2.fillRoundRect(fx, fy - 1, fr, fr, FREQUENCE_BORDER_CORNER, FREQUENCE_BORDER_CORNER);
                g2.setColor(Color.gray);
                g2.drawRoundRect(fx, fy - 1, fr, fr, FREQUENCE_BORDER_CORNER, FREQUENCE_BORDER_CORNER);

                g2.setColor(Color.black);
                g2.drawString(ftext, fx + 3 - textoffset, fy + 7);
                break;

            case EveryNthMonth:
                // Saved so the rotation is undone right after the square, keeping the number and
                // later drawing upright.
                AffineTransform at = g2.getTransform();
                // Moves the origin to the square's centre, fx + 5 and fy + 4 with fr = 10, so the
                // rotation turns the square about its own middle.
                g2.translate(fx + fr / 2, fy - 1 + fr / 2);
                g2.rotate(Math.toRadians(45));
                g2.fillRect(-fr / 2, -fr / 2, fr, fr);
                g2.setColor(Color.gray);
                g2.drawRect(-fr / 2, -fr / 2, fr, fr);
                g2.setTransform(at);

                g2.setColor(Color.black);
                g2.drawString(ftext, fx + 3 - textoffset, fy + 7);
                fr *= 1.1;
                break;

            default:
                fr = 0;
        }
        g2.setClip(currentClip);
        g2.setStroke(stroke);
        g2.setColor(currentColor);
        g2.setFont(f);
        return fr;
    }
}
