/*
 * Puts service visits a year ahead on the first route of the c.mette employee, waits until the
 * client's route calendar holds each one, and opens a ServiceVisitDialog on it. A synthetic mouse
 * click on the time relation field opens a ResourceReferenceDialog of agreements. Choices there
 * are confirmed with its update button, and the visit is saved with the dialog's own update
 * button. Results are read back from the server's data API through ServiceVisitJSONUtil, or from
 * the field's value. The last test opens a dialog for a new visit instead, picking its customer
 * first.
 */
package dk.jalrolix.dispatch.sympa.gui;

import static dk.jalrolix.dispatch.gui.Components.find;
import static dk.jalrolix.dispatch.gui.Components.waitFor;
import static dk.jalrolix.dispatch.gui.Components.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.cancellation.CancellationService;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeRelationReferences;
import dk.jalrolix.dispatch.gui.attributes.ResourceReferenceDialog;
import dk.jalrolix.dispatch.gui.combobox.CancellationComboBox;
import dk.jalrolix.dispatch.gui.combobox.CustomerComboBox;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.ServiceVisitDialog;
import dk.jalrolix.dispatch.resource.ResourceService;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.time.relation.TimeRelationConstraint;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A visit's time relation set in the visit dialog of the running client (the Sympa client, on the
 * tenant's shipped settings, whose visit editor view lists it) and stored on the server; its
 * cancellation shown and changed there. A stored relation of equal offsets before the visit is
 * kept as it is when its list is confirmed.
 */
class ServiceVisitDialogTest {

