/*
 * Marks online service visits with a small icon drawn at 80% opacity near the bottom-right of the
 * visit's area. Video mode gets a camera shape and Telephone mode a handset shape. The tooltip
 * names the mode. For Video visits, getPopup offers one menu item that opens the visit's link in
 * the default browser, only when the property service enables links and the visit has a link. Each
 * method looks up the mode again through VisitMode.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.gui.login.DefaultBrowser;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Service visits that are taken online / by phone are marked with a video camera / telephone icon. For video
 * visits, the pop-up offers to open the meeting link in the default browser.
 */
public class VideoPainter extends AbstractIconPainter<ServiceVisit>
{
    public VideoPainter(ServiceManager serviceManager)
    {
        super(serviceManager, ResourceTooltip.Type.Video);
    }

    @Override
    public boolean isVisible(ServiceVisit r, boolean selected)
    {
        // Visibility depends only on VisitMode.isOnline; the selection flag is ignored.
        return VisitMode.isOnline(r);
    }

    @Override
    public Rectangle myPaintIcon(Graphics2D g2, ServiceVisit r, Rectangle size, int iconOffset)
    {
        final int width = 10;
        final int height = 10;
        // width2 is the width of the camera's lens triangle, drawn to the right of the body.
        final int width2 = 5;

        final int type = AlphaComposite.SRC_OVER;
        // SRC_OVER at 0.8 alpha lets the view underneath show through; the previous composite is
        // restored before returning.
        AlphaComposite composite = AlphaComposite.getInstance(type, 0.8f);
        Composite old = g2.getComposite();
        g2.setComposite(composite);

        Polygon p = new Polygon();
        // The left edge leaves room for body and lens plus a 2 px margin inside iconOffset.
        // Example: x 0, width 300, offset 20 gives 300-2-20-10-5 = 263.
        int mailx = size.x + size.width - 2 - iconOffset - width - width2;
        // The top is 14 px above the area bottom, so the 10 px icon ends 4 px above it.
        int maily = size.y + size.height - 14;

        if (VisitMode.getVisitMode(r).getMode() == VisitMode.Mode.Video)
        {
            // The lens triangle's tip touches the body's right edge at mid-height and opens
            // rightward across width2. It is drawn first, so the body rectangle covers the
            // overlap.
            p.addPoint(mailx + width - 1, maily + height / 2);
            p.addPoint(mailx + width - 1 + width2, maily);
            p.addPoint(mailx + width - 1 + width2, maily + height);
            g2.setColor(Color.white);
            g2.fillPolygon(p);
            g2.setColor(Color.black);
            g2.drawPolygon(p);

            g2.setColor(Color.white);
            g2.fillRect(mailx, maily, width, height);
            g2.setColor(Color.black);
            g2.drawRect(mailx, maily, width, height);
        }
        else if (VisitMode.getVisitMode(r).getMode() == VisitMode.Mode.Telephone)
        {
            // The handset shape is shifted one pixel left, and the returned rectangle uses this
            // shifted x.
            mailx--;

            // An eight-point handset outline runs from 4 px left of the base to 5 px right of it
            // and rises 2 px above the icon top. The base rectangle is drawn over it afterwards.
            p.addPoint(mailx - 4, maily - 2);
            p.addPoint(mailx + width + 5, maily - 2);
            p.addPoint(mailx + width + 5, maily + height / 2 + 1);

            p.addPoint(mailx + width + 1, maily + height / 2 + 1);
            p.addPoint(mailx + width + 1, maily + 2);
            p.addPoint(mailx, maily + 2);
            p.addPoint(mailx, maily + height / 2 + 1);

            p.addPoint(mailx - 4, maily + height / 2 + 1);
            g2.setColor(Color.white);
            g2.fillPolygon(p);
            g2.setColor(Color.black);
            g2.drawPolygon(p);

            g2.setColor(Color.white);
            g2.fillRect(mailx + 1, maily + 2, width, height - 1);
            g2.setColor(Color.black);
            g2.drawRect(mailx + 1, maily + 2, width, height - 1);

            // Four 2x2 squares form the keypad.
            g2.drawRect(mailx + 4, maily + 5, 1, 1);
            g2.drawRect(mailx + 7, maily + 5, 1, 1);
            g2.drawRect(mailx + 4, maily + 8, 1, 1);
            g2.drawRect(mailx + 7, maily + 8, 1, 1);
        }

        g2.setComposite(old);
        // The same width + width2 + 8 area is reported for both shapes, and also when neither
        // shape was drawn.
        return new Rectangle(mailx, maily, width + width2 + 8, height);
    }

    public String getTooltipText(ServiceVisit r)
    {
        VisitMode m = VisitMode.getVisitMode(r);
        if (m.getMode() == VisitMode.Mode.Video)
        {
            return "Online-møde";
        }
        else if (m.getMode() == VisitMode.Mode.Telephone)
        {
            return "Telefonmøde";
        }
        // Other modes get no tooltip.
        return null;
    }

    /**
     * Returns a pop-up menu to open the meeting link.
     */
    @Override
    public JPopupMenu getPopup(ServiceVisit r)
    {
        boolean enableLink = VisitMode.isLinkEnabled(serviceManager.getPropertyService());

        if (enableLink)
        {
            if (VisitMode.getVisitMode(r).getMode() == VisitMode.Mode.Video)
            {
                String link = VisitMode.getVisitLink(r);
                if (link != null)
                {
                    // The JMenu only serves as a container; its popup menu is what gets returned.
                    JMenu popup = new JMenu();
                    JMenuItem item = new JMenuItem("Åben link");
                    // The lambda captures the link as it was when the menu was built.
                    item.addActionListener(e -> {
                        DefaultBrowser b = new DefaultBrowser();
                        b.browse(link);
                    });
                    popup.add(item);
                    return popup.getPopupMenu();
                }
            }
        }

        return null;
    }

}
