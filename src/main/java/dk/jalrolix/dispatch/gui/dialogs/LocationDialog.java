/*
 * Edits or creates a location made of a resource group, a parent location, one address and other
 * properties. The constructor builds the form and then fills the address from the existing
 * location, if it has one. Saving and creating both store the address first, then send a new
 * Location with the collected properties to the location service.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.combobox.LocationComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.Location;
import dk.jalrolix.dispatch.location.LocationUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import javax.swing.JComponent;

public class LocationDialog  extends ResourceDialog<Location> {
	private AttributeGeoLocation address;
	public LocationDialog(JComponent owner, ServiceManager serviceManager){
		this(owner, serviceManager, null);
	}
	
	public LocationDialog(JComponent owner, ServiceManager serviceManager, Location location){
		super(owner, Location.class, GuiConstants.location(), serviceManager, location);
		setupGui();
		if (location != null && location.getGeoLocation() != null) {
			address.setGeoLocation(location.getGeoLocation());
		}
		setVisible(true);	
	}


	
	protected void setupGui(){
		addAttributeInputField("resourcegroup",resourceGroupCombo);
		// The parent choices leave out any location r for which isParent(resource, r) holds. When
		// creating, resource is null, so no location is left out.
		setPropertyHandler("parent", new LocationComboBox(serviceManager,false) {
			@Override
			protected boolean acceptResource(Location r) {
				return super.acceptResource(r) && (resource == null || !LocationUtil.isParent( serviceManager.getLocationService(),resource,r));
			}
		});
		address = new AttributeGeoLocation(serviceManager);
		addAttributeInputField("address",address);
		
		addPropertyFields();
		// The extra input panel is hidden.
		this.extraInputPanel.setVisible(false);
	}
	
	private void createOrUpdateGeoLocations() {
		address.createOrUpdateGeoLocation();
	}
	
	protected boolean saveAction(){
		createOrUpdateGeoLocations();
		VersionModifier versionModifier = serviceManager.getVersionModifier(resource.getVersion());
		// The existing id is kept. The Location itself carries the null version, while the
		// modifier is based on the loaded version.
		serviceManager.getLocationService().setResource(new Location(this.resource.getId(),address.getGeoLocation(),getProperties(),Version.getNullVersion()),versionModifier);
        return true;
	}

	protected boolean createAction(){
		createOrUpdateGeoLocations();
		VersionModifier versionModifier = serviceManager.getVersionModifier();
        // resourceId comes from the base dialog rather than a UUID generated here.
        serviceManager.getLocationService().setResource(new Location(resourceId,address.getGeoLocation(),getProperties(),Version.getNullVersion()),versionModifier);
        return true;
	}


}
