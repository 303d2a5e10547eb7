/*
 * Reads the customer's active non-child agreements and splits them into those with an end date and
 * those that start today or later and are no replacement yet, then asks
 * ServiceAgreementReplacementUtil to pair them. Each candidate gets a row with a combo box of the
 * ending agreements, preselected with its match; getNewReplacements reads the combos back. The
 * rows are built once in the constructor, so later changes to the agreements do not show here.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementReplacementUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.DateFormatter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the customer's agreements that may replace an ending agreement, each with a choice of the
 * ending agreement it replaces. The choices start out as the best matches of
 * {@link ServiceAgreementReplacementUtil#getReplacementMatches}.
 */
public class ServiceAgreementReplacementPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The choice of replaced agreement per replacing agreement id.
	 */
	private final Map<String, JComboBox<ServiceAgreement>> choices = new LinkedHashMap<>();

	public ServiceAgreementReplacementPanel(Customer customer, ServiceManager sm) {
		super(new GridBagLayout());
		// Child agreements are left out, so only top-level agreements are offered on either side.
		List<ServiceAgreement> agreements = sm.getServiceAgreementService().getResourcesBySource(Customer.class, customer.getId())
				.stream()
				.filter(sa -> sa.isActive() && !ServiceAgreementFamilyUtil.isChild(sa))
				.collect(Collectors.toList());
		// Agreements that have ended or end at a set date need a replacement; agreements that
		// start today or later and replace nothing yet could be one.
		List<ServiceAgreement> needsReplacement = agreements.stream()
				.filter(sa -> sa.getEndDate() != null)
				.collect(Collectors.toList());
		// An agreement with an end date is dropped here even if it starts later, so none appears
		// on both sides; comparing with LocalDate.now() lets one starting today still qualify.
		List<ServiceAgreement> couldReplace = agreements.stream()
				.filter(sa -> !ServiceAgreementReplacementUtil.isReplacement(sa) && !sa.getStartDate().isBefore(LocalDate.now()))
				.filter(sa -> !needsReplacement.contains(sa))
				.collect(Collectors.toList());
		// Keyed by candidate id; the value is the id of the ending agreement that candidate
		// matches, if any.
		Map<String, String> matches = ServiceAgreementReplacementUtil.getReplacementMatches(couldReplace, needsReplacement, sm.getPropertyService());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 5, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		for (ServiceAgreement sa : couldReplace) {
			JComboBox<ServiceAgreement> combo = new JComboBox<>();
			// The null first item is the no-replacement choice, and it stays selected when no
			// match is found.
			combo.addItem(null);
			needsReplacement.forEach(combo::addItem);
			combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Anything that is not an agreement, which means the null item, is shown as
					// "-".
					return super.getListCellRendererComponent(list, value instanceof ServiceAgreement r ? describe(r) : "-", index, isSelected, cellHasFocus);
				}
			});
			String match = matches.get(sa.getId());
			// The match id is resolved to the agreement object in needsReplacement because the
			// combo holds objects; a missing or unknown match leaves null selected.
			needsReplacement.stream().filter(n -> n.getId().equals(match)).findFirst().ifPresent(combo::setSelectedItem);
			// The LinkedHashMap keeps the rows in the order of couldReplace, and
			// getNewReplacements returns them in that order.
			choices.put(sa.getId(), combo);
			c.gridx = 0;
			c.weightx = 0;
			add(new JLabel(describe(sa)), c);
			c.gridx = 1;
			// Only the combo column takes extra width when the panel widens.
			c.weightx = 1;
			add(combo, c);
			c.gridy++;
		}
	}

	private static String describe(ServiceAgreement sa) {
		// The end date is formatted with "" as the second argument, since the listed agreements
		// may have no end date.
		return sa.getDescription() + " (" + DateFormatter.formatDateOnly(sa.getStartDate()) + " - "
				+ DateFormatter.formatDateOnly(sa.getEndDate(), "") + ")";
	}

	/**
	 * @return the chosen replacements: the replacing agreement's id mapped to the agreement it
	 *         replaces.
	 */
	public Map<String, ServiceAgreement> getNewReplacements() {
		Map<String, ServiceAgreement> replacements = new LinkedHashMap<>();
		choices.forEach((id, combo) -> {
			// The null choice fails the instanceof test, so candidates left at "-" are left out of
			// the result.
			if (combo.getSelectedItem() instanceof ServiceAgreement replaced) {
				replacements.put(id, replaced);
			}
		});
		return replacements;
	}
}
