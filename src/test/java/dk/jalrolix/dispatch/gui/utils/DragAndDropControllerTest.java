/*
 * Feeds a drag-and-drop controller a series of drag positions and releases over two fake columns,
 * and checks which column is told what. Each column records its calls as text, so the assertions
 * compare whole call sequences in order.
 */
package dk.jalrolix.dispatch.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * Two day columns side by side on screen; a resource is dragged from the first to the second and
 * dropped there.
 */
class DragAndDropControllerTest {

	/** A column at a fixed place on screen that records what it is told. */
	static class Column implements DragAndDropContainer {
		/**
		 * Covers screen x from x to x+99 and y from 0 to 499, so Column(0) and Column(200) leave a
		 * gap from x 100 to 199.
		 */
		final Rectangle onScreen;
		final List<String> calls = new ArrayList<>();

		Column(int x) {
			onScreen = new Rectangle(x, 0, 100, 500);
		}

		public boolean isShowing() { return true; }
		public Point getLocationOnScreen() { return onScreen.getLocation(); }
		/**
		 * The whole column counts as visible, given in its own coordinates.
		 */
		public Rectangle getVisibleRect() { return new Rectangle(0, 0, onScreen.width, onScreen.height); }
		/**
		 * Only the first resource's id is recorded for each call.
		 */
		public void resourceDragged(List<? extends AbstractResource> r, MouseEvent e) { calls.add("dragged " + r.get(0).getId()); }
		public void resourceReleased(List<? extends AbstractResource> r, MouseEvent e) { calls.add("released " + r.get(0).getId()); }
		public void resourceLeaving(List<? extends AbstractResource> r, MouseEvent e) { calls.add("leaving " + r.get(0).getId()); }
	}

	private static MouseEvent at(int x, int y) {
		// The same x and y are given as both component and screen coordinates, with button 1 and a
		// click count of 1.
		return new MouseEvent(new JPanel(), MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	void dragFromOneColumnToAnotherDropsThere() {
		Column route1 = new Column(0);
		Column route2 = new Column(200);
		DragAndDropController controller = new DragAndDropController();
		controller.addContainer(route1);
		controller.addContainer(route2);
		Customer c = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		List<Customer> dragged = List.of(c);

		// At x 50 the drag is inside route1, which is told a resource is dragged over it.
		controller.resourceDragged(dragged, at(50, 100));
		// Leaving route1's rectangle here is what gives route1 its leaving call.
		controller.resourceDragged(dragged, at(150, 100)); // between the columns
		// At x 250 the drag is inside route2.
		controller.resourceDragged(dragged, at(250, 100));
		// The release at x 250 goes to route2, the column last dragged over.
		controller.resourceReleased(dragged, at(250, 120));

		// route1 never gets the release, and route2 never gets a leaving call.
		assertEquals(List.of("dragged c1", "leaving c1"), route1.calls);
		assertEquals(List.of("dragged c1", "released c1"), route2.calls);

		// A release without a drag seen first is not delivered.
		controller.resourceReleased(dragged, at(250, 120));
		// route2 still has only the two earlier calls: the second release was not passed on.
		assertEquals(2, route2.calls.size());
	}
}
