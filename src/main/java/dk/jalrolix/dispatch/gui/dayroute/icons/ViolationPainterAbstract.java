/*
 * Base for icons that draw a warning triangle when a resource has violations. Subclasses supply
 * getViolations as lists keyed by a group title. Painting fetches the groups through
 * WebClient.requestSwingAsync, flattens them, and picks the fill from colorMap using the worst
 * severity and worst state. The tooltip and the popup walk the same groups: the tooltip lists each
 * translated violation, and the popup offers reactivate and approve actions for each one. The
 * "Violations_visible" GUI property switches the whole painter on or off.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.admin.ServiceAgreementWhenValidationUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.validation.Severity;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Shows a warning triangle on a resource, indicative of violations, coloured by the worst severity and state.
 */
public abstract class ViolationPainterAbstract<R extends AbstractResource> extends AbstractIconPainter<R>
{
    /**
     * Maps severity, then state, to a fill colour. For the three severities filled below, Accepted
     * and Cancelled share colours; only Raised differs (red, orange, gray).
     */
    static Map<Severity, Map<ViolationState, Color>> colorMap = new EnumMap<>(Severity.class);
    /**
     * Set from the "Violations_visible" property in the constructor, defaulting to true.
     */
    protected boolean showViolations = true;
    private PropertyService propertyService;
    /**
     * Shared by all instances. The first constructor creates it with its own property service, and
     * later instances reuse it.
     */
    private static ServiceAgreementWhenValidationUtil allowedDeviation;

    static
    {
        {
            Map<ViolationState, Color> severeColorMap = new EnumMap<>(ViolationState.class);
            severeColorMap.put(ViolationState.Raised, Color.RED);
            severeColorMap.put(ViolationState.Accepted, Color.LIGHT_GRAY);
            severeColorMap.put(ViolationState.Cancelled, Color.WHITE);
            colorMap.put(Severity.Severe, severeColorMap);
        }

        {
            Map<ViolationState, Color> warningColorMap = new EnumMap<>(ViolationState.class);
            warningColorMap.put(ViolationState.Raised, Color.ORANGE);
            warningColorMap.put(ViolationState.Accepted, Color.LIGHT_GRAY);
            warningColorMap.put(ViolationState.Cancelled, Color.WHITE);
            colorMap.put(Severity.Warning, warningColorMap);
        }
        
        {
            Map<ViolationState, Color> infoColorMap = new EnumMap<>(ViolationState.class);
            infoColorMap.put(ViolationState.Raised, Color.GRAY);
            infoColorMap.put(ViolationState.Accepted, Color.LIGHT_GRAY);
            infoColorMap.put(ViolationState.Cancelled, Color.WHITE);
            colorMap.put(Severity.Info, infoColorMap);
        }
    }

    public ViolationPainterAbstract(ServiceManager sm)
    {
        super(sm, ResourceTooltip.Type.Violation);
        this.propertyService = sm.getPropertyService();
        String s = sm.getGuiProperty("Violations_visible", Boolean.TRUE.toString());
        // Boolean.parseBoolean is case-insensitive and returns false for anything but "true", so
        // any other value hides the icons.
        showViolations = Boolean.parseBoolean(s);

        if (allowedDeviation == null)
        {
            allowedDeviation = new ServiceAgreementWhenValidationUtil(propertyService);
        }
    }

    public boolean isVisible(R r, boolean hasFocus)
    {
        // Focus is ignored; only the property decides.
        return showViolations;
    }

    private Color getColor(Collection<Violation> violations)
    {
        // Severities and states are each reduced with their enum's getWorst. An empty collection
        // falls back to Severe and Raised, which maps to red.
        Severity severity = violations.stream().map(v -> v.getSeverity()).reduce(Severity::getWorst).orElse(Severity.Severe);
        ViolationState state = violations.stream().map(v -> v.getState()).reduce(ViolationState::getWorst).orElse(ViolationState.Raised);

        return colorMap.get(severity).get(state);
    }

    public abstract Map<String, List<Violation>> getViolations(R r);

