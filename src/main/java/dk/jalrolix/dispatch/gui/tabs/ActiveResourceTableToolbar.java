/*
 * Toolbar for tables of resources that carry an active flag. It adds an inactivate/reactivate
 * button, a checkbox for showing inactive rows, and from/to date selectors that start disabled;
 * changing the selectors or the checkbox re-runs the row filter. sortFilter combines an optional
 * date check, the active-state check and the base toolbar's filter. Subclasses supply the button's
 * listener, usually through the two-argument getActionInactivateListener, which asks for
 * confirmation and flips each selected resource's active state through its resource service.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;

public abstract class ActiveResourceTableToolbar<R extends ActiveResource> extends ResourceTableToolbar<R> {

	protected JButton inactivatebutton;
	protected JCheckBox include;
	protected AttributeDate dateSelectorFrom;
	protected AttributeDate dateSelectorTo;

	public ActiveResourceTableToolbar(ResourceTable<R> table, ResourceTableModel<R> tableModel, ServiceManager serviceManager) {
		super(table, tableModel, serviceManager);
		// Must run after the base constructor, because the new components are inserted next to
		// createbutton and filterText, which have to be in the list already.
		setComponentList(getActiveResourceToolbarComponents());
	}

	protected List<Component>  getActiveResourceToolbarComponents() {
		dateSelectorFrom = new AttributeDate();
		dateSelectorFrom.setDate(LocalDate.now());
		dateSelectorFrom.setPreferredSize(new Dimension(150, 30));
		// Both selectors stay disabled until something enables them, for example a checkbox from
		// getActivateBox. While both are disabled, the date filter is skipped.
		dateSelectorFrom.setEnabled(false);
		dateSelectorTo = new AttributeDate();
		dateSelectorTo.setDate(LocalDate.now());
		dateSelectorTo.setPreferredSize(new Dimension(150, 30));
		dateSelectorTo.setEnabled(false);

		dateSelectorFrom.addDateChangeListener(d -> updateFilter());
		dateSelectorTo.addDateChangeListener(d -> updateFilter());

		// The one-argument version returns null here unless a subclass overrides it.
		ActionListener inactivate = getActionInactivateListener(this);
		inactivatebutton = createButton(GuiConstants.inactivate(), inactivate);
		inactivatebutton.setEnabled(false);

		include = new JCheckBox("Vis inaktive", false);
		include.addItemListener(arg -> {
			updateFilter();
		}
		);
		List<Component> list = getComponentList();

		// Each component goes right after its anchor. If an anchor were absent, indexOf would give
		// -1 and the component would go to index 0.
		list.add(list.indexOf(createbutton)+1, inactivatebutton);
		list.add(list.indexOf(filterText)+1, include);

		return list;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public Component add(Component comp) {
		// The inactivate button and the checkbox are routed through the three-argument add with a
		// fixed name; any other component uses the default add.
		Map<Object, String> map = new HashMap<Object, String>();

		map.put(inactivatebutton, "inactivateButton");
		map.put(include, "includeInactive");

		return (map.get(comp)!=null)? add(comp, map.get(comp), true): super.add(comp);
	}

	@Override
	protected void resourceSelected(R c)
	{
		super.resourceSelected(c);
		if (c != null) {
			if (c.isActive()) {
				inactivatebutton.setText(GuiConstants.inactivate());
			} else {
				inactivatebutton.setText(GuiConstants.reactivate());
			}
		}
		// With no selection all three buttons are disabled. Copying is allowed only for active
		// resources and deleting only for inactive ones.
		inactivatebutton.setEnabled(c != null);
		copybutton.setEnabled(c != null && c.isActive());
		deletebutton.setEnabled(c != null && !c.isActive());

	}

	/**
	 * Overlap test with open ends: a disabled selector, or a null start or end, leaves that side
	 * unbounded. A resource that ends on the from date or starts on the to date still counts as
	 * overlapping.
	 */
	protected boolean dateFilterAccept(LocalDate start, LocalDate end) {
		LocalDate from = dateSelectorFrom.isEnabled() ? dateSelectorFrom.getLocalDate() : null;
		LocalDate to = dateSelectorTo.isEnabled() ? dateSelectorTo.getLocalDate() : null;
		boolean downwards = (from == null || end == null || !end.isBefore(from));
		boolean upwards = (to == null || start == null || !start.isAfter(to));
		return (downwards && upwards);
	}

	@Override
	protected boolean sortFilter(RowFilter.Entry<TableModel, Integer> entry) {
		R r = model.getResource(entry.getIdentifier());
		boolean acceptedByDate = !isDateFilterEnabled() || dateFilterAccept(r);
		// The XOR makes the checkbox switch between views: unchecked shows only active rows, and
		// checked shows only inactive ones.
		boolean acceptedByState = include.isSelected() ^ r.isActive();
		return acceptedByDate && acceptedByState && super.sortFilter(entry);
	}

	protected boolean isDateFilterEnabled() {
		return dateSelectorFrom.isEnabled() || dateSelectorTo.isEnabled();
	}

	/**
	 * To be overridden for acceptance based on date filter
	 * @param r resource of interest
	 * @return true iff resource should be displayed
	 */
	protected boolean dateFilterAccept(R r) { return true; }

	public ActionListener getActionInactivateListener(JComponent owner)
	{
		return null;
	}

	/**
	 *
	 * @param owner component owner which inactivator
	 * @param resourceDescription prints given description
	 * @return action
	 */
	public ActionListener getActionInactivateListener(JComponent owner, Function<R, String> resourceDescription)
	{

		return e -> getSelectedResources().forEach((c) -> {
			if (c != null) {
				String opp = c.isActive() ?
								GuiConstants.inactivate() :
								GuiConstants.reactivate();
				String[] options = new String[] {opp, GuiConstants.cancel() };
				final int YES = JOptionPane.YES_OPTION;
				// showOptionDialog returns the index of the chosen option, so YES_OPTION (0) means
				// the first, action button. Cancel or closing the dialog skips the change.
				int r2 = 0;
				String desc = getShortDescription(resourceDescription.apply(c));
				if (c.isActive()) {
					r2 = JOptionPane.showOptionDialog(
							owner,
							GuiConstants.inactivateWarning(desc),
							GuiConstants.inactivate(),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null, options, null);
				}
				else
				{
					r2 = JOptionPane.showOptionDialog(
							owner,
							GuiConstants.activateWarning(desc),
							GuiConstants.inactivate(),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null, options, null);
				}
				if (r2 == YES) {
					Version v = c.getVersion();
					try
					{
						VersionModifier vm = serviceManager.getVersionModifier(v);
						Map<String, String> propertyUpdate = new TreeMap<>();
						// Writes the opposite of the current active state into the property map,
						// which is then added to the resource under a modifier for its version.
						ActiveResourceUtil.setActiveStateProperty(propertyUpdate, !c.isActive());
						serviceManager.getResourceService(c.getClass()).addResourceProperties(
								c.getId(), propertyUpdate, vm);

					}
					catch (Exception e1)
					{
						// A failure for one resource is reported, and the loop goes on with the
						// next one.
						JOptionPane.showMessageDialog(owner,
								"Kunne ikke ændre status på " + desc,
								"Aktivering / deaktivering",
								JOptionPane.ERROR_MESSAGE);
						e1.printStackTrace();
					}
				}
			}
		});
	}

	private String getShortDescription(String description) {
		// Descriptions longer than 60 characters are cut to 57 plus a five-character marker, so a
		// 70-character text becomes 62 characters. A text of exactly 60 is kept as it is.
		if (description.length() > 60){
			return description.substring(0, 57) + "[...]";
		}
		return description;
	}

	protected void inactivateSelectedResource() {
		R r = getSelectedResource();
		if (r != null) {
			inactivateResource(r);
		}
	}

	/**
	 * Sets the state property to the opposite of the current active state, so an inactive resource
	 * is reactivated rather than inactivated.
	 */
	protected void inactivateResource(R r) {
		VersionModifier vm = serviceManager.getVersionModifier(r.getVersion());
		serviceManager.getResourceService(r.getClass())
			.setResourceProperty(r.getId(), "state",
					ActiveResourceUtil.getActivePropertyValue(!r.isActive()), vm);
	}

	public static JCheckBox getActivateBox (String text, JComponent component)
	{
		// The box starts checked when the component is enabled, and from then on keeps the
		// component's enabled state in step with its own.
		JCheckBox check = new JCheckBox(text, component.isEnabled());
		check.addItemListener(arg -> component.setEnabled(arg.getStateChange()==ItemEvent.SELECTED));
		return check;
	}

}
