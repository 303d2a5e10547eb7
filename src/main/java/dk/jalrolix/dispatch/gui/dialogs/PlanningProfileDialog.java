/*
 * Dialog for creating or editing a planning profile; the one-argument constructor passes a null
 * profile. setupGui registers the resource group, the name and the numeric cost properties. The
 * save or create action reads the name and the property map, builds a profile with
 * PlanningProfileUtil and stores it through the planning profile service. For five cost
 * properties, the help text is extended with the current profile's explanation lists.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.planning.PlanningProfile;
import dk.jalrolix.dispatch.planning.PlanningProfileUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class PlanningProfileDialog extends ResourceDialog<PlanningProfile> {
	
	/**
	 * The pattern ".+" needs at least one character, so an empty name does not match it.
	 */
	private AttributeTextField nameField = new AttributeTextField(".+");
	
	public PlanningProfileDialog(JComponent owner, ServiceManager serviceManager) {
		// Delegates with a null profile, the case used when no existing profile is being edited.
		this(owner, serviceManager, null);
	}
	
	public PlanningProfileDialog(JComponent owner,
			ServiceManager serviceManager,
			PlanningProfile planningProfile) {
		super(owner, PlanningProfile.class, GuiConstants.planningProfile(), serviceManager, planningProfile);
		// Called here and not from the superclass constructor because nameField is only
		// initialised after super(...) returns. setVisible comes last so the dialog opens with all
		// fields in place.
		setupGui();
		setVisible(true);
	}

	@Override
	protected String getHelpText(String asid, String propertyKey) {
		String normal = super.getHelpText(asid, propertyKey);
		if (resource == null) {
			return normal;
		}
		// Turns an explanation list into HTML help: with normal text "Cost per km" and the list
		// ["a", "b"] the result is <html><p>Cost per km</p><ul><li>a</li><li>b</li></ul></html>.
		// An empty list keeps the plain text, and a null normal text becomes an empty paragraph.
		Function<List<String>, String> toHtml = (list) -> {
			if (list.isEmpty()) {
				return normal;
			}
			String text = Optional.ofNullable(normal).orElse("");
			return "<html><p>" + text + "</p><ul>" + list.stream().map((s) -> "<li>"+s+"</li>").collect(Collectors.joining()) + "</ul></html>";
		};
		// Every "p@" occurrence is stripped before matching, so "p@stashCost" and "stashCost" both
		// pick the stash explanations. Keys not listed fall through to the plain help text.
		switch (propertyKey.replace("p@", "")) {
		case "costTransport":
			return toHtml.apply(resource.getTransportExplanations());
		case "differentOrderCost":
			return toHtml.apply(resource.getDifferentOrderExplanations());
		case "differentVehicleCost":
			return toHtml.apply(resource.getDifferentRouteExplanations());
		case "newEmployeeCost":
			return toHtml.apply(resource.getNewEmployeeExplanations());
		case "stashCost":
			return toHtml.apply(resource.getStashExplanations());
		}
		return normal;
	}
	
	protected void setupGui() {
		addAttributeInputField("resourcegroup", resourceGroupCombo);
		addAttributeInputField("planningProfileName", nameField);
		
		// Decimal pattern: it matches "12" and "12.5" but not "-1", ".5" or "1,5".
		setPropertyHandler("costIdle", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("costPause", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("costTransport", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("costTransportKm", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("expectedCostInform", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("expectedCostMinutesOff", new AttributeTextField("\\d+(\\.\\d+)?"));
		// Whole numbers only, for the limits and minute counts.
		setPropertyHandler("expectedCostNoInformLimit", new AttributeTextField("\\d+"));
		setPropertyHandler("pauseMinimumMinutes", new AttributeTextField("\\d+"));
		setPropertyHandler("serviceCostMinutesOff", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("serviceCostMinutesOffFixed", new AttributeTextField("\\d+(\\.\\d+)?"));
		setPropertyHandler("serviceCostMinutesOffLimit", new AttributeTextField("\\d+"));
		
		addPropertyFields();
	}

	@Override
	protected boolean saveAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		// Editing keeps the profile's existing id and derives the version modifier from its
		// current version. The method reports success unless the service throws.
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		serviceManager.getPlanningProfileService().
			setResource(PlanningProfileUtil.createPlanningProfile(resource.getId(), name, prop),
					versionModifier);
		return true;
	}

	@Override
	protected boolean createAction() {
		String name = nameField.getText();
		Map<String, String> prop = getProperties();
		// A new profile gets a random UUID and a version modifier that is not tied to an earlier
		// version.
		VersionModifier versionModifier = serviceManager.getVersionModifier();
		String id = UUID.randomUUID().toString();
		serviceManager.getPlanningProfileService().
			setResource(PlanningProfileUtil.createPlanningProfile(id, name, prop),
					versionModifier);
		return true;
	}

}