    public Rectangle myPaintIcon(Graphics2D g2, R r, Rectangle size, int iconOffset)
    {
        // Groups are flattened into one list, with an empty list as the fallback passed to
        // requestSwingAsync. An empty result paints nothing and returns null.
        Collection<Violation> violations = WebClient.requestSwingAsync(() -> getViolations(r).values().stream().flatMap(l -> l.stream()).collect(Collectors.toList()), Collections.emptyList());

        if (!violations.isEmpty())
        {
            return paint(g2, size, iconOffset, violations);
        }

        return null;
    }

    protected Rectangle paint(Graphics2D g2, Rectangle size, int iconOffset, Collection<Violation> violations)
    {
        Set<SubType> subTypes = new HashSet<>();
        violations.stream().filter(v -> v.getType() == ServiceVisit.class).forEach(v -> subTypes.add(v.getSubType()));

        Color c = g2.getColor();
        g2.setColor(getColor(violations));

        // warningx is the triangle's right reference and warningy sits 2 px above the area bottom.
        // Example: x 0, width 300, offset 0 gives an outer triangle at (291,y-16), (299,y) and
        // (283,y).
        int warningx = size.x + size.width - iconOffset;
        int warningy = size.y + size.height - 2;

        int[] xPoints = new int[]
        {
            warningx - 9,
            warningx - 1,
            warningx - 17
        };
        int[] yPoints = new int[]
        {
            warningy - 16,
            warningy,
            warningy
        };
        g2.fillPolygon(xPoints, yPoints, 3);

        // A smaller white triangle inset inside the first leaves a border in the severity colour.
        xPoints = new int[]
        {
            warningx - 9,
            warningx - 4,
            warningx - 14
        };
        yPoints = new int[]
        {
            warningy - 11,
            warningy - 2,
            warningy - 2
        };
        g2.setColor(Color.white);
        g2.fillPolygon(xPoints, yPoints, 3);
        g2.setColor(Color.black);
        // warningy moves down one pixel before the exclamation mark and the bounds, so the
        // returned box starts one pixel below the apex.
        warningy++;

        // The stroke is saved because drawGeneralWarning sets a 1 px stroke.
        Stroke stroke = g2.getStroke();

        drawGeneralWarning(g2, warningx, warningy);

        g2.setColor(c);
        g2.setStroke(stroke);

        return new Rectangle(warningx - 17, warningy - 16, 17, 16);

    }

    /**
     * Draws a two-pixel-wide exclamation mark: a 5 px bar, a 1 px gap, then a 2 px dot.
     */
    private void drawGeneralWarning(Graphics2D g2, int warningx, int warningy)
    {
        g2.setStroke(new BasicStroke(1.0f));
        g2.drawLine(warningx - 10, warningy - 11, warningx - 10, warningy - 7);
        g2.drawLine(warningx - 10, warningy - 5, warningx - 10, warningy - 4);
        g2.drawLine(warningx - 9, warningy - 11, warningx - 9, warningy - 7);
        g2.drawLine(warningx - 9, warningy - 5, warningx - 9, warningy - 4);
    }

    private void drawMissingHelper(Graphics2D g2, int warningx, int warningy)
    {
        // head
        g2.drawLine(warningx - 9, warningy - 10, warningx - 9, warningy - 11);
        g2.drawLine(warningx - 10, warningy - 10, warningx - 10, warningy - 11);

        // body
        g2.drawLine(warningx - 10, warningy - 9, warningx - 12, warningy - 7);
        g2.drawLine(warningx - 10, warningy - 9, warningx - 7, warningy - 7);
        g2.drawLine(warningx - 10, warningy - 9, warningx - 10, warningy - 6);

        // legs
        g2.drawLine(warningx - 10, warningy - 6, warningx - 12, warningy - 4);
        g2.drawLine(warningx - 10, warningy - 6, warningx - 8, warningy - 4);
    }

