/*
 * Draws a boxed capital letter, taken from the mover description, in the lower right of visits
 * marked as moved, and uses the moved attribute as tooltip text.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitMoved;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class BookedByPainter extends AbstractIconPainter<ServiceVisit> {

  private ServiceVisitMoved attribute = new ServiceVisitMoved();

  public BookedByPainter(ServiceManager serviceManager) {
    super(serviceManager, ResourceTooltip.Type.BookedBy);
  }

  @Override
  public boolean isVisible(ServiceVisit r, boolean selected) {
    // Only visits marked as moved get the icon.
    return MovedBy.isMarkedMovedBy(r);
  }

    @Override
    public Rectangle myPaintIcon(Graphics2D g2, ServiceVisit v, Rectangle rectangle, int iconOffset) {
        
      // substring(0, 1) needs a mover description of at least one character.
      String info = ServiceVisitMoved.getMoverDescription(v).substring(0, 1).toUpperCase();
      Font f = g2.getFont();
      g2.setFont(f.deriveFont(Font.BOLD, 11));
      Rectangle2D b = g2.getFont().getStringBounds(info, g2.getFontRenderContext());
      
      // Right-aligns the letter, shifted left by the offset and 2 px: x 100, width 200, text width
      // 7, offset 10 give 100 + 200 − 7 − 10 − 2 = 281.
      int x = (int)(rectangle.getX() + rectangle.getWidth() - b.getWidth() - iconOffset) - 2;
      // The box starts 3 px left of the text and ends 2 px above the bottom edge.
      Rectangle r = new Rectangle( x - 3, (int)rectangle.getMaxY() - (int)b.getHeight() - 2, (int)b.getWidth() + 3, (int)b.getHeight());
      Color color = g2.getColor();
      g2.setColor(Color.WHITE);
      g2.fill(r);
      g2.setColor(Color.BLACK);
      g2.draw(r);
      g2.drawString(info, x - 1,  (int)rectangle.getMaxY() - 3);
      // Font and color are restored so the next painter draws with the caller's settings.
      g2.setFont(f);
      g2.setColor(color);
      // Reported bounds reach 4 px further left than the box, so the offset also adds a 4 px gap
      // before the next icon.
      return new Rectangle( (int)r.getX() - 4, (int)r.getY(), (int)r.getWidth() + 4, (int)r.getHeight());
    }

    @Override
    public String getTooltipText(ServiceVisit v)
    {
      return attribute.getAttribute(v);
    }
}
