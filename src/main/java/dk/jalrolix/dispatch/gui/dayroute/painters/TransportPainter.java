/*
 * Draws one transport segment inside the given rectangle. Driving time at the top is coloured by
 * distance quality, and the bottom ptime pixels are dark green. A white dashed centre line, black
 * side edges, and a "?" when the quality is Unknown complete it. Opacity is scaled by the current
 * composite and restored at the end.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.location.GeoDistanceQuality;
import dk.jalrolix.dispatch.location.Transport;
import dk.jalrolix.dispatch.location.TransportStatus;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class TransportPainter {

    public static void paintTransport(Graphics2D g2, Rectangle size, int ptime, Transport transport) {

        Composite c = g2.getComposite();
        // Nests within existing transparency, e.g. inside a 0.5 composite the segment uses 0.3; a
        // composite that is not an AlphaComposite counts as fully opaque, giving 0.6.
        float alpha = 0.6f * (c instanceof AlphaComposite ? ((AlphaComposite) c).getAlpha() : 1f);
        AlphaComposite composite = AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, alpha);
        g2.setComposite(composite);

        // The reported quality counts only when the status is UPDATED; otherwise the segment is
        // drawn as Approximated.
        GeoDistanceQuality quality = transport.getStatus() == TransportStatus.UPDATED ? transport.getQuality() : GeoDistanceQuality.Approximated;
        switch (quality) {
            case Unknown:
                g2.setColor(Color.RED);
                break;
            case Approximated:
            case BeeLine:
                g2.setColor(new Color(200, 100, 100));
                break;
            case RoadMap:
                g2.setColor(Color.GRAY);
                break;
        }

        // ptime is taken in pixels from the bottom; e.g. height 50 and ptime 10 give 40 pixels of
        // quality colour over 10 of dark green.
        int drive = size.height - ptime;
        g2.fillRect(size.x, size.y, size.width, drive);
        g2.setColor(Color.GREEN.darker().darker());
        g2.fillRect(size.x, size.y + drive, size.width, ptime);

        int middle = size.x + size.width / 2;
        // dashed center line
        g2.setColor(Color.WHITE);
        int y = 1;
        // Dashes are 4 pixels long every 7 pixels starting 1 pixel down, the last one cut at the
        // bottom; e.g. height 17 gives dashes at 1, 8 and 15, the last 2 pixels long.
        while (y < size.height) {
            g2.fillRect(middle - 1, size.y + y, 2, Math.min(size.height - y, 4));
            y += 7;
        }

        g2.setColor(Color.black);
        // The minus one keeps both edge lines inside the rectangle, since drawLine includes its
        // end points.
        g2.drawLine(size.x, size.y, size.x, size.y + size.height - 1);
        g2.drawLine(size.x + size.width - 1, size.y, size.x + size.width - 1, size.y + size.height - 1);

        if (quality == GeoDistanceQuality.Unknown) {
            g2.setColor(Color.black);
            g2.drawString("?", size.x + 3, size.y + 11);
        }
        g2.setComposite(c);
    }

}