    private void drawOutsideHours(Graphics g2, int warningx, int warningy)
    {
        g2.setColor(Color.darkGray);
        g2.drawOval(warningx - 12, warningy - 10, 6, 6);
        g2.drawLine(warningx - 9, warningy - 7, warningx - 9, warningy - 10);
    }

    private void drawMissingQualification(Graphics g2, int warningx, int warningy)
    {
        g2.setColor(Color.darkGray);
        g2.drawArc(warningx - 8, warningy - 8, 4, 4, 270, -180);

        g2.setColor(Color.gray);
        g2.drawLine(warningx - 13, warningy - 6, warningx - 8, warningy - 6);

        g2.setColor(Color.black);
        g2.drawLine(warningx - 11, warningy - 4, warningx - 8, warningy - 4);
        g2.drawLine(warningx - 11, warningy - 8, warningx - 8, warningy - 8);
        g2.drawArc(warningx - 13, warningy - 8, 4, 4, 270, -180);
    }

    public String getTooltipText(R drh)
    {
        // Fetches the violations directly with getViolations, not through requestSwingAsync.
        return getViolationsToolTipText(getViolations(drh));
    }

    /**
     * An empty group key gives no prefix. Other keys are cropped to 50 characters and followed by
     * ": ". Any exception appends "error!" and still closes the list, so partial text is returned.
     */
    public String getViolationsToolTipText(Map<String, List<Violation>> violationGroups)
    {
        StringBuffer tip = new StringBuffer();
        tip.append("<html><ul>");
        try
        {
            for (Map.Entry<String, List<Violation>> e : violationGroups.entrySet())
            {
                String title = e.getKey();
                if (!e.getKey().isEmpty())
                {
                    if (title.length() > 50)
                    {
                        title = title.substring(0, 50); // crop long titles
                    }
                    title = title + ": ";
                }

                for (Violation v : e.getValue())
                {
                    String s = GuiConstants.getInstance().translate(v);
                    tip.append("<li>").append(title).append(s).append(getAppendedDeviation(v)).append("</li>");
                }
            }
        }
        catch (Exception e)
        {
            tip.append("error!");
            e.printStackTrace();
        }

        tip.append("</ul></html>");

        return tip.toString();
    }

    private String getAppendedDeviation(Violation v)
    {
        // Appends " (±N min)" only for the two outside-service-agreement-hours subtypes, and only
        // when the allowed deviation is positive. Example: a deviation of 15 gives " (±15 min)".
        int deviation = allowedDeviation.getAllowedTimeDeviationMonitor();
        boolean shouldAppendDeviation = deviation > 0 && (v.getSubType() == SubType.Visit_OutsideServiceAgreementHours || v.getSubType() == SubType.RotaVisit_OutsideServiceAgreementHours);

        return shouldAppendDeviation ? " (±" + deviation + " min)" : "";
    }

    public JPopupMenu getPopup(R visit)
    {
        // Returns null when there are no groups.
        Map<String, List<Violation>> violations = getViolations(visit);
        if (!violations.isEmpty())
        {
            JMenu popup = new JMenu();

            for (Map.Entry<String, List<Violation>> e : violations.entrySet())
            {
                String title = e.getKey();
                if (!e.getKey().isEmpty())
                {
                    if (title.length() > 50)
                    {
                        title = title.substring(0, 50); // crop long titles
                    }
                    // Unlike the tooltip's prefix, the title becomes a suffix after the quoted
                    // violation text.
                    title = ": " + title;
                }

                for (Violation v : e.getValue())
                {
                    // Each violation gets two entries, one for reactivating and one for approving,
                    // both labelled with the translated violation in quotes.
                    ActionUtil.popupAdd(popup, "violatonRaised", v, GuiConstants.reactivate() + " \"" + GuiConstants.getInstance().translate(v) + "\"" + title);
                    ActionUtil.popupAdd(popup, "violatonAccepted", v, GuiConstants.approve() + " \"" + GuiConstants.getInstance().translate(v) + "\"" + title);
                }
            }

            return popup.getPopupMenu();
        }

        return null;
    }

}
