/*
 * Draws the date header over a route summary. It has one column per day from "from" to "to"
 * inclusive, placed right of RouteSummary's header width. The shown period follows the
 * DateSpanController through its listener. Dragging with the mouse shifts the span in the
 * controller and keeps its length, which in turn repaints this header. getXfromDate and
 * getDateOnScreen share the same per-day pixel width, so painting and hit-testing agree.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import static java.time.temporal.ChronoUnit.DAYS;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * A component for showing a date period at the top of a workplan.
 */
public class RouteSummaryDatePanel extends JComponent {


    protected LocalDate from=LocalDate.now();
    /**
     * Shows 29 days from today until the controller sends a span.
     */
    protected LocalDate to=from.plusDays(28);

    DateTimeFormatter format= DateTimeFormatter.ofPattern("dd/MM");
    private DateSpanController dateSpanController;


    public RouteSummaryDatePanel(ServiceManager serviceManager, DateSpanController dateSpanController) {
        this.dateSpanController=dateSpanController;
        // Applies every span change, whatever its source, including drags from this panel.
        dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
            @Override
            public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
                setPeriod(from,to);
            }
        });
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
    }

    /**
     * Press records the screen point and the controller's current start. Drag measures how many
     * day columns lie between the press and the pointer, and moves the start back by that many.
     * For example, an anchor of 10 March dragged three columns right gives a start of 7 March.
     * Both points use screen x, so the component's own screen position mostly cancels out in the
     * difference.
     */
    MouseAdapter mouseListener=new MouseAdapter() {
        private Point pressedPointOnScreen;
        private LocalDate anchorDate;
        @Override
        public void mousePressed(MouseEvent e) {
            pressedPointOnScreen=new Point(e.getXOnScreen(), e.getYOnScreen());
            anchorDate=dateSpanController.getFrom();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            LocalDate currentDate=getDateOnScreen(e.getXOnScreen());
            LocalDate pressedDate=getDateOnScreen((int)pressedPointOnScreen.getX());
            LocalDate newFrom=anchorDate.minusDays(DAYS.between(pressedDate,currentDate));
            // Keeps the current span length, so the end moves by the same number of days as the
            // start.
            long days = DAYS.between(dateSpanController.getFrom(),dateSpanController.getTo());
            dateSpanController.setDateSpan(newFrom, newFrom.plusDays(days),this);
        }
    };


    /**
     * Set the period that is shown.
     *
     * @param from
     * @param to
     */
    public void setPeriod(LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
        repaint();

    }

    /**
     * Find the date shown at a horizontal position.
     *
     * @param xOnScreen
     * @return
     */
    protected LocalDate getDateOnScreen(int xOnScreen) {
        // Usable width is split across the inclusive day count. For example, width 1000, header
        // 200 and a 10-day span give 80 px per day, and x = 370 maps to 170/80 = 2.125, which
        // truncates to from + 2.
        double dayWidth=(getWidth()-RouteSummary.getHeaderWidth())/(1.0+DAYS.between(from,to));
        LocalDate t = from.plusDays((long)(((xOnScreen-RouteSummary.getHeaderWidth())/dayWidth)));
        return t;
    }

    /**
     * Returns the left edge of the column for day, moved back by add whole columns. With add = 1
     * this is the previous column's edge, so x1 - x2 in paintComponent is one column width.
     */
    public int getXfromDate(LocalDate day, int add) {
        double dayWidth = (getWidth() - RouteSummary.getHeaderWidth()) / (1.0 + DAYS.between(from, to));
        long diff = DAYS.between(from, day);
        return (int) ((diff - add) * dayWidth) + RouteSummary.getHeaderWidth();
    }

    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Font font=g2.getFont();

        g2.setClip(new Rectangle(this.getSize()));

        Rectangle r=new Rectangle(this.getSize());
        g2.setColor(new Color(225,225,225));
        g2.fill(r);


        // Each column's labels shrink with its width. Below 25 px the day name is one letter, and
        // below 75 px it is three. Below 18 px no date is drawn, and below 30 px only the day of
        // the month from "dd/MM" is kept.
        for (LocalDate day=from;!day.isAfter(to);day=day.plusDays(1)) {
            int x1=getXfromDate(day,0);
            int x2=getXfromDate(day,1);
            int delta=x1-x2;

            DayOfWeek dayOfWeek=day.getDayOfWeek();
            GregorianCalendar gc = TimeUtility.asGregorian(day);
            String weekTitle=GuiConstants.week(gc.get(Calendar.WEEK_OF_YEAR));
            String dayTitle= LocaleTerms.getDayName(dayOfWeek, true);
            String dateTitle=format.format(day);
            if (delta<25) {
                dayTitle=dayTitle.substring(0,1);
            } else if (delta<75) {
                dayTitle=dayTitle.substring(0,3);
            }

            if (delta<18) {
                dateTitle="";
            } else if (delta<30) {
                dateTitle=dateTitle.substring(0,2);
            }

            int y=11;
            // Month, year and week number are drawn only above Wednesdays, so they appear once per
            // week.
            if (dayOfWeek == DayOfWeek.WEDNESDAY) {
                g2.setFont(new Font("dialog", Font.BOLD, 11));
                g2.drawString(day.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault())+" "+day.getYear(), x1, y);
                g2.setFont(new Font("dialog", Font.BOLD, 11));
                g2.drawString(weekTitle,x1+7,y+12);
            }
            y+=24;
            int width=g.getFontMetrics().stringWidth(dayTitle);
            g2.setColor(Color.BLACK);
            g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 10));
            // Centres the text in the column using its measured width.
            g2.drawString(dayTitle,x1+(delta-width)/2,y);
            y+=11;
            g2.setFont(new Font(g2.getFont().getFontName(), Font.PLAIN, 9));
            width=g.getFontMetrics().stringWidth(dateTitle);
            g2.drawString(dateTitle,x1+(delta-width)/2,y);


        }

        // Restores the caller's font after drawing with the derived fonts.
        g2.setFont(font);

    }
}
