/*
 * Shows a small dialog for editing a customer's addresses: two location fields are filled from the
 * customer's stored locations, and an update button writes a rebuilt customer back through the
 * customer service. The constructor wires things in a fixed order: buttons first, then one item
 * listener shared by both fields, then the fields, then the layout. The update button starts
 * disabled and is switched on by that listener while every filled field accepts its location.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerFactory;
import dk.jalrolix.dispatch.gui.attributes.AttributeGeoLocation;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class CustomerAddressDialog extends DataDialog {

	private static final long serialVersionUID = 1L;

	private List<AttributeGeoLocation> geoLocationFields;
	private ServiceManager sm;
	
	public CustomerAddressDialog (String title, Customer customer, ServiceManager sm) {
		super(null, title, null, null);
		this.sm = sm;
		JButton updateButton = createUpdateButton(this, customer);

		JButton cancelButton = createCancelButton(this);

		// The listener reads the geoLocationFields field when an event arrives, not when it is
		// built, so it can be created before the fields it checks.
		ItemListener acceptGeoLocationListener = createAcceptGeoLocationListener(updateButton);
		geoLocationFields = setupGeoLocationFields(customer, acceptGeoLocationListener);

		setupGUI(this, updateButton, cancelButton);
	}


	private void setupGUI(JDialog dialog, JButton updateButton, JButton cancelButton) {
		JPanel panel = new JPanel(new SpringLayout());
		panel.add(geoLocationFields.get(0));
		panel.add(geoLocationFields.get(1));
		// Two rows and one column, with no initial offset and 6 pixels of padding between cells.
		SpringUtilities.makeCompactGrid(panel, 2, 1, 0, 0, 6, 6);
		JOptionPane optionPane = new JOptionPane(panel, 
												 JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, 
												 null, new JButton[] {updateButton, cancelButton}, "");
		dialog.setContentPane(optionPane);
		dialog.pack();		
	}
	
	private List<AttributeGeoLocation> setupGeoLocationFields(Customer customer, ItemListener acceptGeoLocationListener) {
		List<AttributeGeoLocation> geoLocationFields = new LinkedList<>();
		geoLocationFields.add(new AttributeGeoLocation(sm, false, acceptGeoLocationListener));
		geoLocationFields.add(new AttributeGeoLocation(sm, false, acceptGeoLocationListener));
		List<GeoLocation> locations = customer.getGeoLocations();
		// Copies only as many locations as there are fields, so a customer with three locations
		// shows the first two. Because the update rebuilds the customer from the fields alone, the
		// third location is not carried into the saved customer.
		IntStream.range(0, Math.min(locations.size(), geoLocationFields.size()))
		.forEach(i -> geoLocationFields.get(i).setGeoLocation(locations.get(i)));
		return geoLocationFields;
	}

	private JButton createUpdateButton(JDialog dialog, Customer customer) {
		JButton updateButton = new JButton(GuiConstants.update());
		updateButton.setEnabled(false);
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				updateGeoAddresses(customer, geoLocationFields);
			}
		});
		return updateButton;
	}

	private JButton createCancelButton(JDialog dialog) {
		JButton cancelButton = new JButton(GuiConstants.cancel());
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);				
			}
		});
		return cancelButton;
	}
	
	private ItemListener createAcceptGeoLocationListener(JButton updateButton) {
		ItemListener listener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Fields without a location are skipped. If both fields are empty the stream is
				// empty, allMatch returns true and the button is enabled.
				boolean isAcceptGeoLocation = geoLocationFields.stream()
						.filter(g -> g.getGeoLocation() != null)
						.allMatch(AttributeGeoLocation::isAcceptGeoLocation);
				updateButton.setEnabled(isAcceptGeoLocation);				
			}
		};
		return listener;
	}

	private void updateGeoAddresses(Customer customer, List<AttributeGeoLocation> attributeGeoLocations) {
		// Each field creates or updates its location first, so the locations read below are the
		// ones after that step.
		attributeGeoLocations.forEach(AttributeGeoLocation::createOrUpdateGeoLocation);
		Map<String, String> prop = customer.getProperties();
		VersionModifier versionModifier = sm.getVersionModifier(customer.getVersion());
		List<GeoLocation> geoLocations = geoLocationFields.stream()
				.map(AttributeGeoLocation::getGeoLocation)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		// Id, full name and properties come from the customer passed in, so only the location list
		// differs from it. The version modifier above is derived from that same customer's
		// version.
		Customer c = CustomerFactory.createCustomer(customer.getId(), customer.getFullName(), geoLocations, prop);
		sm.getCustomerService().setResource(c, versionModifier);
	}
	
	
}
