/*
 * Holds the visits fetched for one person and day from a personal and a shared route calendar. It
 * turns them into DisplayedVisit objects keyed by visit id, paints them, and answers tooltips for
 * them. fetchPersonalVisits replaces the raw list and fetchSharedVisits appends to it, so the
 * shared fetch belongs after the personal one. resetDisplayedPersonalVisits must then rebuild the
 * displayed map, because paintVisits draws nothing while that map is null. paintVisits stores the
 * rectangles it computes, and getToolTipText hit-tests against them, so tooltips follow the last
 * paint.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.Filter;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.VisitDisplayComponent;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.gui.dayroute.panel.DisplayedVisitPanel;
import dk.jalrolix.dispatch.gui.dayroute.visit.DisplayedVisit;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitToolTip;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.au.perpos.core.webservice.client.ClientException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

public class PersonalVisitLayer {

    protected List<ServiceVisit> personalVisits = new LinkedList<>();
    /**
     * Null until calculatePersonals first runs; keyed by visit id, so of several visits sharing an
     * id only the last in list order is kept.
     */
    protected TreeMap<String, DisplayedVisit> personalDispalyedVisits;
    /**
     * Rectangles from the most recent paintVisits call, keyed by visit id; tooltip lookup reads
     * this map.
     */
    protected Map<String, Rectangle> personalVisitsRectangles = new TreeMap<>();
    protected RouteCalendar personalCalendar;
    protected RouteCalendar sharedCalendar;
    private VisitPainter personalVisitPainter;
    private VisitDisplayComponent display;
    private ServiceManager serviceManager;

    public PersonalVisitLayer(ServiceManager serviceManager, VisitPainter personalVisitPainter, VisitDisplayComponent display) {
        this.serviceManager = serviceManager;
        // Either calendar may be null here; the fetch methods then skip that calendar.
        this.personalCalendar = serviceManager.getCalendarService().getRouteCalendar(PersonalCalendar.getPersonalCalendarId());
        this.sharedCalendar = serviceManager.getCalendarService().getRouteCalendar(PersonalCalendar.getSharedCalendarId());
        this.personalVisitPainter = personalVisitPainter;
        this.display = display;
    }

    protected void calculatePersonals() {
        // Rebuilt from scratch each time so visits dropped from personalVisits also leave the
        // displayed map.
        personalDispalyedVisits = new TreeMap<>();
        for (ServiceVisit v : personalVisits) {
            DisplayedVisit adv = new DisplayedVisit(v);
            personalDispalyedVisits.put(v.getId(), adv);
        }
    }
    
    public String getToolTipText(MouseEvent event, ServiceVisitFamilyUtil familyUtil) {
        ServiceVisit v = getServiceVisit(event, personalVisitsRectangles);
        if (v != null) {
            // A tooltip supplied by the painter takes precedence over the generic personal-visit
            // text.
            ResourceTooltip<ServiceVisit> painterTooltip = personalVisitPainter.getTooltip(event);
            if (painterTooltip != null)
                return painterTooltip.getText();
            return VisitToolTip.getPersonalVisitToolTipText(v, familyUtil, serviceManager);
        }
        return null;
    }

    protected ServiceVisit getServiceVisit(MouseEvent e, Map<String, Rectangle> toolTips) {
        // Any step may yield null: no rectangle under the mouse, the map not built yet, or an id
        // missing from the map; each case returns null.
        return Optional.ofNullable(DisplayedVisitPanel.getTooltipReference(e, toolTips))
                .map(id -> personalDispalyedVisits == null ? null : personalDispalyedVisits.get(id))
                .map(MovedVisit::getVisit).orElse(null);
    }

    public void paintVisits(Graphics2D g2) {
        if (personalDispalyedVisits != null) {
            ArrayList<DisplayedVisit> list = new ArrayList<>(personalDispalyedVisits.values());
            // Recomputed on every paint and replaces the stored map, so tooltips match what was
            // last drawn.
            personalVisitsRectangles = display.calculateVisitRectangles(list);

            paintPersonalVisits(g2, list, personalVisitsRectangles, 2);
        }
    }

    public List<DisplayedVisit> resetDisplayedPersonalVisits() {
        calculatePersonals();
        return new ArrayList<>(personalDispalyedVisits.values());
    }

    /**
     * 
     * @param g2
     * @param visits
     * @param visitRectangles - the painted rectangles, i.e. used bounds
     * @param colorModel
     */
    private void paintPersonalVisits(Graphics2D g2, List<DisplayedVisit> visits, Map<String, Rectangle> visitRectangles, int colorModel) {
        for (DisplayedVisit info : visits) {
            Rectangle r = personalVisitsRectangles.get(info.getVisit().getId());
            personalVisitPainter.paintVisit(
                    g2, r,
                    Color.WHITE,
                    Function.identity(),
                    false, info.getVisit(), info.getWhen(), false);
        }
    }


    public void fetchPersonalVisits(Class<? extends AbstractResource> sourceType, String personId, LocalDate day) {
        // Reset first so that a null calendar or a failed fetch leaves an empty list rather than
        // the previous day's visits.
        personalVisits = new LinkedList<>();
        try {
            if (personalCalendar != null) {
                personalVisits = personalCalendar.getResourcesBySource(sourceType, personId, day, day, TentativeFilter.exclude);
                // The repaint does not show the new visits until calculatePersonals rebuilds the
                // displayed map.
                display.repaint();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void fetchSharedVisits(Class<? extends AbstractResource> sourceType, String personId, LocalDate day) {

        try {
            if (sharedCalendar != null) {
                // Appends to the list set by fetchPersonalVisits; calling this twice without a
                // personal fetch in between adds the shared visits twice.
                personalVisits.addAll(sharedCalendar.getResourcesBySource(sourceType, personId, day, day, TentativeFilter.exclude));
                display.repaint();
            }
        } catch (OnlineException ex) {
            // An HTTP 403 from the web service client turns the showSharedVisits filter off
            // instead of printing the error; other failures are only printed.
            if (ex.getCause() instanceof ClientException && ((ClientException) ex.getCause()).getResponseCode() == 403) {
                serviceManager.setFilter(new Filter("showSharedVisits", false, true));
            } else {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void clearVisits() {
        // Only the raw list is cleared; the displayed map and rectangles keep their contents until
        // the next calculatePersonals and paint.
        personalVisits = new LinkedList<>();
    }
}
