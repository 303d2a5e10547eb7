/*
 * Lists the non-deleted rota visits of a service agreement as rows of `RotaVisitEditor` components
 * in one shared grid, and offers a frequency picker that adds an empty editor. Validation and
 * change checks combine the results of all editors. `save` gathers each editor's update and sends
 * them to the rota in a single call.
 */
package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.combobox.FrequencyComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class RotaVisitByServiceAgreementPanel extends JPanel {

	/**
	 * Holds the column count of the grid; it is overwritten by each editor added, and the row
	 * count assumes every editor yields the same number of components.
	 */
	private int componentCount = 8;
	private static final int INSERTS = 5;
	private ServiceManager serviceManager;
	protected List<RotaVisitEditor> visitEditors = new LinkedList<>();
	private JPanel panel = new JPanel(new SpringLayout());

	public RotaVisitByServiceAgreementPanel(ServiceAgreement sa, ServiceManager serviceManager) {
		super(new BorderLayout());
		this.serviceManager = serviceManager;
		add(panel, BorderLayout.NORTH);
		List<RotaVisit> visits = serviceManager.getRota().getResourcesBySource(
				ServiceAgreement.class, sa.getId()).stream()
				.filter(rv -> !rv.isDeleted())
				.collect(Collectors.toList());
		// Shows at most the first 50 visits.
		for (RotaVisit v : visits.subList(0, Math.min(50, visits.size()))) {
			// Each editor gets the agreement that the visit itself refers to, which need not be
			// `sa`.
			ServiceAgreement sax = serviceManager.getServiceAgreementService().getResource(v
					.getServiceAgreementId());
			setupRotaVisit(v.getFrequency(), v, sax);
		}
		addNewVisitButton(sa);
	}

	protected void addNewVisitButton(ServiceAgreement sa) {
		FrequencyComboBox addVisit = new FrequencyComboBox();
		addVisit.allowNullSelection();
		addVisit.setNullText(GuiConstants.addToRota());
		addVisit.addActionListener(e -> {
            // A null selection adds nothing, and the reset just below sets exactly that.
            if (addVisit.getVisitFrequency() != null) {
                setupRotaVisit(addVisit.getVisitFrequency(), null, sa);
                addVisit.setSelectedFrequency(null);
            }
        });
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(addVisit);
		add(p, BorderLayout.CENTER);
	}

	protected void setupRotaVisit(VisitFrequency freq, RotaVisit visit, ServiceAgreement sa) {
		WhenDate suggestedTime = new WhenDate(sa.getStartDate(), sa.getVisitHours()
				.getDefaultHours());
		RotaVisitEditor editor = getRotaVisitEditor(suggestedTime);
		editor.setupRotaVisit(freq, visit, sa, false, null);
		// The count must be read before the next line, because adding a Swing component to `panel`
		// removes it from the editor. Example: three editors of 8 components make 24 components,
		// so the grid has 24 / 8 = 3 rows.
		componentCount = editor.getComponentCount();
		Arrays.asList(editor.getComponents()).forEach(panel::add);
		visitEditors.add(editor);
		SpringUtilities.makeCompactGrid(panel, panel.getComponentCount() / componentCount,
				componentCount, INSERTS, INSERTS, INSERTS, INSERTS);
	}

	/**
	 * Subclasses can override this factory to supply their own editor.
	 */
	protected RotaVisitEditor getRotaVisitEditor(WhenDate suggestedTime) {
		return new RotaVisitEditor(serviceManager, suggestedTime);
	}

	public boolean isInputValid() {
		return visitEditors.stream().allMatch(RotaVisitEditor::isInputValid);
	}

	public boolean hasInputChanged() {
		return visitEditors.stream().anyMatch(RotaVisitEditor::hasInputChanged);
	}

	public void save() {
		// `save(null)` can return empty, and such editors are left out of the batch.
		List<ResourceUpdate<RotaVisit>> updates = visitEditors.stream()
				.map(vp -> vp.save(null))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
		serviceManager.getRota().setResources(updates);
	}

    public void setQualificationsNeeded(Set<QualificationReference> qualificationReferences) {
		visitEditors.forEach(e -> e.setQualificationsNeeded(qualificationReferences));
    }
}
