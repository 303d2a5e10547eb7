/*
 * Paints a small planning button on a day-route header and, when clicked, runs a planning
 * operation for that route. The constructor fixes the operation method, a fallback text symbol, an
 * optional image loaded from a resource name, and a help key. paintSymbol draws the image when one
 * was loaded; otherwise it draws a filled box with the symbol, and subclasses choose the box
 * colour through getFillColor. Visibility depends on the "showAssistent" filter, and the tooltip
 * shows help text only while the "showHelp" filter is on. Subclasses narrow visibility, for
 * example with isStash.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.command.Command;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisitDayController;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.language.HelpConstants;
import dk.jalrolix.dispatch.gui.tabs.PlanningSuggestionTableToolbar;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningOperationMethod;
import dk.jalrolix.dispatch.planning.PlanningSuggestion;
import dk.jalrolix.dispatch.route.RouteUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Optional;

public abstract class PlanningAbstractPainter extends AbstractIconPainter<DayRouteHeader> {
	private PlanningOperationMethod method;
	private String symbol;
	/**
	 * Null when no image name was given, in which case paintSymbol falls back to drawing the
	 * symbol in a box.
	 */
	private BufferedImage icon;
	private String helperKey;

	
	public PlanningAbstractPainter(ServiceManager serviceManager, ResourceTooltip.Type type, PlanningOperationMethod method, String symbol, String icon, String helperKey) {
		super(serviceManager, type);
		this.method = method;
		this.symbol = symbol;
		this.icon = icon != null ? ImageUtil.readImage(icon) : null;
		this.helperKey = helperKey;
	}

    /**
     * False when the header has no route id or the route service returns no resource for it;
     * otherwise the answer is RouteUtil.isStash applied to that resource.
     */
    protected boolean isStash(DayRouteHeader dayRouteHeader) {
		return Optional.ofNullable(dayRouteHeader.getRouteId())
				.map(serviceManager.getRouteService()::getResource)
				.map(RouteUtil::isStash)
				.orElse(false);
	}
	@Override
	public String getTooltipText(DayRouteHeader r) {
		// When the help filter is off, null is returned, so no tooltip is shown.
		if (serviceManager.isFilterEnabled("showHelp")) {
			return HelpConstants.getHelpText("ASSISTANT", helperKey);
		}
		return null;
	}		
	
	@Override
	public boolean isVisible(DayRouteHeader dayRouteHeader, boolean selected) {
		// A null header is never shown, even with the assistant filter on.
		return  serviceManager.isFilterEnabled("showAssistent") && dayRouteHeader != null;
	}



	@Override
	protected Rectangle myPaintIcon(Graphics2D g2, DayRouteHeader r, Rectangle size, int iconOffset) {
		// The image path of paintSymbol sets an alpha composite, so the previous composite is put
		// back here to keep it out of later painting.
		Composite old = g2.getComposite();
		Rectangle rectangle = paintSymbol(g2, size, iconOffset);
		g2.setComposite(old);
		return rectangle;
	}


	protected Rectangle paintSymbol(Graphics2D g2, Rectangle size, int iconOffset) {
		int dim = 18;
		int x = iconOffset + size.x + 2;
		// Keeps the 18-pixel square bottom-aligned in the area: with height 24, dh is 6 and y is
		// size.y+5. dh never drops below -15, so in a very short area the square sits at most 16
		// pixels above size.y.
		int dh = Math.max(size.height - dim, -dim+3);
		int y = size.y + dh - 1;		
		if (icon != null) {
			Rectangle r = new Rectangle(x, y, dim, dim);
			// Alpha 1 draws the image fully opaque.
			paintIcon(g2, icon, r, 1/1f);
			g2.setColor(Color.black);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect(x+1, y+1, dim-2, dim-2);
			// On the image path, the returned hit area is two pixels wider than the drawn square.
			return new Rectangle(x, y, dim+2, dim);
		}
		
		g2.setColor(getFillColor());
		// Without an image, the box is inset 2 pixels on every side, which leaves a 14-pixel
		// square.
		g2.fillRect(x + 2, y + 2, dim-4, dim-4);
		g2.setColor(Color.black);
		g2.drawRect(x + 2, y + 2, dim-4, dim-4);
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.PLAIN, 13));
		g2.drawString(symbol, x+5, y+dim - 4);
		// Puts the caller's font back so the 13-point font does not carry over to later drawing.
		g2.setFont(f);
		return new Rectangle(x, y, dim, dim);
	}


	private void paintIcon(Graphics2D g2, Image image, Rectangle r, float alpha) {
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(image, (int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight(), null);
	}

	protected Color getFillColor() {
		return Color.white;
	}


	@Override
	public boolean isClicked(MouseEvent event, DayRouteHeader drh) {
		// Only the visit controllers whose header has the same route id as the clicked header
		// become selected; all others are set to unselected.
		serviceManager.getVisitControllers().stream()
			.forEach(vc -> {
				boolean selected =vc.getDayRouteHeader().getRouteId().equals(drh.getRouteId());
				vc.setSelectionMode(selected ? DisplayedVisitDayController.SelectionMode.Selected : DisplayedVisitDayController.SelectionMode.UnSelected);
			});
		// Clears any focused command and planning suggestion and switches off the running and
		// paused planning filters before the operation is started.
		serviceManager.focusCleared(Command.class);
		serviceManager.focusCleared(PlanningSuggestion.class);
		serviceManager.setFilter(new Filter("planningRunning", false, false));
		serviceManager.setFilter(new Filter("planningPaused", false, false));
		PlanningSuggestionTableToolbar.runOperation(serviceManager.getPlanningOperation(), method, true, serviceManager);
		return true;
	}
}
