/*
 * Draws one service visit as a block in a day-route view onto a Graphics2D: a filled background,
 * text clipped to the block outline, an optional life-cycle state strip on the right edge, a row
 * of status icons and a border whose colour and width encode the visit's condition. paintVisit is
 * the full entry point. paintTransportBackgound instead draws a band joining visits that share a
 * transport signature, using background, text and border only. The constructor builds the icon
 * painters once and registers most of them in a PainterGroup that later answers tooltip queries.
 * GUI properties are read once at construction, while currentFocus can be changed later through
 * setCurrentFocus and widens which visits get a selected border.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.attributes.VisitRequestedTimeAbstract;
import dk.jalrolix.dispatch.calendar.attributes.VisitState;
import dk.jalrolix.dispatch.calendar.external.push.RotaInformSyncDateMonitor;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.dayroute.VisitDisplayComponent;
import dk.jalrolix.dispatch.gui.dayroute.icons.BookedByPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ConstraintPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.InfoPainterServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.icons.LockPainterServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.icons.MasterSlavePainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.NotePainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ProcessingPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.RequestedTimePainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.icons.TriagePlanPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.VideoPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ViolationPainterServiceVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitTitleMode;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceColorAttribute;
import dk.jalrolix.dispatch.route.RouteUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.ResourceUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class
VisitPainter
	{

	/**
	 * Filter key read in getPolygon; whether that filter is enabled becomes the default for the
	 * "showActualWhen" GUI property.
	 */
	public static final String SHOW_ACTUAL_TIME = "showActualTime";
	/**
	 * Painters registered in the constructor; this group is consulted for tooltips and emptied by
	 * clear.
	 */
	private final PainterGroup<ServiceVisit> painters = new PainterGroup<>();
	private static final int BORDER_CORNER = 4;
	private static final int BORDER_WIDTH = 1;
	private static final int BORDER_WIDTH_SELECTED = 2;
	private static final int BORDER_WIDTH_MISSING_SA = 2;
	private static final int GRADIENT_SIZE = 20;
	/**
	 * GUI property key for the state strip width; the default of 5 is used when the property is
	 * absent or is not all digits.
	 */
	private static final String VISIT_STATE_WIDTH_ID = "visitStateWidth";
	private static final int VISIT_STATE_WIDTH_DEFAULT = 5;
	/**
	 * Pixel inset from the right edge where the slanted state strip starts, e.g. a block at x 0
	 * and 100 wide with width 5 starts its slant at x 95.
	 */
	private int visitStateWidth;
	/**
	 * Internal, deleted and cancelled visits share one light grey fill; tentative ones use
	 * LIGHT_GRAY.
	 */
	private static Color VISIT_COLOR_INTERNAL = new Color(230, 230, 230);
	private static Color VISIT_COLOR_DELETED = new Color(230, 230, 230);
	private static Color VISIT_COLOR_TENTATIVE = Color.LIGHT_GRAY;
	private static Color VISIT_COLOR_CANCELLED = new Color(230, 230, 230);

	/**
	 * Border colours are picked in paintVisitBorder by a priority chain in which the first
	 * matching condition wins.
	 */
	private static Color BORDER_COLOR = new Color(30, 30, 30);

	private static Color BORDER_COLOR_EXTERNAL = new Color(130, 30, 30);

	private static Color BORDER_COLOR_CANCELLED = Color.gray;

	private static Color BORDER_COLOR_SUSPENDED = new Color(245, 245, 245);

	private static Color BORDER_COLOR_MISSING_SA = new Color(100, 30, 30);

	private static Color BORDER_COLOR_EXTERNAL_ERROR = new Color(255, 30, 30);

	private static Color BORDER_COLOR_EXTERNAL_MISSING = new Color(255, 255, 30);

	private static Color BORDER_COLOR_MARKED_FOR_DELETION = new Color(255, 30, 230);

	private final NotePainter notePainter;
	private final RequestedTimePainter requestedTimePainter;
	private final ViolationPainterServiceVisit violationPainter;
	private final ConstraintPainter constraintPainter;
	private final VisitTextPainter visitTextPainter;

	/**
	 * Only Alternative changes drawing in this class; the mode is also passed on to the violation
	 * painter.
	 */
	public static enum Mode { Main, Alternative, Personal };

    /**
     * Moves each channel halfway toward the average of the three channels, then lightens the
     * result, e.g. (200,100,0) has average 100, becomes (150,100,50), then (165,115,65).
     */
    private static Color getColorGrey(Color color)
        {
        final double f = 2;
        double avg = (color.getRed() + color.getGreen() + color.getBlue()) / 3.0d;
        return getColorLighter(new Color(
                (int) ((double) color.getRed() - ((double) color.getRed() - avg) / f),
                (int) ((double) color.getGreen() - ((double) color.getGreen() - avg) / f),
                (int) ((double) color.getBlue() - ((double) color.getBlue() - avg) / f)
                ));
        }

    /**
     * Adds 15 to each channel, capped at 255, e.g. (250,10,0) becomes (255,25,15).
     */
    private static Color getColorLighter(Color color)
        {
        final int f = 15;
        return new Color(Math.min(255, color.getRed() + f), Math.min(255, color.getGreen() + f), Math.min(255, color.getBlue() + f));
        }

    /**
     * Subtracts 25 from each channel, floored at 0; used as the lower gradient colour of the state
     * strip.
     */
    private static Color getColorDarker(Color color)
        {
        final int g = 25;
        return new Color(Math.max(0, color.getRed() - g), Math.max(0, color.getGreen() - g), Math.max(0, color.getBlue() - g));
        }

	/**
	 * Converts times and durations to y coordinates for actual-time outlines and supplies the work
	 * mode used for violation icons.
	 */
	private final VisitDisplayComponent panel;
	/**
	 * Held as a Supplier and fetched through getServiceVisitFamilyUtil on every use, so paint
	 * calls work with whatever instance the supplier returns at that moment.
	 */
	private final Supplier<ServiceVisitFamilyUtil> familyUtil;
	/**
	 * Supplies the set of synchronised dates; an empty set turns off the missing-external-id
	 * border.
	 */
	private final RotaInformSyncDateMonitor externalSyncUtil;
	private final MasterSlavePainter masterSlavePainter;
	private final InfoPainterServiceVisit infoPainter;
	private final LockPainterServiceVisit lockPainter;
	private final ProcessingPainter processingPainter;
	private VideoPainter videoPainter;
	private TriagePlanPainter triagePlanPainter;
	private BookedByPainter bookedByPainter;
	private final boolean showVisitStatus;
	private final ServiceManager serviceManager;
	private final VisitTitleMode visitTitleMode;
	private final Mode mode;
	/**
	 * Null means no focus highlighting; otherwise visits whose service agreement is in this list
	 * get a selected border.
	 */
	private List<ServiceAgreement> currentFocus;

	public
	VisitPainter(ServiceManager serviceManager, VisitDisplayComponent panel,
			VisitTitleMode visitTitleMode, Supplier<ServiceVisitFamilyUtil> familyUtil, 
			Supplier<TransportRouteUtil<?>> transportUtil, Mode mode,
			Supplier<ResourceByDateProvider<Violation>> violationProvider, boolean customerPanel)
		{
		this.serviceManager = serviceManager;
		this.visitTitleMode = visitTitleMode;

		this.triagePlanPainter = new TriagePlanPainter(serviceManager);
		this.videoPainter = new VideoPainter(serviceManager);
		this.notePainter = new NotePainter(serviceManager);
		this.infoPainter = new InfoPainterServiceVisit(serviceManager, familyUtil, transportUtil);
		this.masterSlavePainter = new MasterSlavePainter(serviceManager);
		this.lockPainter = new LockPainterServiceVisit(serviceManager, familyUtil);
		this.processingPainter = new ProcessingPainter(serviceManager);
		this.requestedTimePainter = new RequestedTimePainter(serviceManager);
		this.violationPainter = new ViolationPainterServiceVisit(serviceManager, violationProvider, familyUtil, mode);
		this.constraintPainter = new ConstraintPainter(serviceManager, familyUtil);
		this.bookedByPainter = new BookedByPainter(serviceManager);

		// Only the painters added here take part in tooltip lookup and clear; painting itself goes
		// through the individual fields in paintIcons.
		this.painters.addPainter(triagePlanPainter);
		this.painters.addPainter(videoPainter);
		this.painters.addPainter(notePainter);
		this.painters.addPainter(masterSlavePainter);
		this.painters.addPainter(infoPainter);
		this.painters.addPainter(lockPainter);
		this.painters.addPainter(requestedTimePainter);
		this.painters.addPainter(violationPainter);
		this.painters.addPainter(constraintPainter);
		this.painters.addPainter(bookedByPainter);

		this.visitTextPainter = new VisitTextPainter(serviceManager, visitTitleMode, familyUtil);
		this.mode = mode;
		this.panel = panel;
		this.familyUtil = familyUtil;
		// Boolean.parseBoolean treats any value other than a case-insensitive "true" as false,
		// which hides the state strip.
		String s = serviceManager.getGuiProperty("visitcolor_state_visible", Boolean.TRUE.toString());
		this.showVisitStatus = Boolean.parseBoolean(s);
		this.externalSyncUtil = serviceManager.getExternalSyncUtil();
		String widthConfig = serviceManager.getGuiProperty(VISIT_STATE_WIDTH_ID, Integer.toString(VISIT_STATE_WIDTH_DEFAULT));
		// The digits-only check rejects negative values and text such as "5px", so they fall back
		// to 5.
		visitStateWidth = widthConfig.matches("\\d+") ? Integer.parseInt(widthConfig) : VISIT_STATE_WIDTH_DEFAULT;
		}


	/**
	 * Marks an insertion slot as a white rounded rectangle with a dashed black outline, restoring
	 * the caller's colour and stroke afterwards; width and height minus one keep the outline
	 * inside the rectangle.
	 */
	public static void paintInsertion(Graphics2D g2, Rectangle size)
        {
        Color c = g2.getColor();
        g2.setColor(Color.white);
        g2.fillRoundRect(size.x, size.y, size.width - 1, size.height - 1, BORDER_CORNER, BORDER_CORNER);
        Stroke s = g2.getStroke();
        // Dashes of 9 pixels with 2-pixel gaps.
        float dash1[] = {9.0f, 2.0f};
        BasicStroke dashed = new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 3f, dash1, 0.0f);
        g2.setStroke(dashed);
        g2.setColor(Color.black);
        g2.drawRoundRect(size.x, size.y, size.width - 1, size.height - 1, BORDER_CORNER, BORDER_CORNER);
        g2.setColor(c);
        g2.setStroke(s);
        }


	private ServiceVisitFamilyUtil getServiceVisitFamilyUtil() 
		{
		return familyUtil.get();
		}

	/**
	 * Picks the fill colour in priority order, returning at the first match: internal, deleted,
	 * tentative, cancelled, the customer's own colour unless it is Color.WHITE, the origin route's
	 * colour, and finally the colour passed in.
	 */
	public
	Color
	getVisitColor(ServiceVisit visit, Color color)
		{
		boolean internal = ServiceVisitUtil.getType(visit) == Customer.Type.Internal;

		if(internal)
			return VISIT_COLOR_INTERNAL;

		if(visit.isDeleted())
			return VISIT_COLOR_DELETED;

		if(visit.isTentative())
			return VISIT_COLOR_TENTATIVE;

		if(getServiceVisitFamilyUtil().isCancelled(visit))
			return VISIT_COLOR_CANCELLED;

		if(visit.getCustomer() != null)
			{
			Color customerColor = new ResourceColorAttribute().
				getAttributeRaw(visit.getCustomer());
			if(customerColor != null && customerColor != Color.WHITE)
				return customerColor;
			}


		// A null origin route, or a null resource or route colour at any map step, empties the
		// Optional, so the caller's colour is used.
		return Optional.ofNullable(getServiceVisitFamilyUtil().getOriginRoute(visit)).
			map(serviceManager.getRouteService()::getResource).
			map(RouteUtil::getRouteColor).
			orElse(color);
		}


	public
	void
	setCurrentFocus(List<ServiceAgreement> currentFocus)
		{
		this.currentFocus = currentFocus;
		}

	/**
	 * Groups visits with a transport relation by transport signature, keeps groups of two or more,
	 * and paints a band from the bottom of the group's earliest visit to the top of its last one.
	 */
	public
	void
	paintTransportBackgound(Graphics2D g2, Map<String, Rectangle> visitRectangles, 
			Function<ServiceVisit, Color> visitcolor, boolean selected, List<ServiceVisit> visit, 
			boolean movedOutsideRoute)
		{
		// groupingBy keeps list order within each group, so leader and tail are the first and last
		// visits as they appear in the input list.
		List<List<ServiceVisit>> indentGroups = visit.stream().
			filter(TransportRelationUtil::hasTransportRelation).
			collect(Collectors.groupingBy(dv -> TransportRelationUtil.getTransportSignature(dv))).
			values().stream().
			filter(l -> l.size() > 1).
			collect(Collectors.toList());
			
		for(List<ServiceVisit> group : indentGroups)
			{
			ServiceVisit leader = group.get(0);
			ServiceVisit tail = group.get(group.size() - 1);

			// handle if pickup/deliver are in wrong order
			if(leader.when().getFrom() > tail.when().getFrom())
				{
				leader = tail;
				tail = group.get(0);
				}

			// Spans from the leader's start to the tail's end, e.g. a leader from 480 and a tail
			// ending at 600 give a When starting at 480 with length 120.
			When when = new When(leader.when().getFrom(), tail.when().getTo() - leader.when().getFrom());

			Rectangle r1 = visitRectangles.get(leader.getId());
			Rectangle r2 = visitRectangles.get(tail.getId());

			// Visits without a laid-out rectangle are skipped, so no band is drawn for that group.
			if(r1 == null || r2 == null)
				continue;

			// The band uses the leader's x and width and fills the gap between the two blocks,
			// e.g. leader maxY 140 and tail minY 200 give height 60; overlapping blocks give
			// height 0.
			Rectangle r = new Rectangle(
					(int) r1.getX(),
					(int) r1.getMaxY(),
					(int) r1.getWidth(),
					(int) Math.max(0, r2.getMinY() - r1.getMaxY()));
			// The band takes the leader's resolved colour and gets no state strip or icons.
			paintVisitBackgound(g2, r, getVisitColor(leader, visitcolor.apply(leader)), selected, leader, when,
					movedOutsideRoute);
			}
		}

	private
	void
	paintVisitBackgound(Graphics2D g2, Rectangle size, Color visitcolor, boolean selected, 
			ServiceVisit visit, When when, boolean movedOutsideRoute)
		{
		// Shrinks the caller's Rectangle in place by one pixel so the stroke stays inside it,
		// keeping the height at least 2.
		size.setSize(size.width - 1, Math.max(size.height - 1, 2));
		Composite old = g2.getComposite();

		paintVisitBackground(g2, visit, size, visitcolor, movedOutsideRoute, selected);
		paintVisitText(g2, visit, size, visitcolor, when, selected, false);
		paintVisitBorder(g2, size, visit, visitcolor, selected);
		g2.setComposite(old);
		}

	public
	void
	paintVisit(Graphics2D g2, Rectangle size, Color visitcolor, 
			Function<Color, Color> colorEffect, boolean selected, ServiceVisit visit, When when, 
			boolean movedOutsideRoute)
		{
		// Mutates the passed Rectangle, so a Rectangle reused across calls loses a pixel each
		// time.
		size.setSize(size.width - 1, Math.max(size.height - 1, 2));
		Composite old = g2.getComposite();
		// The effect is applied after the colour is resolved, so it also changes customer and
		// route colours.
		Color finalColor = colorEffect.apply(getVisitColor(visit, visitcolor));

		paintVisitBackground(g2, visit, size, finalColor, movedOutsideRoute, selected);
		// Only detail text is drawn for internal visits, and for transport visits when titles show
		// the customer name.
		paintVisitText(g2, visit, size, finalColor, when, selected, ServiceVisitUtil.getType(visit) == Customer.Type.Internal || 
				TransportRelationUtil.hasTransportRelation(visit) && visitTitleMode == VisitTitleMode.CustomerName);
		// Drawing order matters: the state strip and icons sit on the background and text, and the
		// border is drawn last so the outline stays on top.
		paintVisitState(g2, visit, size, selected);
		paintIcons(g2, visit, size, selected);
		paintVisitBorder(g2, size, visit, finalColor, selected);
		g2.setComposite(old);
		}

	private
	void
	paintVisitText(Graphics2D g2, ServiceVisit visit, Rectangle size, Color visitColor, 
			When when, boolean selected, boolean detailsOnly)
		{
        // Intersecting the existing clip with the block outline keeps text inside the rounded or
        // slanted shape; the original clip is put back after the text is drawn.
        Shape clip = g2.getClip();
        Area a = new Area(clip);
        a.intersect(new Area(getPolygon(size, visit, false, selected)));
        g2.setClip(a);

		visitTextPainter.paintText(g2, visitColor, visit, size, when, detailsOnly, selected);
		g2.setClip(clip);
		}

	private
	void
	paintVisitBackground(Graphics2D g2, ServiceVisit visit, Rectangle size, Color visitcolor, 
			boolean movedOutsideRoute, boolean selected)
		{
		// Visits dragged outside their route are drawn at 40% opacity; the composite is restored
		// by the calling paint method, not here.
		if(movedOutsideRoute)
			{
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
			g2.setComposite(composite);
			}

		// Both gradient ends use the same lightened colour, so the fill comes out uniform.
		GradientPaint gradient = new GradientPaint(size.x, size.y, 
				getColorLighter(visitcolor), size.x, size.y + GRADIENT_SIZE, getColorLighter(visitcolor));
		Paint paint = g2.getPaint();
		g2.setPaint(gradient);
		g2.fill(getPolygon(size, visit, false, selected));
		g2.setPaint(paint);
		}
	

	private
	void
	paintVisitState(Graphics2D g2, ServiceVisit visit, Rectangle size, boolean selected)
		{
		VisitLifeCycleState state = VisitLifeCycleState.getState(visit);
		DeliveredState deliveredState = DeliveredState.getState(visit);

		// Nothing is drawn when the state strip is switched off by the GUI property.
		if(showVisitStatus)
			{
			Color state_color = null;
			// Externally owned visits get a lavender strip only when they carry a "tooltip"
			// property; Rota-owned, tentative and deleted visits get no strip.
			if(visit.getCurrentOwner() == ServiceVisit.Origin.External) 
				{
				if(visit.getProperty("tooltip") != null) 
					state_color = new Color(204, 153, 255);
				}
			else if(visit.getCurrentOwner() == ServiceVisit.Origin.Rota || visit.isTentative() || visit.isDeleted())
				{
				}
			else
				{
				// Late completion takes priority, then a not-delivered visit gets a darkened
				// Completed colour, otherwise the life-cycle state's own colour is used.
				if(VisitLifeCycleState.notCompletedOnTime(visit))
					state_color = VisitState.NotOnTimeColor;
				else if(deliveredState == DeliveredState.NotDelivered)
					state_color = VisitState.getColorCode(VisitLifeCycleState.Completed).darker();
				else
					state_color = VisitState.getColorCode(state);

				if(mode == Mode.Alternative)
					state_color = getColorLighter(getColorLighter(state_color));
				}

			if(state_color != null)
				{
				// Runs from the colour lightened by 15 at the top to the colour darkened by 25
				// twenty pixels lower; GradientPaint is acyclic, so the area below keeps the
				// darker colour.
				GradientPaint state_gradient = new GradientPaint(size.x, size.y,
						getColorLighter(state_color), size.x, size.y + GRADIENT_SIZE, getColorDarker(state_color));

				// The paint is left set here; paintVisitBorder later calls setColor, which on a
				// Graphics2D replaces the paint.
				g2.setPaint(state_gradient);
				g2.fill(getPolygon(size, visit, true, selected));
				}
			}
		}
	
	/**
	 * Each painter receives the offset returned by the previous one and returns the next, so this
	 * call order decides where each icon lands and reordering shifts the icons.
	 */
	private
	void
	paintIcons(Graphics2D g2, ServiceVisit visit, Rectangle size, boolean selected)
		{
		When requestedTime = VisitRequestedTimeAbstract.getRequestedWhenDate(visit);
		int iconOffset = 0;

		iconOffset = this.masterSlavePainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.triagePlanPainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.lockPainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.bookedByPainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.processingPainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.constraintPainter.paintIcon(g2, visit, size, iconOffset, selected);
		// Violations are chosen by the origin matching the panel's current work mode rather than
		// by the selection flag.
		iconOffset = this.violationPainter.paintViolation(g2, visit, size, iconOffset, 
				this.panel.getWorkMode().getCorrespondingOrigin());
		iconOffset = this.notePainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.videoPainter.paintIcon(g2, visit, size, iconOffset, selected);
		iconOffset = this.requestedTimePainter.paintRequestedTimeIcon(g2, visit, requestedTime, size, 
				iconOffset);
		iconOffset = this.infoPainter.paintIcon(g2, visit, size, iconOffset, selected);
		}
	
	/**
	 * Recursive: a parent counts as suspended only when it has at least one child and every child
	 * is suspended, so a parent with no children is not suspended by this rule.
	 */
	private
	boolean
	suspended(ServiceVisit v)
		{
		boolean me = VisitCancelledState.isSuspended(v);

		if(!me && ServiceVisitFamilyUtil.isParent(v))
			{
			List<ServiceVisit> children = this.getServiceVisitFamilyUtil().getChildren(v);
			me = !children.isEmpty() && children.stream().allMatch(this::suspended);
			}

		return me;
		}

	private
	void
	paintVisitBorder(Graphics2D g2, Rectangle size, ServiceVisit visit, Color visitColor, boolean selected)
		{
		boolean isCancelled = this.getServiceVisitFamilyUtil().isCancelled(visit);
		boolean isSuspended = suspended(visit);

		// With a focus set, a visit is drawn as selected when its own agreement id, or for a
		// parent any child's agreement id, is in the focus list.
		if(currentFocus != null)
			{
			if(ResourceUtil.getIds(currentFocus).contains(visit.getServiceAgreementId()))
				selected |= true;
			else if(ServiceVisitFamilyUtil.isParent(visit))
				selected |= this.getServiceVisitFamilyUtil().getChildren(visit).
					stream().
					map(ServiceVisit::getServiceAgreementId).
					anyMatch(ResourceUtil.getIds(currentFocus)::contains);
			}

		Stroke stroke = g2.getStroke();

		// First matching condition wins: marked for deletion, any property key starting
		// "curaError", missing external id, inactive agreement dated today or later, deleted,
		// cancelled and suspended, cancelled and not tentative, selected, Alternative mode, Rota
		// owner, External owner, else the default border. Branches that set no stroke draw with
		// the stroke g2 already had.
		if(this.getServiceVisitFamilyUtil().isMarkedForDeletion(visit))
            {
            g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            g2.setColor(BORDER_COLOR_MARKED_FOR_DELETION);
            if(selected)
            	g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            }
        else if(visit.getProperties().entrySet().stream().anyMatch(e -> e.getKey().startsWith("curaError")))
            {
            g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            g2.setColor(BORDER_COLOR_EXTERNAL_ERROR);

            if(selected)
            	g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            }
        else if(showMissingExternalId(visit))
            {
            g2.setColor(BORDER_COLOR_EXTERNAL_MISSING);

            if(selected)
            	g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            }
        else if(visit.getServiceAgreement() != null &&
                !visit.getServiceAgreement().isActive() &&
                !visit.getDate().isBefore(LocalDate.now()))
            {
            g2.setStroke(new BasicStroke(BORDER_WIDTH_MISSING_SA));
            g2.setColor(BORDER_COLOR_MISSING_SA);
            }
        else if(visit.isDeleted())
			g2.setColor(BORDER_COLOR_CANCELLED);
		else if(isCancelled && isSuspended)
			g2.setColor(BORDER_COLOR_SUSPENDED);
		else if(isCancelled && !visit.isTentative())
			g2.setColor(BORDER_COLOR_CANCELLED);
		else if(selected)
            {
			g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
            g2.setColor(BORDER_COLOR);
			}
		else if(mode == Mode.Alternative)
			{
			g2.setStroke(new BasicStroke(BORDER_WIDTH_SELECTED));
			g2.setColor(Color.GRAY);
			}
		else if(visit.getCurrentOwner() == ServiceVisit.Origin.Rota)
			{
			// Rota-owned visits get a border in their own fill colour, so the outline blends with
			// the block.
			g2.setColor(visitColor);
			}
		else if(visit.getCurrentOwner() == ServiceVisit.Origin.External)
			{
			g2.setColor(BORDER_COLOR_EXTERNAL);
			}
		else
			{
			g2.setStroke(new BasicStroke(BORDER_WIDTH));
			g2.setColor(BORDER_COLOR);
			}

		// Only the stroke is restored afterwards; the border colour stays set on g2.
		g2.draw(getPolygon(size, visit, false, selected));
		g2.setStroke(stroke);
		}

	/**
	 * True when any sync dates exist, the visit is dated before today or on a sync date, it has no
	 * "curaId" property, it is not a skipped internal visit and it is not a slave visit, e.g. a
	 * future visit on a sync date with no "curaId" gets the yellow border.
	 */
	private boolean showMissingExternalId(ServiceVisit visit)
		{
		Set<LocalDate> syncDates = this.externalSyncUtil.getRotaSynsDates();
		boolean syncEnabled = !syncDates.isEmpty();
		boolean shouldHaveBeenSynced = visit.getDate().isBefore(LocalDate.now()) ||
									   syncDates.contains(visit.getDate());
		return syncEnabled && shouldHaveBeenSynced && visit.getProperty("curaId") == null &&
				!ignoreInternal(visit) && !SlaveVisitRule.isSlaveVisit(visit);
		}

	/**
	 * Skips internal-customer visits on a route whose day-route header's assigned employee is not
	 * external; a missing header or employee also counts as not external, so such visits are
	 * skipped too.
	 */
	private boolean ignoreInternal(ServiceVisit v)
		{
		return v.getCustomer() != null && v.getCustomer().getType() == Customer.Type.Internal && v.getRouteId() != null &&
				!Optional.ofNullable(serviceManager.getDayRouteService().getDayRouteHeader(
										v.getRouteId(), v.when().getLocalDate())).
						map(DayRouteHeader::getAssignedEmployee).
						map(ExternalResource::isExternal).
					orElse(false);
		}

	/**
	 * In Personal title mode the full outline is a plain rounded rectangle; otherwise it is a
	 * polygon whose right edge slants in by visitStateWidth at the top and bottom corners.
	 */
	private
	Shape
	getPolygon(Rectangle size, ServiceVisit visit, boolean stateOnly, boolean selected)
		{
		int y = size.y;
		int h = size.height;

		if(this.visitTitleMode == VisitTitleMode.Personal && !stateOnly)
			return new RoundRectangle2D.Double(size.x, size.y, size.width, size.height, 10, 10);

		boolean showActual = this.serviceManager.
				isFilterEnabled(SHOW_ACTUAL_TIME);
		if(this.serviceManager.isGuiPropertyEnabled("showActualWhen", showActual))
			{
			// A selected visit uses its calculated time, others their actual time from the family
			// util; a null result leaves the planned vertical span.
			When actual = selected ?
				ServiceVisitUtil.getVisitWhenCalculated(visit) : this.getServiceVisitFamilyUtil().getActualWhen(visit);

			if(actual != null)
				{
				// Insets the actual span by one pixel at top and bottom, e.g. a start at y 200 and
				// a duration of 30 pixels give y 201 and height 28.
				y = this.panel.getYfromTime(actual.getFrom()) + 1;
				h = this.panel.getYfromDuration(actual.getDuration()) - 2;
				}
			}

		Polygon p = new Polygon();
		// With stateOnly the two left points are left out, leaving the right-hand sliver, e.g. x
		// 0, width 100, y 100, height 40 and width 5 give (95,100), (100,100), (100,140),
		// (95,140).
		if(!stateOnly) p.addPoint(size.x, size.y);
		p.addPoint(size.x + size.width - visitStateWidth, size.y);
		p.addPoint(size.x + size.width, y);
		p.addPoint(size.x + size.width, y + h);
		p.addPoint(size.x + size.width - visitStateWidth, size.y + size.height);
		if(!stateOnly) p.addPoint(size.x, size.y + size.height);
		return p;
		}

	public
	ResourceTooltip<ServiceVisit>
	getTooltip(MouseEvent event)
		{
		// Looks up the tooltip among the registered painters for the mouse position.
		return this.painters.getTooltip(event);
		}

	public
	ResourceTooltip<ServiceVisit>
	getTooltip(MouseEvent event, ResourceTooltip.Type type)
		{
		// Same lookup limited to the requested tooltip type.
		return this.painters.getTooltip(event, type);
		}

	public
	void
	clear()
		{
		// Only the registered painter group is cleared; the painters held in fields stay in place.
		this.painters.clear();
		}
	}
