/*
 * Builds three groups, north, north-a under north, and south, and a controller whose current group
 * is north. It then creates the field on the event thread with south as its value and checks the
 * checkboxes its panel holds, keyed by group id. The group service's getResource stub scans that
 * list by id and gives null for an unknown id.
 */
package dk.jalrolix.dispatch.gui.attributes;

import static dk.jalrolix.dispatch.gui.Components.noPropertySets;
import static dk.jalrolix.dispatch.gui.Components.untranslatedTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import dk.au.perpos.core.userauthentication.User;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.utils.ResourceGroupController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.DefaultResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.version.Version;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The resource group field built over a group combo of its own: its dialog lists the user's groups
 * with those under them and the groups already chosen, and a user who is no system administrator
 * may change only the groups under her own.
 */
class AttributeResourceGroupTest {

	@Test
	void dialogOffersOnlyTheGroupsUnderTheUsersOwn() throws Exception {
		// On a headless machine the assumption aborts the test as skipped rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		untranslatedTexts();
		PropertyService properties = noPropertySets();
		// Only north-a has a parent property, which links it under north; north and south are
		// top-level groups.
		List<ResourceGroup> all = List.of(new ResourceGroup("north", Map.of("name", "Nord"), Version.getNullVersion()),
				new ResourceGroup("north-a", Map.of("name", "Nord A", ResourceGroup.PROPERTY_PARENT, "north"), Version.getNullVersion()),
				new ResourceGroup("south", Map.of("name", "Syd"), Version.getNullVersion()));
		ResourceGroupService groups = mock(ResourceGroupService.class);
		when(groups.resourceUpdated()).thenReturn(new DefaultResourceEventStream<>(true));
		when(groups.getResources()).thenReturn(all);
		when(groups.getResource(anyString())).thenAnswer(i -> all.stream().filter(g -> g.getId().equals(i.getArgument(0))).findFirst().orElse(null));
		ResourceGroupController controller = new ResourceGroupController(Set.of(), mock(User.class), true);
		// North is the user's only current group, so north and north-a are the groups at or under
		// it.
		controller.setCurrentGroups(Set.of("north")); // the user's login group
		// A plain mock, unlike RETURNS_MOCKS: any unstubbed getter returns null.
		ServiceManager sm = mock(ServiceManager.class);
		when(sm.getPropertyService()).thenReturn(properties);
		when(sm.getResourceGroupService()).thenReturn(groups);
		when(sm.getResourceGroupController()).thenReturn(controller);

		SwingUtilities.invokeAndWait(() -> {
			AttributeResourceGroup field = new AttributeResourceGroup(null, sm, groups, new ResourceGroupComboBox(sm, false), "Employee", "resourcegroup");
			field.setValue("south"); // an employee of the south group
			// The checkbox map is read from the field directly, without a click.
			Map<String, JCheckBox> boxes = field.getAttributePanel().checkboxs; // as a click on the field opens it
			// South is listed although it is outside north's tree, because it is the field's
			// chosen value.
			assertEquals(Set.of("north", "north-a", "south"), boxes.keySet());
			assertTrue(boxes.get("north").isEnabled());
			assertTrue(boxes.get("north-a").isEnabled());
			// South is not under north, so this user cannot clear it.
			assertFalse(boxes.get("south").isEnabled());
		});
	}
}
