/*
 * Overlay that plots the tracked employees of the selected route group, plus an optional customer,
 * on a map. setRouteGroup resolves today's route headers into a set of assigned employee ids. A
 * thread started in the constructor then polls the tracking service every refreshRate ms and
 * stores the latest states, which painting, hit tests and candidate search read through a local
 * copy of the list reference. Interrupts wake the thread early when the group or rate changes.
 * Bounding boxes from polling and from candidate search feed reCenter.
 */
package dk.jalrolix.dispatch.map.layers;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employeestate.EmployeeState;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelection;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.map.Mapper;
import dk.jalrolix.dispatch.map.MapperLayer;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.WGS84Position;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EmployeeMapLayer implements MapperLayer {

    private Mapper mapper;
    private RouteSelection currentGroup;
    /**
     * Box with latitude on the x axis and longitude on the y axis, matching the argument order of
     * Mapper.show.
     */
    private Rectangle2D currentZoom;
    /**
     * Milliseconds between polls; zero or less ends the refresh loop.
     */
    private long refreshRate = 1000;
    private ServiceManager serviceManager;

    /**
     * Replaced whole on each poll rather than changed in place, so readers that copy the reference
     * see one consistent list.
     */
    private List<EmployeeState> trackingStates;
    /**
     * Ids of employees assigned to routes in the current group; states of anyone else are ignored
     * in painting, hit tests and candidate search.
     */
    private Set<String> employees = new HashSet<>();

    private List<String> highlights = new LinkedList<>();
    private Customer customer;

    private Thread refresh = new Thread() {
        @Override
        public void run() {
            // The rate is checked once per cycle, so after kill the thread may still run one more
            // fetch before ending.
            while (refreshRate > 0) {
                try {
                    synchronized (refresh) {
                        // Waits up to refreshRate ms. An interrupt from the setters cuts the wait
                        // short, and the swallowed InterruptedException lets a fetch follow at
                        // once.
                        refresh.wait(refreshRate);
                    }
                } catch (InterruptedException e) {
                }
                try {
                    fetchEmployees();
                } catch (Exception ex) {
                    // Failures are printed and the loop goes on, so one bad poll does not stop
                    // later ones.
                    ex.printStackTrace();
                }
            }
        }
    };
    private Map<String, String> routesByEmpoyee;

    public EmployeeMapLayer(Mapper mapper, ServiceManager serviceManager) {
        this.mapper = mapper;
        this.serviceManager = serviceManager;
        refresh.start();
    }

    public void setRouteGroup(RouteSelection g) {
        this.currentGroup = g;
        synchronized (refresh) {
            // Wakes the refresh thread early instead of letting it wait out the interval.
            refresh.interrupt();
        }

        Set<String> employees = new HashSet<>();
        Map<String, String> routes = new HashMap<>();

        for (String route : currentGroup.getRoutes()) {
            // Only today's header is read for each route. A route without an assigned employee
            // adds nothing, and an employee on two routes keeps the later route in the map.
            DayRouteHeader r = serviceManager.getDayRouteService().getDayRouteHeader(route, LocalDate.now());
            String id = r.getAssignedEmployeeId();
            if (id != null) {
                employees.add(id);
                routes.put(id, route);
            }
        }

        // New collections are built locally and swapped in, so the refresh and paint code never
        // see a half-built set.
        this.employees = employees;
        this.routesByEmpoyee = routes;
    }

    public void setRefreshRate(long interval) {
        synchronized (refresh) {
            // Intervals under 500 ms are raised to 500, so setRefreshRate(200) polls every half
            // second. Because the result is always positive, this cannot stop the thread.
            this.refreshRate = Math.max(500, interval);
            refresh.interrupt();
        }
    }

    public void kill() {
        // A rate of zero ends the refresh loop
        synchronized (refresh) {
            this.refreshRate = 0;
            refresh.interrupt();
        }
    }

    private void fetchEmployees() {
        {
            // Nothing is polled until a group has been set.
            if (this.currentGroup == null) {
                return;
            }
            List<EmployeeState> localStates = serviceManager.getTrackingService().getEmployeePositions();
            trackingStates = localStates;
            Rectangle2D rec = null;
            for (EmployeeState target : trackingStates) {
                if (!employees.contains(target.getId())) {
                    continue;
                }
                final Position pp = target.getPosition();
                // Positions of other types are left out of the box, but the map is still
                // repainted.
                if (pp instanceof WGS84Position) {
                    final WGS84Position p = (WGS84Position) pp;
                    if (rec == null) {
                        // Starts from a zero-size box at the first position, so the bounds cover
                        // only real points and not the origin.
                        rec = new Rectangle2D.Double(p.getLatitude(), p.getLongitude(), 0, 0);
                    }
                    rec.add(p.getLatitude(), p.getLongitude());
                }
                mapper.repaint();
            }
            // Stays null when no group member has a WGS84 position, which makes reCenter do
            // nothing.
            currentZoom = rec;
        }
    }


    @Override
    public void paintComponent(Graphics graphics) {
        final Graphics2D g2d = (Graphics2D) graphics;

        if (customer != null){
            final WGS84Position p = customer.getGeoLocation().getPosition();
            final int x = mapper.lonToDisplayX(p.getLongitude());
            final int y = mapper.latToDisplayY(p.getLatitude());
            paintCustomer(g2d, x, y, customer);
        }

            // Takes one reference so that a poll swapping the list mid-paint does not change what
            // is drawn.
            List<EmployeeState> localStates = trackingStates;
            if (localStates != null) {
                for (EmployeeState target : localStates) {
                    if (!employees.contains(target.getId())) {
                        continue;
                    }
                    final Position pp = target.getPosition();
                    if (pp instanceof WGS84Position) {
                        final WGS84Position p = (WGS84Position) pp;
                        final int x = mapper.lonToDisplayX(p.getLongitude());
                        final int y = mapper.latToDisplayY(p.getLatitude());
                        paintEmployee(g2d, x, y, target);
                    }
                }
            }
    }

    private void paintCustomer(Graphics2D g2d, int x, int y, Customer c) {
        int inner = 5;
        g2d.setColor(Color.RED);
        // Red dot of radius 5 inside a ring of radius 11 drawn with a 4-pixel pen.
        g2d.fillArc(x - inner, y - inner, inner*2, inner*2, 0, 360);
        g2d.setColor(Color.RED);
        Stroke s = g2d.getStroke();
        g2d.setStroke(new BasicStroke(4.0f));
        final int outer = 11;
        g2d.drawArc(x - outer - 1, y-outer -1, outer*2, outer*2, 0, 360);
        g2d.setStroke(s);
    }

    private void paintEmployee(Graphics2D g2d, int x, int y, EmployeeState target) {
        // Measured positions are green; any other quality is orange.
        Color qualityColor = target.getQuality() == EmployeeState.Quality.Measured ?  Color.green : Color.ORANGE;
        int h = 9;
        When when = target.getVisitWhen();
        String timeText = null;

        switch (target.getType()) {
            case Absolute: {
                int hh = h - 1;
                // One darker step for each full 10 seconds since the value from
                // getTimeoutOfMeasurement, at most 5. At 25 seconds the color is darkened twice,
                // and a time in the future gives no steps.
                int darker = (int) Math.min((System.currentTimeMillis() - target.getTimeoutOfMeasurement()) / 10000, 5);
                for (int i = 0; i < darker; i++) {
                    qualityColor = qualityColor.darker();
                }
                g2d.setColor(qualityColor);
                g2d.fillArc(x - hh, y - hh, hh * 2, hh * 2, 0, 360);
                g2d.setColor(Color.black);
                Stroke s = g2d.getStroke();
                g2d.setStroke(new BasicStroke(2.0f));
                g2d.drawArc(x - hh, y - hh, hh * 2, hh * 2, 0, 360);
                g2d.setStroke(s);
                break;
            }
            case CurrentVisit: {
                int hh = h - 3;
                g2d.setColor(qualityColor);
                g2d.fillRect(x - hh, y - hh, hh * 2, hh * 2);
                g2d.setColor(Color.black);
                Stroke s = g2d.getStroke();
                g2d.setStroke(new BasicStroke(2.0f));
                g2d.drawRect(x - hh, y - hh, hh * 2, hh * 2);
                g2d.setStroke(s);
                if (when != null) {
                    timeText = when.toString();
                }
                break;
            }
            case LastVisit: {
                g2d.setColor(Color.BLACK);
                int[] xPoints = new int[]{x - h, x + h, x - h};
                int[] yPoints = new int[]{y + h, y, y - h};
                g2d.fillPolygon(xPoints, yPoints, 3);
                g2d.setColor(qualityColor);
                // The compound assignment truncates: 9 * 0.7 = 6.3 becomes 6. This insets the
                // colored triangle in the black one and starts the label 12 pixels right of the
                // marker instead of 15.
                h *= 0.7;
                xPoints = new int[]{x - 1 - h, x - 1 + h, x - 1 - h};
                yPoints = new int[]{y + h, y, y - h};
                g2d.fillPolygon(xPoints, yPoints, 3);
                if (when != null) {
                    timeText = when.toString();
                }
                break;
            }
            case NextVisit: {
                g2d.setColor(Color.BLACK);
                // Mirror of the last-visit marker, with its apex on the left.
                int[] xPoints = new int[]{x + h, x - h, x + h};
                int[] yPoints = new int[]{y + h, y, y - h};
                g2d.fillPolygon(xPoints, yPoints, 3);
                g2d.setColor(qualityColor);
                h *= 0.7;
                xPoints = new int[]{x + 1 + h, x + 1 - h, x + 1 + h};
                yPoints = new int[]{y + h, y, y - h};
                g2d.fillPolygon(xPoints, yPoints, 3);
                if (when != null) {
                    timeText = when.toString();
                }
                break;
            }
        }

        Font f = g2d.getFont();
        g2d.setFont(f.deriveFont(Font.BOLD));
        g2d.setColor(Color.BLACK);
        x += h + 6;
        final String s = target.getName();
        Rectangle2D b = g2d.getFontMetrics().getStringBounds(s, g2d);
        Composite comp = g2d.getComposite();
        // A 70% opaque white backing keeps the name readable over the map.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        g2d.setColor(Color.WHITE);
        g2d.fillRect(x - 1, y - (int) b.getHeight() - 1, (int) b.getWidth() + 2, (int) b.getHeight() + 2);
        g2d.setComposite(comp);
        g2d.setColor(Color.BLACK);
        g2d.drawString(s, x, y - 2);
        g2d.setFont(f);

        if (timeText != null) {
            // The time goes on a line under the name, right-aligned with it: for a 50-pixel name
            // and a 30-pixel time, x moves 20 pixels right.
            y += (int) b.getHeight() + 3;
            int dx = (int) b.getWidth() + 2;
            b = g2d.getFontMetrics().getStringBounds(timeText, g2d);
            x += dx - ((int) b.getWidth() + 2);
            comp = g2d.getComposite();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
            g2d.setColor(Color.WHITE);
            g2d.fillRect(x - 1, y - (int) b.getHeight() - 1, (int) b.getWidth() + 2, (int) b.getHeight() + 2);
            g2d.setComposite(comp);
            g2d.setColor(Color.BLACK);
            g2d.drawString(timeText, x, y - 2);
            g2d.setFont(f);
        }
    }

    public void hideCustomer() {
        this.customer = null;
        this.highlights.clear();
    }

    public void showCustomerAndCandidates(Customer customer, int showCandidates) {

        List<EmployeeState> localStates = trackingStates;
        // Until the first poll result arrives the call does nothing, leaving any shown customer
        // unchanged.
        if (localStates == null) {
            return;
        }

        final WGS84Position customerPosition = customer.getGeoLocation().getPosition();

        List<EmployeeState> candidates = new LinkedList<>();
        List<Double> candidateCost = new LinkedList<>();

        for (EmployeeState target : localStates) {
            if (!employees.contains(target.getId())) {
                continue;
            }
            final Position pp = target.getPosition();
            if (pp instanceof WGS84Position) {
                final WGS84Position p = (WGS84Position) pp;
                // Insertion sort by distance: each state goes before the first larger cost, so the
                // list stays ascending and equal distances keep their poll order.
                double cost = customerPosition.distance2D(p);
                int i = 0;
                for (Double cc : candidateCost) {
                    if (cost < cc) {
                        break;
                    }
                    i++;
                }
                candidateCost.add(i, cost);
                candidates.add(i, target);
            }
        }

        Rectangle2D rec = new Rectangle2D.Double(customerPosition.getLatitude(), customerPosition.getLongitude(), 0, 0);
        List<String> highlights = new LinkedList<>();

        // Takes the nearest showCandidates states, or all of them when there are fewer, and widens
        // the box from the customer's position to include each one.
        for (EmployeeState target : candidates.subList(0, Math.min(showCandidates, candidates.size()))) {
            final Position pp = target.getPosition();
            if (pp instanceof WGS84Position) {
                final WGS84Position p = (WGS84Position) pp;
                rec.add(p.getLatitude(), p.getLongitude());
                highlights.add(target.getId());
            }
        }

        this.highlights = highlights;
        this.customer = customer;
        currentZoom = rec;
        // Zooms the map to the customer and the chosen candidates together.
        reCenter();
    }

    public void reCenter() {
        if (currentZoom == null) {
            return;
        }
        // Box x is latitude and y is longitude, so min and max map straight onto the latitude and
        // longitude arguments.
        mapper.show(currentZoom.getMinX(), currentZoom.getMinY(), currentZoom.getMaxX(), currentZoom.getMaxY());
    }

    public String getRouteAssignedToEmployee(String employee) {
        // Reads the map built by the last setRouteGroup; ids without an entry give null.
        return routesByEmpoyee.get(employee);
    }

    public String getEmployeeAt(int x, int y) {
        TreeMap<Integer, String> emps = new TreeMap<>();
        List<EmployeeState> localStates = trackingStates;
        if (localStates != null) {
            for (EmployeeState target : localStates) {
                if (!employees.contains(target.getId())) {
                    continue;
                }
                final Position pp = target.getPosition();
                if (pp instanceof WGS84Position) {
                    final WGS84Position p = (WGS84Position) pp;
                    int xx = mapper.lonToDisplayX(p.getLongitude());
                    int yy = mapper.latToDisplayY(p.getLatitude());
                    int dx = (xx - x);
                    int dy = (yy - y);
                    // Keyed by whole-pixel distance, so of two employees at the same truncated
                    // distance only the one visited last is kept.
                    emps.put((int) Math.sqrt(dx * dx + dy * dy), target.getId());
                }
            }
        }
        // The nearest employee counts only if under 10 pixels away; a marker 6 pixels right and 8
        // down is exactly 10 away and gives null.
        return emps.size() > 0 && emps.firstKey() < 10 ? emps.firstEntry().getValue() : null;
    }
}
