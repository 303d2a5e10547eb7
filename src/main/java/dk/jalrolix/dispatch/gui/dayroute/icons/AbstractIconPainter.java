/*
 * Base for painters that draw a small icon on a resource's area and later answer tooltips for it.
 * paintIcon applies an opacity, lets the subclass draw through myPaintIcon, and records each
 * returned rectangle against its resource. getTooltip finds a recorded rectangle that contains the
 * mouse point and wraps its resource in a ResourceTooltip whose text, popup and click checks call
 * the overridable hooks. The returned offset grows by each drawn icon's width, so several painters
 * called in turn place their icons side by side.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JPopupMenu;

public abstract class AbstractIconPainter<R extends AbstractResource>
    implements ResourceTooltip.ResourceTooltipProvider<R> {

  protected ServiceManager serviceManager;
  protected boolean showViolations = true;
  /**
   * Rectangle compares by value, so painting at the same bounds replaces the entry; when
   * rectangles overlap, HashMap order decides which match is found first.
   */
  private Map<Rectangle, R> iconRectangles = new HashMap<>();

  private ResourceTooltip.Type type;

  public AbstractIconPainter(ServiceManager serviceManager, ResourceTooltip.Type type) {
    this.serviceManager = serviceManager;
    this.type = type;
  }

  public ResourceTooltip.Type getType() {
    return type;
  }

  public void clear() {
    this.iconRectangles.clear();
  }

  /**
   * By default every resource gets an icon.
   */
  public boolean isVisible(R r, boolean selected) {
    return true;
  }

  /**
   * Returns the drawn bounds, or null when nothing was drawn, which records nothing and leaves the
   * offset unchanged.
   */
  protected abstract Rectangle myPaintIcon(
      Graphics2D g2, R r, Rectangle size, int iconOffset);

  public int paintIcon(Graphics2D g2, R r, Rectangle size, int iconOffset, boolean selected) {
    return paintIcon(g2, r, size, iconOffset, selected, 1f);
  }

  public int paintIcon(Graphics2D g2, R r, Rectangle size, int iconOffset, boolean selected, float opaticy) {
    if (isVisible(r, selected)) {
      Composite old = g2.getComposite();
      // Opacity multiplies any existing alpha: 0.5 over a composite with alpha 0.8 paints at 0.4.
      float alpha = opaticy * (old instanceof AlphaComposite ? ((AlphaComposite) old).getAlpha() : 1f);
      AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
      g2.setComposite(composite);
      Rectangle rec = myPaintIcon(g2, r, size, iconOffset);
      // Restored so later drawing on the same Graphics2D is not faded.
      g2.setComposite(old);
      if (rec != null) {
        this.iconRectangles.put(rec, r);
        // With offset 10 and an icon 14 wide, the next painter starts at 24.
        return iconOffset + (int) rec.getWidth();
      }
    }
    return iconOffset;
  }

  @Override
  public ResourceTooltip<R> getTooltip(MouseEvent event) {
    // Text, popup and click check are suppliers, so they are computed only when the tooltip asks;
    // the click check keeps this mouse event.
    return this.iconRectangles.entrySet().stream()
        .filter(e -> e.getKey().contains(event.getPoint()))
        .map(e -> e.getValue())
        .filter(Objects::nonNull)
        .findFirst()
        .map(r -> new ResourceTooltip<>(this.type, r, () -> getTooltipText(r), () -> getPopup(r), () -> isClicked(event, r)))
        .orElse(null);
  }

  /**
   * Defaults: no text, no popup and never clicked; subclasses override as needed.
   */
  public String getTooltipText(R r) {
    return null;
  }

  public JPopupMenu getPopup(R r) {
    return null;
  }

  public boolean isClicked(MouseEvent event, R r) {
    return false;
  }
}
