/*
 * Marks master and slave service visits with a boxed letter at the bottom-right of the cell and
 * explains the link in the tooltip. The letter is the capitalised first letter of the translated
 * master or slave label. The tooltip resolves the linked visits through the route calendar and
 * names their routes.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.attributes.RouteName;
import dk.jalrolix.dispatch.version.ResourceReference;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.stream.Collectors;

public class MasterSlavePainter extends AbstractIconPainter<ServiceVisit> {

	public MasterSlavePainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.MasterSlave);
	}

	@Override
	public boolean isVisible(ServiceVisit r, boolean selected) {
		return SlaveVisitRule.isMasterOrSlaveVisit(r);
	}

	@Override
	protected Rectangle myPaintIcon(Graphics2D g2, ServiceVisit v, Rectangle rectangle, int iconOffset) {
		String info = getSymbol(v);
		
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD, 11));
		// The box is sized from the text bounds in the 11-point bold font, so the text must be
		// measured after that font is set.
		Rectangle2D b = g2.getFont().getStringBounds(info, g2.getFontRenderContext());
		
		// Example: a cell at x 0 with width 100 and bottom 20, offset 0 and text 8 by 13 gives x
		// 90. The box is then at (87, 5), sized 11 by 13. The returned bounds widen it 4 pixels to
		// the left, giving (83, 5, 15, 13).
		int x = (int) (rectangle.getX() + rectangle.getWidth() - b.getWidth() - iconOffset) - 2;
			
		Rectangle r = new Rectangle(x - 3, (int) rectangle.getMaxY() - (int)b.getHeight() - 2, (int)b.getWidth() + 3, (int)b.getHeight());	
		Color color = g2.getColor();
		g2.setColor(Color.WHITE);
		g2.fill(r);
		g2.setColor(Color.BLACK);
		g2.draw(r);
		g2.drawString(info, x - 1, (int) rectangle.getMaxY() - 3);
		g2.setFont(f);
		g2.setColor(color);
		return new Rectangle((int)r.getX() - 4, (int)r.getY(), (int)r.getWidth() + 4, (int)r.getHeight());
	}

	protected String getSymbol(ServiceVisit v) {
		String s = SlaveVisitRule.isMasterVisit(v) ? GuiConstants.masterVisit() : GuiConstants.slaveVisit();
		return s.substring(0,  1).toUpperCase();
	}

	@Override
	public String getTooltipText(ServiceVisit v) {
		RouteName name = new RouteName();
		String type;
		if (SlaveVisitRule.isMasterVisit(v)) {
			type = "<b>" + GuiConstants.masterVisit() + "</b>";
			// For a master, each slave reference is resolved to its visit, then to that visit's
			// route, and each route name becomes a list item.
			type += "<p><p>" + GuiConstants.slaveVisit() + " " + GuiConstants.on() + " " + GuiConstants.route().toLowerCase() + ": <ul><li>" + SlaveVisitRule.getSlaves(v).stream().map(ResourceReference::getReferenceId).map(serviceManager.getRouteCalendar()::getResource).map(ServiceVisit::getRouteId).map(serviceManager.getRouteService()::getResource).map(name::getAttribute).collect(Collectors.joining("<li>")) + "</ul>";
		} else {
			type = "<b>" + GuiConstants.slaveVisit() + "</b>";
			// For a slave, the single master visit is resolved and its route is named.
			ServiceVisit master = serviceManager.getRouteCalendar().getResource(SlaveVisitRule.getMasterVisit(v));
			Route r = serviceManager.getRouteService().getResource(master.getRouteId());
			type += "<p><p>" + GuiConstants.masterVisit() + " " + GuiConstants.on() + " " + GuiConstants.route().toLowerCase() + ": <ul><li>" + name.getAttribute(r) + "</ul>";
		}
		return "<html>" + type + "</html>";
	}
}
