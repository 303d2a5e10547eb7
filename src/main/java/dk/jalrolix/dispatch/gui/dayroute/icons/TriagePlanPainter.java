/*
 * Paints a small bold "T" badge near the bottom-right of a service visit's area when the customer
 * has a triage level other than GREEN, and restores the font and colour it changes. The badge is
 * filled with a brightened colour for that level. The tooltip is HTML listing each triage plan of
 * the customer: the translated level name in bold, then a resource-group attribute in brackets.
 * When a plan has a "criterias" property, that JSON follows as headed bullet lists built by
 * getCriteriasAsHTML.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.TriagePlan;
import dk.jalrolix.dispatch.customer.TriagePlanUtil;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.resourcegroup.attributes.ResourceGroupAttribute;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriagePlanPainter extends AbstractIconPainter<ServiceVisit> {

	/**
	 * Maps each triage level to its badge fill; myPaintIcon brightens the looked-up colour before
	 * filling.
	 */
	private static Map<TriagePlan.Level, Color> colorMap = Map.of(TriagePlan.Level.GREEN, Color.GREEN, TriagePlan.Level.YELLOW, Color.YELLOW, TriagePlan.Level.RED, Color.RED); 
	
	public TriagePlanPainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.TriagePlan);
	}

	/**
	 * Hidden when the visit has no customer, when TriagePlanUtil finds no level, or when the level
	 * is GREEN, so a GREEN customer never gets a badge.
	 */
	public boolean isVisible(ServiceVisit r, boolean selected){
		if(r.getCustomer() == null)
			return false;
		TriagePlan.Level l = TriagePlanUtil.getLevel(r.getCustomer());
		return l != null && l != TriagePlan.Level.GREEN;
	}

	@Override
	public Rectangle myPaintIcon(Graphics2D g2, ServiceVisit v, Rectangle rectangle, int iconOffset) {
		String info = "T";
		Font f = g2.getFont();
		// The bold 11-point font is set before measuring, so the string bounds match what is
		// drawn; the caller's font is put back at the end.
		g2.setFont(f.deriveFont(Font.BOLD, 11.0f));
		Rectangle2D b = g2.getFont().getStringBounds(info, g2.getFontRenderContext());
		// Left edge of the text: the area's right edge, minus the text width, minus iconOffset for
		// icons already placed to the right, minus a 2 px margin. Example: x 100, width 200, text
		// width 7, offset 20 gives 100+200-7-20-2 = 271.
		int x = ((int)(rectangle.getX() + rectangle.getWidth() - b.getWidth() - iconOffset)) - 2;
		// The box starts 3 px left of the text and is 3 px wider, with its bottom 2 px above the
		// area's bottom.
		Rectangle r = new Rectangle(x - 3 , (int)rectangle.getMaxY() - (int)b.getHeight() - 2,(int)b.getWidth() + 3, (int)b.getHeight());
		
		TriagePlan.Level l = TriagePlanUtil.getLevel(v.getCustomer());
		Color color = g2.getColor();
		g2.setColor(colorMap.get(l).brighter());
		g2.fill(r);
		g2.setColor(Color.BLACK);
		g2.draw(r);
		// The baseline sits 3 px above the area bottom, and the text starts 2 px inside the box's
		// left edge.
		g2.drawString(info, x - 1, (int)rectangle.getMaxY() - 3);
		g2.setFont(f);
		g2.setColor(color);
		// The reported area reserves 4 extra pixels to the left of the badge.
		return new Rectangle((int)r.getX() - 4, (int)r.getY(), (int)r.getWidth() + 4, (int)r.getHeight());
	}
	
	@Override
	public String getTooltipText(ServiceVisit r) {
		// A new attribute reader over the resource group service is built on each call; it
		// supplies the bracketed text for each plan.
		ResourceGroupAttribute<TriagePlan> rg = new ResourceGroupAttribute<>((ResourceProvider) serviceManager.getResourceGroupService());
		rg.setTranslater(GuiConstants.getInstance());
		
		// Plans are separated by "<p>", and any criteria come after two "<p>" tags.
		return "<html>"
				+ TriagePlanUtil.getTriagePlans(r.getCustomer()).stream()
							.map(p -> "<b>" + GuiConstants.getInstance().translate(p.getLevel().name()) + "</b> (" + rg.getAttribute(p) + ")" + 
									Optional.ofNullable(p.getProperty("criterias"))
										.map(x -> "<p><p>" + getCriteriasAsHTML(x))
										.orElse(""))
							.collect(Collectors.joining("<p>"))
				+ "</html>";
	}

	private String getCriteriasAsHTML(String criterias) {
		try {
			JSONObject o = new JSONObject(criterias);
			Map<String,List<String>> map = new TreeMap<>();
			for(Iterator<?> iter = o.keys();iter.hasNext();) {
				Object next = iter.next();
				if(next instanceof String key) {
					JSONArray array = o.getJSONArray(key);
					String translated = GuiConstants.getInstance().translate(key.replaceFirst("http://", ""));
					for(int i=0;i<array.length();i++) {
						// Each array element is added as its string form, in array order.
						map.computeIfAbsent(translated, x -> new LinkedList<>()).add(array.get(i).toString());
					}
				}
			}

			
			StringBuffer sb = new StringBuffer();
			for(Map.Entry<String, List<String>> e : map.entrySet()) {
				// The heading drops the first bracketed number, so "Pain[2]" shows as "Pain". This
				// happens after grouping, so keys that differ only by that index stay in separate
				// groups.
				sb.append("<b>").append(e.getKey().replaceFirst("\\[\\d+\\]", "")).append("</b>").append("<br>");
				sb.append("<ul><li>");
				// All items of a heading go into one list, separated by "<li>".
				sb.append(String.join("<li>", e.getValue()));
				sb.append("</ul>");
			}
			return sb.toString();
		}catch(Exception ex) {
			return ex.getMessage();
		}
	}
}
