/*
 * Stacks one RotaVisitEditor row per visit of a rota family into a shared SpringLayout grid, with
 * an optional combo for adding service agreements. The constructor picks the rows: none without a
 * visit, the children of a parent, or the single visit itself. Rows whose agreement ended before
 * today are skipped unless Alt is held. Every row is built in edit-visit mode, its components are
 * moved into the shared panel, and the grid is recomputed from the component count. Validity,
 * change state and saving are all delegated to the rows, and save keeps only the non-empty
 * updates.
 */
package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class RotaVisitFamilyPanel extends JPanel {

	/**
	 * Columns per row; it is replaced by each new editor's component count before the grid is laid
	 * out.
	 */
	private int componentCount = 8;
	private static final int INSERTS = 5;
	private ServiceManager serviceManager;
	private List<RotaVisitEditor> childVisitEditors = new LinkedList<>();
	private WhenDate suggestion;
	private RotaVisitFamilyUtil familyUtil;
	private String customerId;
	private JPanel panel;
	/**
	 * Separate buttons are offered only when more than one visit is shown.
	 */
	private boolean enableSeperateServices;
	private Consumer<Integer> familySizeConsumer;

	public RotaVisitFamilyPanel(String customerId, ServiceManager serviceManager, WhenDate suggestion, RotaVisit rotaVisit, boolean enableNewServices) {
		super(new BorderLayout());

		panel = new JPanel(new SpringLayout());
		
		this.customerId = customerId;
		this.suggestion = suggestion;
		this.serviceManager = serviceManager;
		this.familyUtil = new RotaVisitFamilyUtil((ResourceBySourceProvider)serviceManager.getRota());

		add(panel, BorderLayout.NORTH);
		
		List<RotaVisit> visits;
		if (rotaVisit == null) {
			visits = Arrays.asList();
		} else if (RotaVisitFamilyUtil.isParent(rotaVisit)) {
			visits = familyUtil.getChildren(rotaVisit);
		} else {
			visits = Arrays.asList(rotaVisit);
		}
		
		// Computed before rows are built, because each row reads it when choosing its separation
		// listener.
		enableSeperateServices = enableNewServices && visits.size() > 1;
		
		for (RotaVisit v : visits) {
			ServiceAgreement sa = v.getServiceAgreement();
			if (sa != null) {
				// Holding Alt also shows rows whose agreement has already ended.
				if (KeyboardUtil.isAltPressed() || sa.getEndDate() == null || ! sa.getEndDate().isBefore(LocalDate.now())) {
					setupRotaVisit(v.getFrequency(), v, sa);
				}
			}
		}

		// The add combo appears only when new services are enabled, there are no visits or
		// composite visits are allowed, and the visit is neither master nor slave.
		if (enableNewServices && (visits.isEmpty() || serviceManager.isCompositeVisitsEnabled()) && (rotaVisit == null || ! SlaveVisitRule.isMasterOrSlaveVisit(rotaVisit))) {
			addNewServiceAgreementButton(serviceManager.isCompositeVisitsEnabled());
		}
	}

	public void setFamilySizeConsumer(Consumer<Integer> familySizeConsumer) {
		this.familySizeConsumer = familySizeConsumer;
	}
	
	public void setRoute(String route) {
		for (RotaVisitEditor e : childVisitEditors) {
			e.setRoute(route);
		}
	}

	public void setTimeOfDay(When when) {
		for (RotaVisitEditor e : childVisitEditors) {
			e.setTimeOfDay(when);
		}
	}
	
	private void addNewServiceAgreementButton(boolean moreThanOne) {
		ServiceAgreementComboBox addServiceAgreement = new ServiceAgreementComboBox(this.serviceManager, false);
		
		JCheckBox filter = new JCheckBox(GuiConstants.fromSameTimeFrame());
		// While checked, only agreements whose default hours contain the suggestion's start are
		// listed; this needs a non-null suggestion.
		addServiceAgreement.addResourceFilter(r -> ! filter.isSelected() || 
				r.getVisitHours().getDefaultHours().contains(suggestion.getFrom()));
		filter.addActionListener(e -> addServiceAgreement.reload());
		filter.setSelected(true);
		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT)); 
		addServiceAgreement.setCustomer(customerId);
		addServiceAgreement.setNullText(GuiConstants.add());
		
		// A choice adds a row, hides the combo unless composite visits are enabled and reports the
		// new row count, so the family size consumer must be set first. The selection is then
		// reset to null, which the null check ignores.
		addServiceAgreement.addActionListener(e -> {
			ServiceAgreement sa = addServiceAgreement.getSelectedResource();
			if (sa != null) {
				setupRotaVisit(sa.getVisitFrequency(),  null, sa);
				p.setVisible(moreThanOne);
				familySizeConsumer.accept(childVisitEditors.size());
			}
			addServiceAgreement.setSelectedResource(null);
		});
		p.add(addServiceAgreement);
		p.add(filter);
		add(p, BorderLayout.CENTER);
	}

	private void setupRotaVisit(VisitFrequency freq, RotaVisit visit, ServiceAgreement sa) {
		RotaVisitEditor editor = new RotaVisitEditor(serviceManager, suggestion);
		// Separation marks the visit as orphan in the rota, then hides the nearest enclosing
		// RotaVisitDialog if there is one.
		ActionListener action = e -> {
			Map<String, String> prop = new TreeMap<>();
			RotaVisitFamilyUtil.setAsOrphan(prop);
			serviceManager.getRota().addResourceProperties(visit.getId(), prop, serviceManager.getVersionModifier(visit.getVersion()));
			Container p = getParent();
			while (p != null && ! (p instanceof RotaVisitDialog)) {
				p = p.getParent();
			}
			if (p instanceof RotaVisitDialog) {
				p.setVisible(false);
			}
		};
		editor.setupRotaVisit(freq, visit, sa, true, enableSeperateServices ? action : null);
		componentCount = editor.getComponentCount();
		// Adding a component to the panel removes it from the editor, yet the editor keeps its
		// field references for validation and saving.
		Arrays.asList(editor.getComponents()).forEach(panel::add);
		childVisitEditors.add(editor);
		// Rows are total components divided by the latest editor's column count.
		SpringUtilities.makeCompactGrid(panel,
				panel.getComponentCount() / componentCount, componentCount,
				INSERTS, INSERTS, INSERTS, INSERTS);
	}

	public boolean isInputValid() {
		return childVisitEditors.stream().allMatch(RotaVisitEditor::isInputValid);
	}

	public boolean hasInputChanged() {
		return childVisitEditors.stream().anyMatch(RotaVisitEditor::hasInputChanged);
	}

	/**
	 * Each row saves against the same parent.
	 */
	public List<ResourceUpdate<RotaVisit>> save(RotaVisit parent) {
		return childVisitEditors.stream()
				.map(vp -> vp.save(parent))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
	}

	/**
	 * Only rows with a positive duration are counted.
	 */
	public int getNumberOfChildren() {
		return (int) childVisitEditors.stream().filter(e -> e.getDuration() > 0).count();
	}

	/**
	 * Sums row durations; empty fields count as 0 and no rows give 0.
	 */
	public int getChildrenDuration() {
		return childVisitEditors.stream()
				.map(e -> e.getDuration())
				.reduce(Integer::sum).orElse(0);
	}
}
