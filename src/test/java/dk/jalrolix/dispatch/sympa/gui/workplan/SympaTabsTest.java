/*
 * Checks the running client's work plan and trips tab against data put on the shared server. Each
 * employee's route row shows its trip, routes without an employee still appear, the filter parser
 * keeps a plus literal, the trips table lists the trips, and a dragged trip gets the route of the
 * row it is dropped on in both trip tables. All tests share one client from SympaClient.get(), so
 * data another test added stays visible. Each check polls with waitFor, since the GUI updates on
 * its own threads.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.MainPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.route.RouteFactory;
import dk.jalrolix.dispatch.sympa.gui.SympaClient;
import dk.jalrolix.dispatch.sympa.gui.SympaServiceAgreementTable;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.CustomerJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.RouteJSONUtil;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The Sympa client's work plan and trips tabs, on the data put on the server through its data API.
 */
class SympaTabsTest {

    private static SympaClient c;

    @BeforeAll
    static void startClient() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
        c = SympaClient.get();
    }

    @Test
    void theWorkPlanShowsEachEmployeesRouteWithItsTripOnItsFirstDay() throws Exception {
        // Map.of gives no order, so the two employees may be checked either way round; each row is
        // found by its route's default employee.
        for (Map.Entry<Employee, ServiceAgreement> e : Map.of(c.jens, c.trip1, c.mette, c.trip2).entrySet()) {
            RouteSummaryPanel row = waitFor(() -> find(c.frame, RouteSummaryPanel.class,
                    p -> e.getKey().getId().equals(p.getRoute().getDefaultEmployee())));
            assertEquals(e.getKey().getFullName(), row.getTitle());
            // The point is 2 pixels right of the trip start's x, halfway down the row. For x 140
            // and height 30 that is (142, 15), inside the first day; waitFor retries while no trip
            // is found there.
            Trip trip = waitFor(() -> row.getTrip(new Point(row.getXfromDate(e.getValue().getStartDate(), 0) + 2, row.getHeight() / 2)));
            assertEquals(e.getValue().getId(), trip.getServiceAgreement().getId());
        }
    }

    @Test
    void twoRoutesWithNoEmployeeBothShowInTheWorkPlan() throws Exception {
        for (String id : List.of("r-fri-1", "r-fri-2")) {
            // Two routes with a null second argument, named by their ids, so both rows must show
            // even though they differ only in id.
            c.put(new RouteJSONUtil(), RouteFactory.createRoute(id, null, Map.of("name", id)));
        }
        // Counts only rows whose route id starts with r-fri-, ignoring the employee routes; a row
        // shown twice also breaks the count of exactly 2.
        waitFor(() -> find(c.frame, RouteSummaryPanel.class).stream()
                .filter(p -> p.getRoute().getId().startsWith("r-fri-")).count() == 2);
    }

    @Test
    void aWorkPlanFilterWithAPlusMatchesThePlus() {
        // The first pattern must find "+45 12" literally, so the plus can't have been read as a
        // regex quantifier.
        assertTrue(RouteSummary.formatSearchString("+45 12").get(0).matcher("Tlf. +45 12 34 56").find());
    }

    /**
     * Looks the tab up by its translated title each time, so the lookup uses the same texts as the
     * client; the first ResourceTable inside it is taken.
     */
    private static ResourceTable<?> tripsTab() {
        MainPanel tabs = find(c.frame, MainPanel.class, t -> true);
        int trips = tabs.indexOfTab(GuiConstants.getInstance().translate("tab.trips"));
        return find((Container) tabs.getComponentAt(trips), ResourceTable.class, t -> true);
    }

    @Test
    void theTripsTabListsTheTrips() throws Exception {
        ResourceTableModel<?> model = (ResourceTableModel<?>) tripsTab().getModel();
        // Polls until the model has at least two rows, then collects the ids of all its resources.
        Set<String> ids = waitFor(() -> model.getRowCount() >= 2
                ? model.getResources().stream().map(AbstractResource::getId).collect(Collectors.toSet()) : null);
        // The trip dialog's test may have added one to the shared server before
        assertTrue(ids.containsAll(Set.of(c.trip1.getId(), c.trip2.getId())), ids.toString());
    }

    /** The trip's tripAssignment cell as the table shows it; null while the table has no row for it. */
    private static Object assignment(ResourceTable<?> table, String trip) {
        // A one-element array carries the value out of the lambda, which can only use effectively
        // final locals.
        Object[] cell = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                ResourceTableModel<?> m = (ResourceTableModel<?>) table.getModel();
                // While the model has no row for the trip the loop doesn't run and null comes
                // back; otherwise the column whose attribute id is tripAssignment gives the cell.
                for (int col = 0; m.getRow(trip) != -1 && col < m.getColumnCount(); col++) {
                    if ("tripAssignment".equals(m.getResourceAttribute(col).getId())) {
                        cell[0] = m.getValueAt(m.getRow(trip), col);
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cell[0];
    }

    @Test
    void aTripDroppedOnAnEmployeesRowShowsItsRouteInBothTripTables() throws Exception {
        // Monday two weeks ahead, so this trip's day lies apart from the current-week trips
        // SympaClient set up.
        LocalDate day = LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(2);
        // Of a project of its own, so that the other tests' project keeps its trips
        Customer project = c.put(new CustomerJSONUtil(), CustomerFactory.createCustomer("p-dok", "Aarhus Dok", List.of(new UnknownGeoLocation("Dokken 1, 8000 Aarhus C")),
                Map.of("projectname", "Dokkran")));
        // A null employee leaves the trip without a rota visit, so it starts on no route.
        ServiceAgreement trip = c.trip("sa-dok", project, day, null);
        SwingUtilities.invokeAndWait(() -> c.sm.focusOn(trip));
        SympaServiceAgreementTable workPlanTrips = find(c.frame, SympaServiceAgreementTable.class, t -> true);
        // Both tables have shown the trip on no route
        waitFor(() -> "".equals(assignment(workPlanTrips, trip.getId())) && "".equals(assignment(tripsTab(), trip.getId())));

        RouteSummaryPanel row = find(c.frame, RouteSummaryPanel.class, p -> c.jens.getId().equals(p.getRoute().getDefaultEmployee()));
        // The point on the row of the trip's day, once the work plan shows its weeks
        Point to = waitFor(() -> {
            Point p = row.getLocationOnScreen();
            p.translate(row.getXfromDate(day, 0) + 2, row.getHeight() / 2);
            // The point is used only once the end of the day (offset 1) fits in the row's width.
            // With width 700 and day end at 720 it gives null and waitFor tries again.
            return row.getXfromDate(day, 1) <= row.getWidth() ? p : null;
        });
        // Screen origin of the trip table; subtracting it makes the event's x and y relative to
        // the table, while the next two arguments keep the screen point.
        Point from = workPlanTrips.getLocationOnScreen();
        // The user drags the trip's row from the work plan's trip table onto Jens' row and confirms the move
        SwingUtilities.invokeAndWait(() -> workPlanTrips.addRowSelection(trip.getId()));
        // invokeLater lets this thread go on to find the confirmation dialog the drop opens.
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED}) {
                workPlanTrips.dispatchEvent(new MouseEvent(workPlanTrips, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                        to.x - from.x, to.y - from.y, to.x, to.y, 1, false, MouseEvent.BUTTON1));
            }
        });
        // Found by its title; setting the option pane's value to OK answers it.
        Window confirm = waitFor(() -> window(w -> w instanceof JDialog d && "Bekr\u00e6ft".equals(d.getTitle())));
        SwingUtilities.invokeLater(() -> find(confirm, JOptionPane.class, p -> true).setValue(JOptionPane.OK_OPTION));

        // The assignment cell shows the route's name after the move; each table is polled on its
        // own, as they update separately.
        String route = row.getRoute().getName();
        waitFor(() -> route.equals(assignment(workPlanTrips, trip.getId())));
        waitFor(() -> route.equals(assignment(tripsTab(), trip.getId())));
    }
}