	/**
	 * Sets a new visit's time relation to the first listed agreement, completed relative to start,
	 * saves it, and checks that the server's stored constraint refers to an agreement of the
	 * project.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aVisitsTimeRelationIsSetInItsDialogAndStoredOnTheServer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		// A visit of the project's trip 2 on Mette's route, a year ahead of the work plan the other tests read
		Route route = waitFor(() -> c.server.routeService.getResourcesBySource(Employee.class, c.mette.getId()).stream().findFirst().orElse(null));
		// Each test uses its own visit id and its own WhenDate start value on the same day, so one
		// test never reads another's visit.
		c.put(new ServiceVisitJSONUtil(null, null), ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v-relation", c.project,
				c.trip2, route.getId(), new WhenDate(LocalDate.now().plusYears(1), 600, 60), Map.of(), Version.getNullVersion()));
		// The route calendar is cast to a ResourceService of visits so it can be searched by id,
		// and polled until the visit has reached the client.
		ServiceVisit visit = waitFor(() -> ((ResourceService<ServiceVisit>) c.sm.getRouteCalendar()).getResource("v-relation"));

		// Opened as a double click on the visit opens it; a click on its time relation lists the agreements
		SwingUtilities.invokeAndWait(() -> new ServiceVisitDialog(c.frame.getRootPane(), c.sm, visit));
		Window dialog = window(w -> w instanceof ServiceVisitDialog);
		AttributeTimeRelationReferences field = find(dialog, AttributeTimeRelationReferences.class, f -> true);
		assertNotNull(field, "the visit dialog has no time relation field");
		waitFor(field::isEnabled);
		// A hand-made MOUSE_CLICKED with a click count of 1 at point (1,1) of the field,
		// dispatched later so the agreements dialog it opens cannot block this thread.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		Window agreements = waitFor(() -> window(w -> w instanceof ResourceReferenceDialog));

		// The first agreement listed ticked, to be completed before this visit's start
		SwingUtilities.invokeAndWait(() -> {
			JCheckBox first = find(agreements, JCheckBox.class, b -> b.getParent().getComponentCount() > 3); // not the filter's
			first.setSelected(true);
			Container grid = first.getParent();
			// Each agreement's controls sit in the grid right after its checkbox, so the next
			// component in the grid's order is its row of combos.
			Container row = (Container) grid.getComponent(Arrays.asList(grid.getComponents()).indexOf(first) + 1);
			// The two combos are told apart by the enum type of their first item, not by their
			// position.
			find(row, JComboBox.class, b -> b.getItemAt(0) instanceof TimeRelationConstraint.RequiredState).setSelectedItem(TimeRelationConstraint.RequiredState.Completed);
			find(row, JComboBox.class, b -> b.getItemAt(0) instanceof TimeRelationConstraint.RelativeTo).setSelectedItem(TimeRelationConstraint.RelativeTo.Start);
			find(agreements, JButton.class, b -> GuiConstants.update().equals(b.getText())).doClick();
		});
		// The field takes its value once the agreements dialog is confirmed; the visit is saved
		// only after that.
		waitFor(() -> field.getValue() != null);
		SwingUtilities.invokeAndWait(() -> find(dialog, JButton.class,
				b -> ResourceDialog.getActionMessage(ResourceDialog.Action.Update).equals(b.getText())).doClick());

		// Each poll reads the visit fresh from the server; a failed read is wrapped as an
		// IllegalStateException because the supplier cannot throw a checked exception.
		String stored = waitFor(() -> {
			try {
				return new ServiceVisitJSONUtil(null, null).getPropertiesFromJSON(c.server.get("/resources/servicevisit/ids/v-relation"))
						.get("timerelationconstraint");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Set<ResourceReference> relations = ResourceReferenceUtil.getResourceReferences(stored);
		// The stored text is the failure message, so a wrong count shows what was stored.
		assertEquals(1, relations.size(), stored);
		TimeRelationConstraint relation = new TimeRelationConstraint(relations.iterator().next());
		assertEquals(TimeRelationConstraint.RequiredState.Completed, relation.getRequiredState());
		// The reference id must name an agreement whose customer is the project, looked up in the
		// client's agreement service.
		assertEquals(c.project.getId(), c.sm.getServiceAgreementService().getResource(relation.getReferenceId()).getCustomerId());
	}

	/**
	 * Stores a visit whose single constraint has earliest and latest both -30, confirms its list
	 * without changes, checks that both offsets are still -30 in the field, and closes the dialog
	 * without saving.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aTimeRelationOfEqualOffsetsBeforeTheVisitIsKeptWhenItsListIsConfirmed() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		Route route = waitFor(() -> c.server.routeService.getResourcesBySource(Employee.class, c.mette.getId()).stream().findFirst().orElse(null));
		// Trip 1 completed exactly 30 minutes before this visit's start
		TimeRelationConstraint exact = new TimeRelationConstraint("tr-exact", c.trip1.getId(), TimeRelationConstraint.RelativeTo.Start,
				TimeRelationConstraint.RequiredState.Completed, -30, -30, TimeRelationConstraint.ReferenceType.ServiceAgreement, "", null);
		c.put(new ServiceVisitJSONUtil(null, null), ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v-exact", c.project,
				c.trip2, route.getId(), new WhenDate(LocalDate.now().plusYears(1), 660, 60),
				Map.of("timerelationconstraint", ResourceReferenceUtil.encodeResourceReferences(List.of(exact))), Version.getNullVersion()));
		ServiceVisit visit = waitFor(() -> ((ResourceService<ServiceVisit>) c.sm.getRouteCalendar()).getResource("v-exact"));

		SwingUtilities.invokeAndWait(() -> new ServiceVisitDialog(c.frame.getRootPane(), c.sm, visit));
		Window dialog = window(w -> w instanceof ServiceVisitDialog);
		AttributeTimeRelationReferences field = find(dialog, AttributeTimeRelationReferences.class, f -> true);
		// Also waits for the field's value, so the stored relation has loaded before its list is
		// opened.
		waitFor(() -> field.isEnabled() && field.getValue() != null);
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		Window agreements = waitFor(() -> window(w -> w instanceof ResourceReferenceDialog));
		// Confirmed without touching any row, so any change to the offsets could only come from
		// the list's own handling.
		SwingUtilities.invokeAndWait(() -> find(agreements, JButton.class, b -> GuiConstants.update().equals(b.getText())).doClick());
		// The field is read only after the list has closed and handed back its value.
		waitFor(() -> !agreements.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			TimeRelationConstraint kept = new TimeRelationConstraint(ResourceReferenceUtil.getResourceReferences(field.getValue()).iterator().next());
			assertEquals(-30, kept.getEarliest());
			assertEquals(-30, kept.getLatest());
			// Closed with WINDOW_CLOSING instead of update, so the visit is not saved again.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		});
	}

	/**
	 * Adds two cancellations on the server and stores a visit cancelled with c-syg. It checks that
	 * the dialog shows c-syg, switches to c-borger, saves, and polls the server's copy until
	 * cancellationId matches.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void aVisitsCancellationIsShownAndChangedInItsDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		CancellationService cancellations = CancellationUtil.getCancellationService(c.server.propertyService);
		// Each pair is an id and a name, created with no properties.
		for (String[] k : new String[][] { { "c-syg", "Syg" }, { "c-borger", "Aflyst af borger" } }) {
			cancellations.setResource(CancellationUtil.createCancellation(k[0], k[1], Map.of()),
					c.server.propertyService.getVersionModifierFactory().getVersionModifier(Version.Users.service));
		}
		Route route = waitFor(() -> c.server.routeService.getResourcesBySource(Employee.class, c.mette.getId()).stream().findFirst().orElse(null));
		c.put(new ServiceVisitJSONUtil(null, null), ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, "v-cancelled", c.project,
				c.trip2, route.getId(), new WhenDate(LocalDate.now().plusYears(1), 720, 60), Map.of("cancellationId", "c-syg"), Version.getNullVersion()));
		// The second cancellation must be on the client before the combo can be switched to it;
		// the first is checked through the dialog below.
		waitFor(() -> c.sm.getCancellationService().getResource("c-borger"));
		ServiceVisit visit = waitFor(() -> ((ResourceService<ServiceVisit>) c.sm.getRouteCalendar()).getResource("v-cancelled"));

		// Opened as a double click on the visit opens it
		SwingUtilities.invokeAndWait(() -> new ServiceVisitDialog(c.frame.getRootPane(), c.sm, visit));
		Window dialog = window(w -> w instanceof ServiceVisitDialog);
		CancellationComboBox cancellation = find(dialog, CancellationComboBox.class, f -> true);
		assertNotNull(cancellation, "the visit dialog has no cancellation field");
		// The dialog sets its selection after opening, so the shown cancellation is polled rather
		// than read once.
		waitFor(() -> cancellation.getSelectedResource() != null && "c-syg".equals(cancellation.getSelectedResource().getId()));
		SwingUtilities.invokeAndWait(() -> {
			cancellation.setSelectedResource("c-borger"); // picked from its list
			find(dialog, JButton.class, b -> ResourceDialog.getActionMessage(ResourceDialog.Action.Update).equals(b.getText())).doClick();
		});
		waitFor(() -> {
			try {
				return "c-borger".equals(new ServiceVisitJSONUtil(null, null).getPropertiesFromJSON(c.server.get("/resources/servicevisit/ids/v-cancelled"))
						.get("cancellationId"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Opens a dialog for a new visit with no customer, picks the project, and checks that the time
	 * relation field is then enabled and lists at least one agreement; both windows are disposed
	 * without pressing create or update.
	 */
	@Test
	void aNewVisitsTimeRelationListsTheAgreementsOfTheCustomerPickedInItsDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		SympaClient c = SympaClient.get();
		// A new visit's dialog, opened with no customer chosen yet; the project picked from its list
		SwingUtilities.invokeLater(() -> new ServiceVisitDialog(c.frame.getRootPane(), c.sm, new WhenDate(LocalDate.now().plusYears(1), 600, 60), null));
		// The window is accepted only once its customer combo is enabled, so picking does not race
		// the dialog's setup.
		Window dialog = waitFor(() -> window(w -> w instanceof ServiceVisitDialog && find(w, CustomerComboBox.class, CustomerComboBox::isEnabled) != null));
		CustomerComboBox customers = find(dialog, CustomerComboBox.class, f -> true);
		AttributeTimeRelationReferences field = find(dialog, AttributeTimeRelationReferences.class, f -> true);
		assertNotNull(field, "the visit dialog has no time relation field");
		// Waits until the project is among the combo's customers before selecting it.
		waitFor(() -> customers.getResourceById(c.project.getId()));
		SwingUtilities.invokeAndWait(() -> customers.setSelectedResource(c.project.getId()));
		// Checked right after invokeAndWait returns, so the field is expected to be enabled during
		// setSelectedResource itself, not by a later event.
		assertTrue(field.isEnabled(), "the time relation stays disabled after the customer is picked");

		// A click on the time relation lists the project's agreements
		SwingUtilities.invokeLater(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		Window agreements = waitFor(() -> window(w -> w instanceof ResourceReferenceDialog));
		// Uses the same more-than-three-components test as above to pick an agreement row's
		// checkbox rather than the filter's; a null result means no agreement was listed.
		assertNotNull(find(agreements, JCheckBox.class, b -> b.getParent().getComponentCount() > 3), "the project's agreements are not listed");
		SwingUtilities.invokeAndWait(() -> {
			agreements.dispose();
			dialog.dispose();
		});
	}
}
