package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.gui.dayroute.icons.ViolationPainterRoute;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.prefs.Preferences;

public class HeaderPainter {


	private ViolationPainterRoute violationPainter;
	/**
	 * The font size lives under the RouteSummary node, so one persisted value applies to every
	 * header.
	 */
	private static Preferences pref=LocalPreferences.userAndProductRoot().node(RouteSummary.class.getName());
	
	/**
	 * @return the value of the field head font size
	 */
	protected static int getHeaderFontSize() {
		return pref.getInt("fontSize", 12);
	}

	/**
	 * @param size - the new value for the field header font size
	 */
	protected static void setHeaderFontSize(int size) {
		// The value is clamped to 5..20. For example, 25 is stored as 20 and 3 as 5.
		pref.putInt("fontSize", Math.min(Math.max(5, size), 20));
		
	}


	public HeaderPainter(ServiceManager serviceManager, Map<String, Rectangle> violationsTooltips){
		this.violationPainter = new ViolationPainterRoute(serviceManager);
	}

	public Rectangle paintHeader(Graphics2D g2, Route route, String title, String subTitle, Color routeColor, Rectangle size){


		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(routeColor);
		g2.fill(size);
		g2.setColor(Color.BLACK);
		g2.draw(size);

		//clip to the field, so nothing is painted outside of it
		g2.setClip(size);
		Font f = g2.getFont();
		g2.setFont(f.deriveFont(Font.BOLD,getHeaderFontSize()));
		Rectangle2D b = g2.getFont().getStringBounds(title, g2.getFontRenderContext());


		// Two rows are used only if twice the title height plus 4 pixels fits. A title height of
		// 15 needs a header taller than 34.
		if ((b.getHeight()*2+4)<size.getHeight()){ //2 rows 
			// Example: a header 60 high with a title 15 high puts the title baseline at 25; the
			// subtitle goes 12 pixels lower.
			int y = (int) (size.getHeight()+b.getHeight())/3; // add to row, to center 2 rows
			y = Math.max(y,11); //make sure there is at least 1 pixel blank line above
			g2.drawString(title, 5, y);
			// The subtitle font is the header size divided by 1.2, so 12 becomes 10.
			g2.setFont(f.deriveFont(Font.PLAIN,getHeaderFontSize()/1.2f));
			g2.drawString(subTitle,5,y+12);
		}else{ //1row
			// The baseline is the vertical middle plus half the title height. The subtitle starts
			// 5 pixels past the end of the title.
			int y = (int) (size.getHeight()/2)+((int)b.getHeight())/2; 
			g2.drawString(title, 5, y);
			g2.setFont(f.deriveFont(Font.PLAIN,getHeaderFontSize()/1.2f));
			g2.drawString("("+subTitle.trim()+")", 10+(int)b.getWidth(), y);
		}
		// The original font is restored before painting icons, so later painting keeps it.
		g2.setFont(f);
		int iconOffset = 0;

		iconOffset += violationPainter.paintIcon(g2, route, size, iconOffset, true);


		return size;
	}
}
