/*
 * Base painter for an "i" info badge that appears only on the selected resource, at the right end
 * of its cell. Subclasses supply the resource type and keep this visibility rule and drawing
 * unless they override them.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public abstract class InfoPainterAbstract<R extends AbstractResource> extends AbstractIconPainter<R> {

    public InfoPainterAbstract (ServiceManager serviceManager) {
        super (serviceManager, ResourceTooltip.Type.Info);
    }


    @Override
    public boolean isVisible (R r, boolean selected) {
        // Unselected resources never show the badge.
        return selected;
    }

    @Override
    protected Rectangle myPaintIcon (Graphics2D g2, R r,
                                     Rectangle size, int iconOffset) {


        int dim = 15;
        // The 15-pixel circle's right edge sits one pixel inside the cell's right end, shifted
        // left by iconOffset.
        int mailx = size.x + size.width - 1 - iconOffset - dim;
        // Example: height 20 gives dh 3, so the circle ends two pixels above the bottom. For small
        // cells dh never drops below -12, so the circle may stick up above the cell by at most 12
        // pixels.
        int dh = Math.max (size.height - (dim + 2), - dim + 3);
        int maily = size.y + dh;

        AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f);

        Composite old = g2.getComposite ();
        g2.setComposite (composite);
        g2.setColor (Color.white);
        g2.fillArc (mailx, maily, dim, dim, 0, 360);
        g2.setComposite (old);
        g2.setColor (Color.black);
        Stroke s = g2.getStroke ();
        g2.setStroke (new BasicStroke (2f));
        g2.drawArc (mailx, maily, dim, dim, 0, 360);
        g2.setStroke (s);
        Font f = g2.getFont ();
        g2.setFont (f.deriveFont (Font.BOLD, 13f));
        // Draws a bold 13-point "i" near the circle's centre, with its baseline two pixels above
        // the circle's bottom.
        g2.drawString ("i", mailx + dim / 2 - 1, maily + dim - 2);
        g2.setFont (f);
        return new Rectangle (mailx, maily, dim, dim);
    }

}
