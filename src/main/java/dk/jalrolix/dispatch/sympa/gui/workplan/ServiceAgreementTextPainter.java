/*
 * Draws the text inside a trip's box on the work plan, and a small badge for agreements visited
 * every n weeks. paintText writes a name line from SympaTripDescription. Below it goes a detail
 * line from ServiceAgreementDescription, followed by the trip's date range. A "?" replaces both
 * lines when the trip has no agreement. Each method saves and restores the Graphics2D state it
 * changes.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.type.ActivityTypeService;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementDescription;
import dk.jalrolix.dispatch.sympa.attributes.SympaTripDescription;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.time.format.DateTimeFormatter;

public class ServiceAgreementTextPainter {

    static int FREQUENCE_BORDER_CORNER=4;
    private static Color LABEL_COLOR=new Color(30,30,30);

    DateTimeFormatter formatter =DateTimeFormatter.ofPattern("dd/MM");
    private ActivityTypeService activitytypeService;


    public ServiceAgreementTextPainter(ActivityTypeService activitytypeService) {
        this.activitytypeService = activitytypeService;
    }

    /**
     * The text that describes a service agreement. Also show the time span.
     * 
     * @param g2
     * @param visitColor
     * @param trip
     * @param size
     */
    public void paintText(Graphics2D g2, Color visitColor, Trip trip, Rectangle size) {
        Font font=g2.getFont();
        Color c = g2.getColor();


        ServiceAgreement sa = trip.getServiceAgreement();

        // Uses a new attribute object on each call, built with the activity type service.
        String name=sa!=null? new SympaTripDescription(activitytypeService).getAttribute(sa).toString():"?";

        String time=getTime(trip);

        String details=sa!=null?new ServiceAgreementDescription().getAttribute(sa).toString()+" "+ time:"?";


        int iconOffset=0;


        g2.setColor(LABEL_COLOR);
        g2.setFont(new Font("dialog", Font.PLAIN, 12));
        // Baselines 12 and 27 px below the box top put the name and details on two lines.
        g2.drawString(name,size.x+2 ,size.y+12);
        g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 10));
        g2.drawString(details,size.x+2+iconOffset ,size.y+27);

        g2.setFont(font);
        g2.setColor(c);



    }

    /**
     * Determine a time span
     * 
     * @param trip
     * @return
     */
    private String getTime(Trip trip) {
        // Formats both ends as "dd/MM", with the end inclusive. A 2-day trip from 3 March gives
        // "03/03 - 04/03".
        return formatter.format(trip.getFrom())+" - "+formatter.format(trip.getTo());
    }

    /**
     * Paint the visit frequency icon. This is an icon showing visit frequency.
     * 
     * @param g2
     * @param visitColor
     * @param sa
     * @param size
     * @return
     */
    public int paintFrequencyIcon(Graphics2D g2, Color visitColor, ServiceAgreement sa, Rectangle size) {
        Color currentColor = g2.getColor();
        Shape currentClip = g2.getClip();


        VisitFrequency freq = sa!=null ? sa.getVisitFrequency() : null;
        if (freq != null && freq.getKind() == VisitFrequency.Kind.EveryNthWeek) {

            Stroke stroke = g2.getStroke();
            g2.setStroke(new BasicStroke(1.f));
            int fr = 10;
            int fx = size.x + 1;
            int fy = size.y + 18;
            g2.setColor(visitColor.brighter());

            // Draws a 10 px rounded square at the box's left edge, filled with a lighter shade of
            // the visit colour and outlined in grey.
            g2.fillRoundRect(fx, fy - 1, fr, fr, FREQUENCE_BORDER_CORNER, FREQUENCE_BORDER_CORNER);
            g2.setColor(Color.gray);

            g2.drawRoundRect(fx, fy - 1, fr, fr, FREQUENCE_BORDER_CORNER, FREQUENCE_BORDER_CORNER);
            g2.setFont(new Font("dialog", Font.BOLD, 7));
            // Shows n from "every n weeks" in 7 pt bold black inside the badge.
            String ftext = String.format("%d", freq.every());
            g2.setColor(Color.black);
            g2.drawString(ftext, fx + 3, fy + 7);
            g2.setClip(currentClip);
            g2.setStroke(stroke);
            g2.setColor(currentColor);

            return fr;
        }
        return 0;
    }

}
