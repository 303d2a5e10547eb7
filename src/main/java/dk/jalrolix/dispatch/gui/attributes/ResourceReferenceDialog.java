/*
 * Shows every non-deleted resource from a combo box as a checkbox, grouped under category headers
 * and narrowed by a text filter and a "selected only" switch, then encodes the ticked ones as a
 * reference string. The constructor builds the filter row and calls setup, which first fills
 * sortedReferences and then lays the middle panel out from it. Checkboxes and editors are cached
 * by resource id in checkboxs and fields, so ticks made before a filter change survive the
 * rebuild. The update button runs saveAction, which reads every cached checkbox, including those
 * hidden by the filter; callers then read wasSaved and getValue.
 */
package dk.jalrolix.dispatch.gui.attributes;

import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.dialogs.DataDialog;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * Dialog to edit (select) resource references
 * 
 *
 * @param <R> the resource type
 */
public class ResourceReferenceDialog<R extends AbstractResource> extends DataDialog {

	/**
	 * Category given to resources whose category property is missing or blank, so they still get a
	 * sort key.
	 */
	static final String EMPTY_CATEGORY = new String(new char[] { (char) 65535 });
	private JLabel filterLabel;
	private JTextField filterText;
	private JCheckBox filterSelected;
	private Pattern filterPattern;
	private String value;
	private boolean saved = false;
	protected ResourceComboBox<R> combox;
	private boolean enableNone;
	private JCheckBox checkBoxNone;
	/**
	 * Resources selected when the dialog opened, keyed by resource id; they set the first tick of
	 * each checkbox and drive the "selected only" filter.
	 */
	Map<String, ResourceReference> selectedResources;
	Map<String, JCheckBox> checkboxs = new TreeMap<>();
	Map<String, List<JComponent>> fields = new TreeMap<>();
	/**
	 * Sort key to resource id; TreeMap order decides the order of groups and rows on screen.
	 */
	Map<String, String> sortedReferences = new TreeMap<>();
	private ServiceManager serviceManager;

