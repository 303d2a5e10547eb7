/*
 * Shows one customer's delivery plan in Swing as a column of collapsible bands, one per active
 * delivery group (time frame), each holding a table of that group's service agreements, optionally
 * topped by a table of parent agreements. A context focus on a customer calls setCustomer, which
 * undoes the previous registrations and loads the customer's groups in the background. The load
 * adds a synthetic "groupMissing" band, then insertGroupsAndRebuildGui turns each group into a
 * DeliveryPlanController in the sorted groups map, and setupGui lays the map out in order. Refresh
 * events from the customer and delivery group services re-enter this path. Listeners, drop
 * containers and toolbars are recorded so dispose can unregister them.
 */
package dk.jalrolix.dispatch.gui.customer;

import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupUtil;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroups;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.tabs.ResourceFilterByProperty;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementParentToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelByCustomer;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementToolbar;
import dk.jalrolix.dispatch.gui.utils.ContextClearedListener;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.servicepackage.ServicePackageMemberUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class CustomerDeliveryPlan extends JPanel {

	private ServiceManager serviceManager;
	private Customer customer;
	/**
	 * Containers registered with the shared drag-and-drop controller, kept so dispose can remove
	 * exactly those.
	 */
	private List<DragAndDropContainer> dragAndDropContainers = new LinkedList<DragAndDropContainer>();
	/**
	 * Bands keyed by getSortKey, or "99" for the missing-group band, so iteration order is display
	 * order; guarded by its own monitor while a customer switch or bulk insert is in progress.
	 */
	private final SortedMap<String,DeliveryPlanController> groups = new TreeMap<String,DeliveryPlanController>();
	private DayTimeIntervalUtil dayTimeIntervalUtil;
	private JButton createGroupLabel;
	private List<ContextListener> contextListeners = new LinkedList<ContextListener>();
	private List<ContextClearedListener> contextClearedListeners = new LinkedList<ContextClearedListener>();
	private List<ResourceTableToolbar<?>> toolbars = new LinkedList<ResourceTableToolbar<?>>();

	/**
	 * Expanded state per customer id, then per group id; a missing entry means expanded. It is
	 * never cleared, so returning to a customer restores its collapsed bands.
	 */
	Map<String,Map<String,Boolean>> planVisibleByCustomer = new HashMap<String,Map<String,Boolean>>();



	public CustomerDeliveryPlan(ServiceManager serviceManager) {
		super(new GridBagLayout());

		this.serviceManager = serviceManager;
		dayTimeIntervalUtil = serviceManager.getDayTimeIntervalUtil();

		createGroupLabel = new JButton(GuiConstants.addTimeFrame());
		createGroupLabel.addActionListener(this::createNewGroup);
		// Registered directly rather than through addContextListeners, so dispose leaves this
		// listener in place and the panel keeps following customer focus.
		serviceManager.addContextListener(this::focusOn);
		serviceManager.getCustomerService().resourceUpdated().addRefreshHandler((source, updateArg) -> {
			final VersionRefreshResourceEvent e = (VersionRefreshResourceEvent)updateArg;
	    	// When the displayed customer itself changes, customer is nulled so focusOn's id check
	    	// passes and setCustomer reloads with the updated object.
	    	if (customer != null && ((Customer)e.getUpdated()).getId().equals(customer.getId())) {
	    		customer = null;
	    		//setCustomer don't exit if customer=null
				SwingUtilities.invokeLater(() -> focusOn((AbstractResource)e.getUpdated(),null));
			}
		});
		// Group updates for the shown customer are applied one at a time on the EDT; the GUI is
		// rebuilt only if insertGroup reports a change.
		serviceManager.getDeliveryGroupService().resourceUpdated().addRefreshHandler((source, updateArg) -> {
			final VersionRefreshResourceEvent e = (VersionRefreshResourceEvent)updateArg;
	    	if (customer != null && ((DeliveryGroup)e.getUpdated()).getCustomerId().equals(customer.getId())) {
				final DeliveryGroup rg = (DeliveryGroup)e.getUpdated();
				SwingUtilities.invokeLater(() -> insertGroupAndRebuildGui(rg));
			}
		});
	}

	/**
	 * The "team" profile is read-only: no add button, no delete buttons and no drop targets.
	 */
	private boolean isEditable() {
		return !serviceManager.hasProfile("team");
	}

	/**
	 * Only a different Customer triggers a rebuild; refocusing the same customer, or any other
	 * resource type, is ignored, and the date is not used.
	 */
	private void focusOn(AbstractResource r,LocalDate date) {
		if (r instanceof Customer && (customer == null || !customer.getId().equals(r.getId()))) {
			setCustomer((Customer)r);
		}
	}

	/**
	 * Offers every DeliveryGroups template by display name, sorted alphabetically by the TreeMap;
	 * Collectors.toMap throws if two templates share a name. Cancel yields null and does nothing.
	 * A new group is only sent to the service; it appears later through the delivery group refresh
	 * handler.
	 */
	private void createNewGroup(ActionEvent e) {
		Map<String,DeliveryGroup> mapped = new TreeMap<String,DeliveryGroup>(Stream.of(DeliveryGroups.values())
        	.map(DeliveryGroups::asDeliveryGroup)
        	.collect(Collectors.toMap(DeliveryPlanController::getName,Function.identity())));
		Object[] options = mapped.keySet().toArray();
		String groupName = (String)JOptionPane.showInputDialog(this,
			      GuiConstants.name(),
			      GuiConstants.createNewTimeFrame(),
			      JOptionPane.QUESTION_MESSAGE, null, options,null);
		if (groupName != null && !doesGroupExsist(mapped.get(groupName))) {
			DeliveryGroup group = mapped.get(groupName);
			DeliveryGroup updated = DeliveryGroupUtil.getNewDeliveryGroup(group,customer.getId());
			serviceManager.getDeliveryGroupService().setResource(updated,
					serviceManager.getVersionModifier(updated.getVersion()));
		}
	}

	/**
	 * Matches on time of day only, skipping deleted and inactive groups, so a retired group's time
	 * frame can be added again.
	 */
	private boolean doesGroupExsist(DeliveryGroup deliveryGroup) {
		return serviceManager.getDeliveryGroupService().getResourcesBySource(Customer.class,customer.getId())
				.stream()
				.filter(dg -> !dg.getVersion().isDeleted())
				.filter(ActiveResourceUtil::isActive)
				.map(DeliveryGroup::getTimeOfDay)
				.anyMatch(deliveryGroup.getTimeOfDay()::equals);
	}

	/**
	 * Kept locally as well as registered so dispose can unregister them.
	 */
	private void addContextListeners(ContextListener listener,ContextClearedListener clearedlistener) {
		contextListeners.add(listener);
		contextClearedListeners.add(clearedlistener);
		serviceManager.addContextListener(listener);
		serviceManager.addContextClearedListener(clearedlistener);
	}

	private void addDragAndDropContainer(DragAndDropContainer container) {
		dragAndDropContainers.add(container);
		serviceManager.getDragAndDropController().addContainer(container);
	}

	/**
	 * Undoes only this panel's registrations; groups and components stay until setCustomer clears
	 * them. Lists are emptied, so a second call does nothing.
	 */
	public void dispose() {
		toolbars.forEach(ResourceTableToolbar::dispose);
		toolbars.clear();
		dragAndDropContainers.forEach(serviceManager.getDragAndDropController()::removeContainer);
		dragAndDropContainers.clear();
		contextListeners.forEach(serviceManager::removeContextListener);
		contextListeners.clear();
		contextClearedListeners.forEach(serviceManager::removeContextClearedListener);
		contextClearedListeners.clear();
	}

	/**
	 * Clears the GUI, then under the groups lock switches customer, drops old registrations and
	 * bands, and requests the groups off the EDT. The load prepends a catch-all group with a null
	 * version that insertGroup keys as "99". r is passed to the consumer so a result for a
	 * customer no longer shown can be discarded.
	 */
	private synchronized void setCustomer(Customer r) {
		removeAll();
		synchronized (groups) {
			customer = r;
			dispose();
			groups.clear();
			WebClient.requestSwingAsyncConsumerOnSwing(() -> {
				LinkedList<DeliveryGroup> allGroups = new LinkedList<DeliveryGroup>();
				DeliveryGroup all = new DeliveryGroup("groupMissing", r.getId(), DeliveryGroups.ANY_TIME.name(),
					new When(0,1440), Map.of(),Version.getNullVersion());
				allGroups.add(all);
				allGroups.addAll(serviceManager.getDeliveryGroupService().getResourcesBySource(Customer.class, r.getId()));
				return allGroups;
			}, allGroups -> insertGroupsAndRebuildGui(allGroups,r));
		}
	}

	private void setupGui() {
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		// gridy -1 is GridBagConstraints.RELATIVE, so each add goes on the next row.
		c.gridy = -1;
		c.insets = new Insets(2, 2, 2, 2);
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridx = 1;
		if (serviceManager.isServiceAgreementParentsEnabled()) {
			JComponent grant = getGrantTable();
			add(grant, c);
		}
		// Iterates a copy of the entries; a band marked hideWhenEmpty with no agreements gets no
		// row.
		for (Map.Entry<String, DeliveryPlanController> e : new LinkedList<>(groups.entrySet())) {
			DeliveryPlanController plan = e.getValue();
			if (plan.hideWhenEmpty() && plan.getServiceAgreements().size() <= 0) {
				continue;
			}
			JPanel p = new JPanel(new BorderLayout());
			JPanel label = getBandLabelPanel(plan);
			p.add(label, BorderLayout.NORTH);
			JComponent comp = plan.getComponent();
			p.add(comp, BorderLayout.CENTER);
			add(p, c);
		}
		// The add button goes last, spanning both columns, centred and not stretched.
		c.gridx = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 0;
		c.weightx = 0;
		if (isEditable()) {
			add(createGroupLabel, c);
		}
		revalidate();
		repaint();
	}

	private JPanel getBandLabelPanel(DeliveryPlanController plan) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addArrow(p,plan);
		addGroupLabel(p,plan);
		addCount(p,plan);
		addInstructions(p,plan);
		// The missing-group band never gets a delete button.
		if (isEditable() && !DeliveryPlanController.isGroupMissing(plan.getGroup())) {
			addDelete(p,plan);
		}
		return p;
	}

	/**
	 * The mouse listener sits on the whole header panel, so a click anywhere in it toggles.
	 * Example: first show reads the default true and draws the down arrow; a click computes false,
	 * draws the right arrow, hides the table and stores false for this customer and group.
	 */
	private void addArrow(JPanel p,DeliveryPlanController  plan) {
		JLabel arrow = new JLabel();
		p.add(arrow);
		Map<String,Boolean> planVisible = planVisibleByCustomer.computeIfAbsent(
				customer.getId(), id -> new HashMap<String,Boolean>());
		final String groupId = plan.getGroup().getId();
		boolean visible = planVisible.getOrDefault(groupId, true);
		arrow.setText(getArrow(visible));
		plan.getComponent().setVisible(visible);
		p.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				boolean visible = !planVisible.getOrDefault(groupId,true);
				arrow.setText(getArrow(visible));
				plan.getComponent().setVisible(visible);
				planVisible.put(groupId,visible);
			}
		});
	}


	private String boldMe(String text) {
		return "<html><b>"+text+"</b></html>";
	}

	private String getArrow(boolean isOpen) {
		return boldMe(isOpen?" \u25BC ":" \u25BA ");
	}

	private void addGroupLabel(JPanel p,DeliveryPlanController plan) {
		String label = plan.getName();
		// The part of day is taken at the midpoint of the group's time of day; when the util maps
		// it, its abbreviation is appended in parentheses.
		PartOfDay i = dayTimeIntervalUtil.getTimeSlot(plan.getGroup().getTimeOfDay().getMidpoint());
		if (i != null) {
			label += " ("+dayTimeIntervalUtil.getAbbrevation(i)+")";
		}
		JLabel group = new JLabel(boldMe(label));
		group.setForeground(Color.RED);
		p.add(group);
	}

	/**
	 * Rows currently passing the table's filters over all agreements in the group, e.g. "(3/5)".
	 */
	private String getCountLabel(DeliveryPlanController plan) {
		return boldMe("("+plan.getVisibleRows()+"/"+plan.getServiceAgreements().size()+")");
	}

	private void addCount(JPanel p,DeliveryPlanController plan) {
		JLabel rows = new JLabel(getCountLabel(plan));
		rows.setForeground(Color.RED);
		p.add(rows);
		// The listener may fire off the EDT, so the label update is queued onto it.
		plan.addVisibleRowsListener(e -> SwingUtilities.invokeLater(() -> rows.setText(getCountLabel(plan))));
	}

	private void addInstructions(JPanel p,DeliveryPlanController plan) {
		String instructions = plan.getGroup().getProperty("instructions");
		if (instructions != null) {
			final JLabel b = new JLabel(boldMe("\u2764"));
			// Newlines become paragraph tags so multi-line instructions show as separate lines in
			// the HTML tooltip.
			final String text = "<html>"+instructions.replaceAll("\n", "<p>")+"</html>";
			b.setToolTipText(text);
			p.add(b);
		}
	}

	/**
	 * Groups carrying instructions get no delete button. Deleting marks the group inactive through
	 * the service; the refresh then reaches insertGroup, which drops the band.
	 */
	private void addDelete(JPanel p,DeliveryPlanController plan) {			
		String instructions = plan.getGroup().getProperty("instructions");
		if (instructions == null) {
			final JButton b = new JButton(GuiConstants.delete());
			if (plan.getGroup().retirementFailed()) {
				b.setBackground(Color.RED);
				b.setToolTipText(GuiConstants.deliveryGroupRetirementFailed());
			}
			// Negative insets and a 9pt font keep the button inside the header row.
			b.setMargin(new Insets(-4,-4,-4,-4));
			b.setFont(b.getFont().deriveFont(9f));
			b.addActionListener(e -> {
				Map<String,String> propertyUpdate = new TreeMap<String,String>();
				ActiveResourceUtil.setActiveStateProperty(propertyUpdate,false);
				serviceManager.getDeliveryGroupService().addResourceProperties(
						plan.getGroup().getId(), propertyUpdate,
						serviceManager.getVersionModifier(plan.getGroup().getVersion()));					
			});
			// Deletion is only offered while the group holds no agreements, re-evaluated whenever
			// the visible row count changes.
			b.setVisible(plan.getServiceAgreements().isEmpty());
			plan.addVisibleRowsListener(e -> SwingUtilities.invokeLater(() -> b.setVisible(plan.getServiceAgreements().isEmpty())));
			p.add(b);
		}
	}

	/**
	 * Parent agreements for the customer, using the familyMember filter with the flag opposite to
	 * the child tables in insertGroup. Service package owners are shown only when the
	 * servicePackage feature is enabled. Each call registers new listeners and a toolbar, which
	 * dispose later releases.
	 */
	protected JComponent getGrantTable() {
		ResourceAcceptFilter<ServiceAgreement> typeFilter = new ResourceFilterByProperty<ServiceAgreement>(
			"familyMember",
			ResourceFamilyMemberType.Parent.name(), true);
		ResourceAcceptFilter<ServiceAgreement> packageFilter = sa -> serviceManager.isFeatureEnabled("servicePackage")
			|| !ServicePackageMemberUtil.isServicePackageOwner(sa);
		ServiceAgreementTableModelByCustomer model = new ServiceAgreementTableModelByCustomer(serviceManager,"deliveryplanGrant");
		model.setFilters(Arrays.asList(typeFilter,packageFilter));
		model.setCustomer(customer.getId());
		ServiceAgreementTable table = new ServiceAgreementTable(serviceManager, model);
		// The initial sort is applied only when the table already has rows.
		if (table.getRowSorter().getModelRowCount() > 0) {
			table.getRowSorter().toggleSortOrder(0);
		}				
		ContextListener listener = table.getFamilyHighlightContextListener(ResourceFamilyMemberType.Parent);
		ContextClearedListener clearedlistener = ResourceTable.getFamilyHighlightContextClearedListener(table);
		addContextListeners(listener,clearedlistener);
		model.setNewResourceMonitor(table.getFamilyHighlightHandler(serviceManager, ResourceFamilyMemberType.Parent));
		ServiceAgreementToolbar toolbar = new ServiceAgreementParentToolbar(table, model, serviceManager);
		JComponent plans = getResourceTab(model,table,toolbar);
		JPanel p = new JPanel(new BorderLayout());
		p.add(toolbar, BorderLayout.NORTH);
		plans.setPreferredSize(new Dimension(200,200));
		p.add(plans,BorderLayout.CENTER);
		return p;
	}

	/**
	 * Ignores the result if the customer changed while loading. reduce consumes every element, so
	 * each group is inserted even after one reports true, unlike anyMatch. The rebuild runs
	 * outside the lock.
	 */
	private void insertGroupsAndRebuildGui(List<DeliveryGroup> deliveryGroups,Customer c) {
		boolean changed = false;
		synchronized (groups) {
			if (customer == null || c == null || !Objects.equals(customer.getId(),c.getId())) {
				return;
			}
			changed = deliveryGroups.stream()
				.map(this::insertGroup)
				.reduce(Boolean::logicalOr).orElse(false);
		}
		if (changed) {
			setupGui();
		}
	}

	/**
	 * No customer check here; the refresh handler already compared the group's customer id.
	 */
	private void insertGroupAndRebuildGui(DeliveryGroup group) {
		if (insertGroup(group)) {
			setupGui();
		}
	}

	/**
	 * '+' sorts before digits while 'x' sorts after them, so the replacement changes where such
	 * intervals fall; appending the id keeps keys unique when two groups share a time frame.
	 */
	private static String getSortKey(DeliveryGroup group) {
		return group.getTimeOfDay().toHourIntervalLeadingZero().replace("+", "x")+group.getId();
	}
	/**
	 * Only a change in retirementFailed (the delete button's colour and tooltip) rebuilds an
	 * existing band; other changes keep the old controller.
	 */
	private boolean guiUpdateNeeded(DeliveryGroup prev, DeliveryGroup updated) {
		return !Objects.equals(prev.retirementFailed(),updated.retirementFailed());
	}	

	/**
	 * Cases: known key and hidden removes the band (true); known key without a relevant change
	 * returns false; known key with a change replaces the controller; unknown and hidden returns
	 * false; unknown and shown adds a band (true).
	 */
	private boolean insertGroup(DeliveryGroup group) {
		synchronized (group) {
			String key = DeliveryPlanController.isGroupMissing(group)?"99":getSortKey(group);
			boolean dontShow = group.getVersion().isDeleted() || !ActiveResourceUtil.isActive(group);
			if (groups.containsKey(key)) {
				if (dontShow) {
					groups.remove(key);
					return true;
				}
				if (!guiUpdateNeeded(groups.get(key).getGroup(),group)){
					return false;
				}
			} else {
				if (dontShow) {
					return false;
				}
			}
			// Child tables use the familyMember filter with the flag false, the grant table uses
			// it with true.
			ResourceAcceptFilter<ServiceAgreement> typeFilter = new ResourceFilterByProperty<ServiceAgreement>(
				"familyMember",
				ResourceFamilyMemberType.Parent.name(), false);
			ServiceAgreementTableModelByCustomer model = new ServiceAgreementTableModelByCustomer(serviceManager,"deliveryplan");
			// Real groups match their own id in deliveryGroup; the missing band uses the pattern
			// ".*" with the flag inverted.
			ResourceAcceptFilter<ServiceAgreement> groupFilter = new ResourceFilterByProperty<ServiceAgreement>(
					"deliveryGroup",
					DeliveryPlanController.isGroupMissing(group)?".*":group.getId(),
					!DeliveryPlanController.isGroupMissing(group));
			model.setFilters(Arrays.asList(groupFilter,typeFilter));
			model.setCustomer(customer.getId());
			ServiceAgreementTable table = new ServiceAgreementTable(serviceManager, model);
			if (table.getColumnCount() > 0) {
				table.getRowSorter().toggleSortOrder(0);
			}
			ContextListener listener = table.getFamilyHighlightContextListener(ResourceFamilyMemberType.Child);
			ContextClearedListener clearedlistener = ResourceTable.getFamilyHighlightContextClearedListener(table);
			addContextListeners(listener,clearedlistener);
			model.setNewResourceMonitor(table.getFamilyHighlightHandler(serviceManager, ResourceFamilyMemberType.Child));
			ServiceAgreementToolbar toolbar = new ServiceAgreementToolbar(table, model, serviceManager);
			JComponent plans = getResourceTab(model,table,toolbar);
			DeliveryPlanController deliveryPlan = new DeliveryPlanController(serviceManager, plans, group,table);			
			// Only real groups in editable mode become drop targets.
			if (isEditable() && !DeliveryPlanController.isGroupMissing(group)) {
				addDragAndDropContainer(deliveryPlan);
			}
			groups.put(key, deliveryPlan);		
			return true;
		}
	}

		/**
		 * Records the toolbar for dispose and wires it to the model. Preferred height follows the
		 * rows but is capped at 100: header 20 and 3 rows of 16 give 8+20+48=76, while 10 rows
		 * give 188 and are capped at 100.
		 */
		private JComponent getResourceTab(ResourceTableModel<?> model, JTable table, ResourceTableToolbar<?> toolbar) {
		toolbars.add(toolbar);
		JPanel panel = new JPanel(new BorderLayout()) {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(200,
					Math.min(100, 8+table.getTableHeader().getHeight()+table.getRowCount()*table.getRowHeight()));
			}
		};

		panel.add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED),
			BorderLayout.CENTER);
		model.setResourceTableListener(toolbar);
		return panel;
	}
}
