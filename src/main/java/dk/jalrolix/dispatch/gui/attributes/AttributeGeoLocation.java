/*
 * Edits an address that is checked against a geo-encoding service and kept as a location object.
 * The written address, the check button, a read-only geolocated address and an accept checkbox sit
 * in a two-by-two grid. Three references track state: none is an empty unknown location standing
 * for no address, original is the last loaded one, and updated is the one being edited. Typing a
 * different address unticks accept, pressing check asks the service asynchronously and merges its
 * answer into updated, and ticking accept builds updated from the typed text.
 * createOrUpdateGeoLocation then stores updated and reloads it as the new original.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.GeoLocationEncodingClientFactory;
import dk.jalrolix.dispatch.location.GeoLocationFactory;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.version.Version;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class AttributeGeoLocation extends JPanel implements AttributeInput {

	private ServiceManager serviceManager;
	private AttributeTextField geoLocatedAddressField;
	private AttributeTextField writtenAddressField;
	private JCheckBox acceptAddress;
	private JButton checkButton;
	protected GeoLocation none;
	protected GeoLocation original;
	protected GeoLocation updated;
	/**
	 * When false, the written address of original is kept whatever location is set.
	 */
	private boolean updateWrittenAddress;

	public AttributeGeoLocation(ServiceManager serviceManager) {
		this(serviceManager,true,null);
	}

	public AttributeGeoLocation(ServiceManager serviceManager, boolean updateWrittenAddress, ItemListener acceptAddressListener) {
		super(new SpringLayout());
		this.serviceManager = serviceManager;
		this.updateWrittenAddress = updateWrittenAddress;
		GeoLocation location = new UnknownGeoLocation("");
		// All three start as the same object, so nothing counts as changed and getGeoLocation
		// returns null.
		none = original = updated = location;
		writtenAddressField = new AttributeTextField();
		writtenAddressField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Any keystroke that leaves the text different from updated's written address
				// withdraws acceptance until the box is ticked again.
				if (! Objects.equals(updated.getWrittenAddress(),writtenAddressField.getText())) {
					setAcceptGeoLocation(false);
				}
			}
		});
		checkButton = new JButton(GuiConstants.ecdCheckGeoLocationButton());
		checkButton.addActionListener(addressCheckListener);
		acceptAddress = new JCheckBox(GuiConstants.approveAddresses(),true);
		acceptAddress.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) setAcceptGeoLocation(true);
		});
		if (acceptAddressListener != null) acceptAddress.addItemListener(acceptAddressListener);

		// Wrapping the encoded format as an alternative to nothing lets an empty geolocated field
		// pass the pattern.
		String format = "("+"|" + GeoLocationEncodingClientFactory.getEncodedFormat(serviceManager.getPropertyService())+")";
		geoLocatedAddressField = new AttributeTextField(format) {
			@Override
			public boolean isInputValid() {
				// Also invalid when updated carries an encodingWarning property that reads true.
				return super.isInputValid() && !Optional.ofNullable(updated).map(gl -> gl.getProperty("encodingWarning")).map(Boolean::parseBoolean).orElse(false);
			}
		};
		geoLocatedAddressField.setEditable(false);
		add(writtenAddressField);
		add(checkButton);
		add(geoLocatedAddressField);
		add(acceptAddress);
		SpringUtilities.makeCompactGrid(this, 2, 2, 0, 0, 6, 6);
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		original = geoLocation;
		setUpdatedGeoLocation(geoLocation);
	}

	private void setUpdatedGeoLocation(GeoLocation geoLocation) {
		if (updateWrittenAddress) {
			updated = geoLocation;
		} else {
			// Keeps original's written address. The none location becomes an unknown one with that
			// address, and any other location is copied with it.
			updated = geoLocation.equals(none) ? new UnknownGeoLocation(original.getWrittenAddress()) : GeoLocationFactory.createGeoLocation(geoLocation,original.getWrittenAddress());
		}
		// Both fields are refreshed from updated after every change to it.
		writtenAddressField.setValue(updated.getWrittenAddress());
		geoLocatedAddressField.setValue(updated.getGeoLocatedAddress());
	}

	public GeoLocation getGeoLocation() {
		return updated.equals(none) ? null : updated;
	}

	public void createOrUpdateGeoLocation() {
		if (hasInputChanged() && !updated.equals(none)) {
			// A location with the same id as original keeps original's version, while a new id
			// uses updated's own version.
			Version v = original.getId().equals(updated.getId()) ? original.getVersion() : updated.getVersion();
			serviceManager.getGeoLocationService().setResource(updated, serviceManager.getVersionModifier(v));
			GeoLocation gl = serviceManager.getGeoLocationService().getResource(updated.getId());
			// Reloading makes the stored copy both original and updated, so hasInputChanged turns
			// false afterwards. A null reply leaves the state as it was.
			if (gl != null) setGeoLocation(gl);
		}
	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public String getValue() {
		return null;
	}
	@Override
	public boolean isInputValid() {
		// Only the typed address and the accept box decide validity here. The geolocated field's
		// own check is not consulted.
		return writtenAddressField.isInputValid() && acceptAddress.isSelected();
	}

	@Override
	public void setLabel(JLabel label) {
		writtenAddressField.setLabel(label);
		geoLocatedAddressField.setLabel(label);
	}

	@Override
	public boolean hasInputChanged() {
		return !updated.equals(original);
	}


	/**
	 * Initialised before the constructor body runs, so it is already set when the constructor
	 * registers it on the button.
	 */
	private ActionListener addressCheckListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Blank text skips the service and resets updated to none. Otherwise the button colour
			// is reset and acceptance withdrawn while the request runs. A failure colours the
			// button and is logged, and a success merges the result.
			if (!writtenAddressField.getText().trim().isEmpty()) {
				checkButton.setBackground(DEFAULT_COLOR);
				setAcceptGeoLocation(false);
				serviceManager.getGeoLocationService().requestGeoEncoding(updated.getId(),writtenAddressField.getText())
				.whenComplete((gl,ex) -> {
					if (ex != null) {
						checkButton.setBackground(INVALID_COLOR);
						ex.printStackTrace();
						serviceManager.getClientLogger().exception(AttributeGeoLocation.class.getName(), ex);
					}
					else {
						geoEncodingCompleted(gl);
						checkButton.setBackground(VALID_COLOR);
					}
				});
			} else {
				setUpdatedGeoLocation(none);
			}
		}
	};

	/**
	 * Unticking only clears the box. Ticking with blank text resets to none. Ticking with text
	 * that differs from updated builds a location from that text with a null version, keeping
	 * updated's geolocated address and position. It also keeps updated's id, or makes a fresh one
	 * when updated is none.
	 */
	private void setAcceptGeoLocation(boolean argument)
	{
		acceptAddress.setSelected(argument);

		if (argument) {
			if (writtenAddressField.getText().trim().isEmpty()) {
				setUpdatedGeoLocation(none);
			} else {
				// Someone has changed the address by writing in the address field
				if (!Objects.equals(updated.getWrittenAddress(), writtenAddressField.getText())) {
					GeoLocation newWritten = GeoLocationFactory.createGeoLocation(updated.equals(none) ? UUID.randomUUID().toString() : updated.getId(), writtenAddressField.getText(),
							updated.getGeoLocatedAddress(),updated.getPosition(),Version.getNullVersion());
					setUpdatedGeoLocation(newWritten);
				}
			}
		}
	}

	private void geoEncodingCompleted(GeoLocation gl) {
		GeoLocation merged;
		// A new id is made when there was no location or an already geolocated one moves;
		// otherwise the current id is reused.
		if (updated.equals(none) || (updated.isGeoLocated() && !updated.sameLocation(gl))) {
			// New geolocation
			merged = GeoLocationFactory.createGeoLocation(UUID.randomUUID().toString(), gl.getWrittenAddress(),
					gl.getGeoLocatedAddress(), gl.getPosition(),gl.getProperties(),Version.getNullVersion());
		} else {
			// Merge all geoencoded fields, but id field
			merged = GeoLocationFactory.createGeoLocation(updated.getId(), gl.getWrittenAddress(),
					gl.getGeoLocatedAddress(), gl.getPosition(), gl.getProperties(),Version.getNullVersion());
		}
		// Because this goes through setUpdatedGeoLocation, the merged location still keeps
		// original's written address when written addresses are not updated.
		setUpdatedGeoLocation(merged);
	}

	@Override
	public void setEditable(boolean editable) {
		// Disables or enables every control, including the already read-only geolocated field.
		geoLocatedAddressField.setEnabled(editable);
		writtenAddressField.setEnabled(editable);
		acceptAddress.setEnabled(editable);
		checkButton.setEnabled(editable);
	}

	public boolean isAcceptGeoLocation() {
		return acceptAddress.isSelected();
	}
}