	@SuppressWarnings("serial")
	public ResourceReferenceDialog(JComponent mainPanel, ServiceManager serviceManager,
			ResourceComboBox<R> combox,
			Map<String, ResourceReference> selectedResources,
			String dialogTitle, boolean enableNone) {
		super(mainPanel, dialogTitle, GuiConstants.update(), GuiConstants.cancel());
		this.serviceManager = serviceManager;
		this.combox = combox;
		this.enableNone = enableNone;
		this.checkBoxNone = new JCheckBox("Ingen");
		// A null map becomes an empty one and leaves the "Ingen" box unticked; a given empty map
		// ticks it.
		if (selectedResources == null) {
			selectedResources = new TreeMap<>();
		} else {
			checkBoxNone.setSelected(selectedResources.isEmpty());
		}
		this.selectedResources = selectedResources;
		filterLabel = new JLabel(GuiConstants.searchFilter() + ": ");
		filterText = getFilter();
		// "Selected only" starts on only when something was already selected and the combo box
		// holds more than 30 components.
		filterSelected = getSelectedFilter(!selectedResources.isEmpty() && combox.getComponentCount() > 30);
		inputPanel.add(filterLabel);
		inputPanel.add(filterText);
		inputPanel.add(filterSelected);
		SpringUtilities.makeCompactGrid(inputPanel, 1, 3, 2, 10, 10, 2);
		middlePanel.setLayout(new SpringLayout());
		setup(middlePanel);
		// add action
		actionButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				boolean success = saveAction();
				if (success) {
					setVisible(false);
				}
			}
		});
	}

	/**
	 * Hook for subclasses to add edit components after a resource's checkbox; every row must
	 * return the same count, since the grid width comes from one row.
	 */
	protected List<JComponent> getReferencePropertiesEditor(R r, ResourceReference rr) {
		return Collections.emptyList();
	}

	/**
	 * Hook paired with getReferencePropertiesEditor to read the edited values back when saving.
	 */
	protected Map<String, String> getReferenceProperties(String referenceId) {
		return Collections.emptyMap();
	}

	protected boolean isVisible(R r, ResourceReference rr) {
		String name = combox.getResourceAsString(r);
		// find() matches anywhere in the displayed name; a null pattern lets every name pass.
		boolean filter = filterPattern == null || filterPattern.matcher(name).find();
		// Checks the references the dialog opened with, not the current ticks.
		boolean selected = !filterSelected.isSelected() || rr != null;
		return filter && selected;
	}

	protected void updateFilter() {
		// Each Danish letter becomes a class covering both cases, and å/Å and every case of "aa"
		// are made to match either spelling, so the text is compiled as a case-insensitive regex.
		String text = filterText != null ? filterText.getText() : "";
		// force some constraints to ignores small differdrnces in letters like Å and AA
		text = text.replaceAll("[æÆ]", "[æÆ]");
		text = text.replaceAll("[øØ]", "[øØ]");
		text = text.replaceAll("[åÅ]", "([åÅ]|aa)");
		text = text.replaceAll("aa|Aa|AA|aA", "([åÅ]|aa)");
		if (text.length() != 0) {
			try {
				filterPattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException ex) {
				// Text that is not a valid regex is matched literally instead, without the letter
				// widening.
				filterPattern = Pattern.compile(Pattern.quote(filterText.getText()), Pattern.CASE_INSENSITIVE);
			}
		} else {
			// Empty text clears the filter so every resource shows.
			filterPattern = null;
		}
		setup(middlePanel);
	}

	protected JTextField getFilter() {
		JTextField filterText = new JTextField("");
		filterText.setPreferredSize(new Dimension(100, (int) filterText.getPreferredSize().getHeight()));
		filterText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent event) {
				updateFilter();
			}
		});
		return filterText;
	}

	protected JCheckBox getSelectedFilter(boolean selected) {
		JCheckBox filterCheckbox = new JCheckBox("Vis kun valgte");
		filterCheckbox.setSelected(selected);
		filterCheckbox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateFilter();
			}
		});
		return filterCheckbox;
	}


	protected void setup(JPanel panel) {
		sortReferences(panel);
		addReferences(panel);
	}

	private void sortReferences(JPanel panel) {
		sortedReferences.clear();
		for (int i = 0; i < combox.getModel().getSize(); i++) {
			R r = combox.getResourceAt(i);
			if (r != null && !r.getVersion().isDeleted()) {
				ResourceReference rr = selectedResources.get(r.getId());
				if (isVisible(r, rr)) {
					String category = r.getProperty("category");
					if (category == null || category.trim().isEmpty()) {
						category = EMPTY_CATEGORY;
					}
					// Dots become key separators, so category "a.b" forms two group levels, shown
					// as "a: b".
					category = category.replace(".", "#");
					// get name.
					String name = combox.getResourceAsString(r);

					// Optional GUI property, looked up by combo box class name and category, that
					// is put first in the key to order groups.
					String categorySortKey = serviceManager.getGuiProperty(combox.getClass().getSimpleName() + "." + category, null);
					// if properties are available use them to sort the list of checkboxs!

					String key = categorySortKey + "#" + category + "#" + name + "#" + r.getId();
					// The trailing id keeps keys unique when two resources share a name and
					// category.
					sortedReferences.put(key, r.getId());
					// Created only once per id, so a filter rebuild keeps the user's ticks.
					if (checkboxs.containsKey(r.getId()) == false) {
						checkboxs.put(r.getId(), new JCheckBox(name, rr != null));
					}
					if (fields.containsKey(r.getId()) == false) {
						fields.put(r.getId(), getReferencePropertiesEditor(r, rr));
					}
				}
			}

		}
	}

	private void addReferences(JPanel panel) {
		panel.removeAll();
		int l = 0;
		int count = 0;
		List<String> group = new LinkedList<String>();
		for (Map.Entry<String, String> e : sortedReferences.entrySet()) {
			String key = e.getKey();
			// A key starting with the marker character is swapped for "Øvrige#x"; trimming it as
			// below leaves an empty group and so an empty header.
			if (key.charAt(0) == (char) 65535) {
				key = "Øvrige#x";
			}
			String id = e.getValue();
			List<JComponent> compnents = fields.get(id);
			// Editor count of the current row; the value left from the last row sets the grid
			// width.
			l = compnents.size();
			// Example key "S#a#b#Name#id" splits to [S,a,b,Name,id] and trims to the group [a,b].
			LinkedList<String> newGroup = new LinkedList<String>(Arrays.asList(key.split("#")));
			// This drops the sort prefix, the name and the trailing id from the key.
			newGroup.pollFirst();
			newGroup.pollLast();
			newGroup.pollLast();

			// A new header row is added only when the group differs from the previous row's.
			if (group.equals(newGroup) == false) {
				group = newGroup;
				count++;
				String name = EMPTY_CATEGORY.equals(newGroup.peekFirst()) ? "" : String.join(": ", group);
				panel.add(new JLabel("<html><p></p><b>" + name + "</html></b>"));
				for (int i = 0; i < l; i++) {
					// Pads the header row to the full grid width.
					panel.add(new JLabel());
				}
			}
			count++;
			JCheckBox checkBox = checkboxs.get(id);
			if (enableNone) {
				// Ticking a resource unticks "Ingen", keeping the two choices exclusive.
				checkBox.addActionListener(ev -> {
					if (checkBox.isSelected()) {
						checkBoxNone.setSelected(false);
					}
				});
			}
			panel.add(checkBox);
			for (JComponent c : compnents) {
				panel.add(c);
			}

		}

		if (enableNone) {
			// Ticking "Ingen" clears every cached checkbox, including ones hidden by the filter.
			checkBoxNone.addActionListener(ev -> checkboxs.values().forEach(c -> c.setSelected(false)));
			panel.add(checkBoxNone);
			for (int i = 0; i < l; i++) {
				panel.add(new JLabel());
			}
			count++;
		}
		// count holds the number of rows added, headers and the "Ingen" row included, so the grid
		// gets one row each.
		SpringUtilities.makeCompactGrid(panel, count, 1 + l, 2, 10, 10, 2);
		panel.revalidate();
		panel.repaint();
	}

	@Override
	protected boolean saveAction() {
		List<ResourceReference> references = new LinkedList<>();
		for (Map.Entry<String, JCheckBox> e : checkboxs.entrySet()) {
			if (e.getValue().isSelected()) {
				String referenceId = e.getKey();
				Map<String, String> properties = getReferenceProperties(referenceId);
				references.add(new ResourceReference(referenceId, properties));
			}
		}
		// Nothing ticked gives a null value, unless "Ingen" is enabled and ticked; then an empty
		// list is encoded so an explicit "none" differs from no value.
		if (references.isEmpty() && (enableNone == false || checkBoxNone.isSelected() == false)) {
			value = null;
		} else {
			value = ResourceReferenceUtil.encodeResourceReferences(references);
		}
		saved = true;
		return true;
	}

	protected boolean wasSaved() {
		return saved;
	}

	protected String getValue() {
		return value;
	}

}
