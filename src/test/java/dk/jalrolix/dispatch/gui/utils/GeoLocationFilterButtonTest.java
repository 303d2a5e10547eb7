/*
 * Wires a resource group controller to a fixed geographic filter with the areas North and South,
 * builds the filter button from a mocked service manager, and clicks the North check box. The
 * filter places the customer north in North and every other resource in South, and a listener
 * counts the controller's notifications.
 */
package dk.jalrolix.dispatch.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.location.GeoLocationFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * Checking an area on the geographic team button narrows the shown customers to those located in
 * it, and tells the group listeners.
 */
class GeoLocationFilterButtonTest {

	@Test
	void checkedAreaNarrowsTheCustomersShown() {
		Customer north = CustomerFactory.createCustomer("c1", "Anna", List.of(), Map.of());
		Customer south = CustomerFactory.createCustomer("c2", "Bo", List.of(), Map.of());
		GeoLocationFilter areas = new GeoLocationFilter() {
			public boolean isEnabled() { return true; }
			public Set<String> getAreas() { return Set.of("North", "South"); }
			public Set<String> getAreas(GeoLocatedResource r) { return Set.of(r == north ? "North" : "South"); }
		};
		User user = mock(User.class);
		when(user.getExternalSystemId()).thenReturn("planner");
		// Starts from an empty set of groups and no chosen area.
		ResourceGroupController groups = new ResourceGroupController(Set.of(), user, true);
		groups.setGeoLocationFilter(areas);
		List<Collection<String>> told = new ArrayList<>();
		// The cast picks the listener type for the lambda; each notification's groups are
		// collected in told.
		groups.addListener((ResourceGroupListener) (g, source) -> told.add(g));
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getResourceGroupController()).thenReturn(groups);
		when(sm.getGeoLocationFilter()).thenReturn(areas);
		// Before any area is checked, south is included.
		assertTrue(groups.isIncluded(south));

		GeoLocationFilterButton button = new GeoLocationFilterButton("Geografisk Team", sm);
		button.build();
		// The first component of the built popup is expected to be North's check box.
		JCheckBox northBox = (JCheckBox) button.getPopupComponent().getComponent(0);
		assertEquals("North", northBox.getText());
		// doClick checks the box and fires its action, as a user's click would.
		northBox.doClick();

		assertEquals(Set.of("North"), groups.getCurrentAreas());
		assertTrue(groups.isIncluded(north));
		assertFalse(groups.isIncluded(south));
		// Exactly one notification follows the single click.
		assertEquals(1, told.size());
	}
}
