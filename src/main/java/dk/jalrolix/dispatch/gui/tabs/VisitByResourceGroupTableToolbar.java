/*
 * Makes the visit-by-source toolbar work with resource groups, supplying a resource group combo
 * box and its title. The constructor also limits how far back the from date can be picked, using a
 * server configuration cutoff in days.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceGroupComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.servicevisit.VisitBySourceTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.property.PropertySetValue;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.time.TimeUtility;

import java.time.LocalDate;

public class VisitByResourceGroupTableToolbar extends
		VisitBySourceTableToolbar<ResourceGroup> {
	
	public VisitByResourceGroupTableToolbar(ResourceTable<ServiceVisit> table,
			VisitBySourceTableModel<ResourceGroup> visitTableModel,
			ServiceManager serviceManager) {
		super(table, visitTableModel, serviceManager);
		// The cutoff is read from the serverconfiguration property set, and it falls back to 30
		// when the property is absent.
		Long cutoff = PropertySetValue
				.getLongValue(
						serviceManager.getPropertyService(),
						"serverconfiguration",
						"serviceAgreementInitialRequestCutoff",
						30L).getValue();
		// With a cutoff of 30, the earliest selectable from date is today minus 30 days. If the
		// value is null, no limit is set.
		if(cutoff != null)
			dateSelectorFrom.setMinSelectableDate(TimeUtility.asDate(LocalDate.now().minusDays(cutoff)));
	}
	
	@Override
	protected ResourceComboBox<ResourceGroup> getComboBox(
			ServiceManager serviceManager) {
		return new ResourceGroupComboBox(serviceManager, true);
	}
	
	@Override
	protected String getTitle() {
		return GuiConstants.resourceGroup();
	}
}
