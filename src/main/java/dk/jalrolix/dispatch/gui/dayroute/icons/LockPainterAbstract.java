/*
 * Shared drawing for padlock icons. Subclasses decide when a lock shows, whether it warns and how
 * opaque it is, then call myPaintLock to draw it in the cell's bottom-right corner.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public abstract class LockPainterAbstract<R extends AbstractResource> extends AbstractIconPainter<R> {

	public LockPainterAbstract(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.Lock);
	}
	
	protected Rectangle myPaintLock(Graphics2D g2, Rectangle size, int iconOffset, boolean warning, double opaticy) {
		int lockdx = 11;
		int lockdy = 9;
		// Anchored to the bottom-right and moved left by iconOffset: for a 100x20 cell at (0,0)
		// with offset 0, the lock is drawn at x 86, y 9.
		int lockx = size.x + size.width - iconOffset - lockdx - 3;
		int locky = size.y + size.height - 11;

		Composite old = g2.getComposite();
		// The requested opacity is multiplied by the alpha already in effect, so 0.30 inside a
		// 0.5-alpha painting gives 0.15. A composite that is not an AlphaComposite counts as alpha
		// 1.
		float alpha = ((float)opaticy) * (old instanceof AlphaComposite ? ((AlphaComposite)old).getAlpha() : 1f);
		AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2.setComposite(composite);
		
		paintLock(g2, lockx, locky, lockdx, lockdy, warning ? Color.RED : Color.LIGHT_GRAY);
		g2.setComposite(old);
		// The returned bounds start 2 pixels left of the body and are 17 pixels wide.
		return new Rectangle(lockx - 2, locky, lockdx + 6, lockdy);
	}

	private void paintLock(Graphics2D g2, int lockx, int locky, int lockdx, int lockdy, Color color) {
		Stroke stroke = g2.getStroke();
		g2.setColor(new Color(92, 51, 23));
		g2.setStroke(new BasicStroke(1));
		g2.setColor(color);
		g2.fillRect(lockx, locky, lockdx, lockdy);
		g2.setColor(Color.black);
		// The shackle is the upper half of a 7-pixel circle starting 3 pixels above the body. The
		// two lines below form the keyhole at the body's centre.
		g2.drawArc(lockx + 2, locky - 3, lockdy - 2, lockdy - 2, 0, 180);
		g2.drawRect(lockx, locky, lockdx, lockdy);
		g2.drawLine(lockx + lockdx/2, locky + lockdy/2 - 1, lockx + lockdx/2, locky + lockdy/2 + 1);
		g2.drawLine(lockx + lockdx/2 - 1, locky + lockdy/2 + 1, lockx + lockdx/2 + 1, locky + lockdy/2 + 1);
		g2.setStroke(stroke);
	}
}
