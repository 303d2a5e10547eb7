/*
 * Sympa variant of the service agreement dialog. It swaps in the Sympa agreement panel, a rota
 * panel whose editor is SympaRotaVisitEditor, and a days field bound to the days property. New
 * agreements get preset properties such as the next trip number for the customer, white colour, 1
 * repeat and 7 days. setupDialog creates the days field before the base setup runs, and the
 * add-to-rota button later reads it to build an every-day visit frequency.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementDialog;
import dk.jalrolix.dispatch.gui.dialogs.ServiceAgreementPanelOrphan;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.rota.RotaVisitByServiceAgreementPanel;
import dk.jalrolix.dispatch.gui.rota.RotaVisitEditor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.time.LocalDate;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SympaServiceAgreementDialog extends ServiceAgreementDialog {

	/**
	 * Created in setupDialog and bound to the days property; its duration becomes the frequency's
	 * last value when a visit is added.
	 */
	private AttributeDurationField daysField;

	public SympaServiceAgreementDialog(JComponent owner,
			ServiceManager serviceManager, Customer customer,
			ServiceAgreement sa) {
		super(owner, serviceManager, customer, sa);
	}

	/**
	 * Edits the existing agreement when resource is set, otherwise starts from the customer; the
	 * panel is kept in saPanel, which setPresetValues casts back to set the frequency.
	 */
	protected void showServiceAgreement(ResourceFamilyMemberType type) {
		ServiceAgreementPanelOrphan sympaPanel;
		if (resource != null) {
			sympaPanel = new SympaServiceAgreementPanelOrphan(serviceManager,
					resource);
		} else {
			sympaPanel = new SympaServiceAgreementPanelOrphan(serviceManager,
					customer);
		}
		saPanel = sympaPanel;

		addInputField("Gentagende " + GuiConstants.serviceAgreement(),
				sympaPanel);
	}

	protected RotaVisitByServiceAgreementPanel getRotaVisitByServiceAgreementPanel() {
		return new RotaVisitByServiceAgreementPanel(
				resource, serviceManager) {
			// The suggested time is not used; each editor starts today with the values 480 and
			// 480.
			protected RotaVisitEditor getRotaVisitEditor(WhenDate suggestedTime) {
				return new SympaRotaVisitEditor(SympaServiceAgreementDialog.this.serviceManager, new WhenDate(
						LocalDate.now(), 480, 480));
			}

			protected void addNewVisitButton(final ServiceAgreement sa) {
				// The button appears only while no visit editor exists and hides itself after one
				// click, so this button adds at most one visit.
				if (visitEditors.isEmpty()) {
					final JButton addVisit = new JButton(
							GuiConstants.addToRota());
					addVisit.addActionListener(e -> {
						SympaServiceAgreementDialog.this.getProperties();
						// Every-day frequency with 1 and 1, plus the current duration of the days
						// field.
						setupRotaVisit(new VisitFrequencyImpl(
								VisitFrequency.Kind.EveryNthDay, 1, 1,
								daysField.getDuration()), null, sa);
						addVisit.setVisible(false);
					});
					final JPanel p = new JPanel(new FlowLayout(
							FlowLayout.LEFT));
					p.add(addVisit);
					add(p, BorderLayout.CENTER);
				}
			}

		};
	}

	protected Map<String, String> getPresetproperties() {
		// Description is always set to "-"; the other presets apply only to a new agreement, where
		// resource is null.
		Map<String, String> prop = super.getPresetproperties();
		prop.put("description", "-");
		if (resource == null) {
			// The trip property "p@trip" gets the number getNextTrip returns for this customer.
			int tripId = new TripUtil(serviceManager.getServiceAgreementService()).getNextTrip(customer.getId());
			prop.put("resourcecolor", Integer.toString(Color.WHITE.getRGB()));
			prop.put("p@trip", "" + tripId);
			prop.put("repeats", "" + 1);
			prop.put("days", "" + 7);
			if (customer != null) {
				// The resource group is copied from the customer's rgroup property only when a
				// customer is present.
				prop.put("resourcegroup", customer.getProperty("rgroup"));
			} 
		}
		return prop;
	}

	protected void setupDialog() {
		// Must be registered as the days handler before super.setupDialog runs, and before the
		// add-to-rota button can read it.
		daysField = new AttributeDurationField();
		daysField.setHorizontalAlignment(SwingConstants.LEFT);
		setPropertyHandler("days", daysField);
		super.setupDialog();
	}

	protected void setPresetValues() {
		super.setPresetValues();
		if (resource == null) {
			// A new agreement has no first day (saved as today) and no last day, repeats 1 and
			// frequency EveryNthWeek with 2, 1, 1.
			lastDay.setDate((LocalDate) null);
			repeatsField.setValue("" + 1);
			((ServiceAgreementPanelOrphan)saPanel).setVisitFrequency(new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthWeek, 2, 1, 1));
		}
	}

}
