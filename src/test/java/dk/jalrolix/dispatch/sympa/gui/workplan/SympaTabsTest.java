package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.MainPanel;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.sympa.gui.SympaClient;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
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
        for (Map.Entry<Employee, ServiceAgreement> e : Map.of(c.jens, c.trip1, c.mette, c.trip2).entrySet()) {
            RouteSummaryPanel row = waitFor(() -> find(c.frame, RouteSummaryPanel.class,
                    p -> e.getKey().getId().equals(p.getRoute().getDefaultEmployee())));
            assertEquals(e.getKey().getFullName(), row.getTitle());
            Trip trip = waitFor(() -> row.getTrip(new Point(row.getXfromDate(e.getValue().getStartDate(), 0) + 2, row.getHeight() / 2)));
            assertEquals(e.getValue().getId(), trip.getServiceAgreement().getId());
        }
    }

    @Test
    void theTripsTabListsTheTrips() throws Exception {
        MainPanel tabs = find(c.frame, MainPanel.class, t -> true);
        int trips = tabs.indexOfTab(GuiConstants.getInstance().translate("tab.trips"));
        ResourceTable<?> table = find((java.awt.Container) tabs.getComponentAt(trips), ResourceTable.class, t -> true);
        ResourceTableModel<?> model = (ResourceTableModel<?>) table.getModel();
        Set<String> ids = waitFor(() -> model.getRowCount() >= 2
                ? model.getResources().stream().map(AbstractResource::getId).collect(Collectors.toSet()) : null);
        // The trip dialog's test may have added one to the shared server before
        assertTrue(ids.containsAll(Set.of(c.trip1.getId(), c.trip2.getId())), ids.toString());
    }
}
