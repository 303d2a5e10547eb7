/*
 * Assembles a planning view with two halves. The top half holds a control panel and a scrollable
 * RouteSummary work plan, with a date timeline painted over it. The bottom half splits a customer
 * table on the left from a service-agreement table on the right. Shared date-span, drag-and-drop
 * and resource-state controllers link the work plan, timeline and tables, while context listeners
 * on the service manager keep both tables' selections in step with whatever resource gets focus.
 * Key bindings and the mouse wheel scroll the plan or shift its dates, and a background task sets
 * the first date span once the service manager is online.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableModel;
import dk.jalrolix.dispatch.gui.tabs.CustomerTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableListener;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableToolbar;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModelByCustomer;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.SmartboardService;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementTripAssignment;
import dk.jalrolix.dispatch.sympa.attributes.SympaAttributeFactory;
import dk.jalrolix.dispatch.sympa.gui.workplan.DateSpanController;
import dk.jalrolix.dispatch.sympa.gui.workplan.DragAndDropController;
import dk.jalrolix.dispatch.sympa.gui.workplan.ResourceStateController;
import dk.jalrolix.dispatch.sympa.gui.workplan.RouteSummary;
import dk.jalrolix.dispatch.sympa.gui.workplan.RouteSummaryControlPanel;
import dk.jalrolix.dispatch.sympa.gui.workplan.RouteSummaryDatePanel;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.time.LocalDate;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class RouteSummaryTab implements SmartboardService.SmartboardComponentProvider {

	/**
	 * Shared by the work plan, timeline, control panel and the Alt+Left/Right actions, so a date
	 * shift from any of them reaches all the others.
	 */
	private DateSpanController dateSpanController = new DateSpanController();
	private RouteSummaryControlPanel controlPanel; 
	
	/**
	 * Both controllers are passed to the RouteSummary and to the SympaServiceAgreementTable, which
	 * is how a row dragged out of the table reaches the work plan.
	 */
	private DragAndDropController dragAndDropController = new DragAndDropController();
	private ResourceStateController resourceStateController = new ResourceStateController();

	/**
	 * Assigned in getRouteSummaryTab before getTripTab registers the context listener that reads
	 * it.
	 */
	private TripUtil util;
	/**
	 * This border and the panel below are both set in getTripTab, and setTripBorderText needs both
	 * of them, so it is first called only after both assignments.
	 */
	private TitledBorder tripBorder;
	
	private JComponent serviceAgreementTablePanel;
	@Override
	public  Component getComponent( ServiceManager serviceManager) {
		// Attributes are registered before any table or work plan is built.
		registerAttributes(serviceManager);
		return getRouteSummaryTab(serviceManager);
	}

	/**
	 * Registers the Sympa attributes once, from whichever Sympa tab is built first (the trips tab
	 * calls it too), so that the tables of both listen to the registered attributes and not to the
	 * placeholders their views held before.
	 */
	static void registerAttributes(ServiceManager serviceManager) {
		// The instanceof test is also false when the attribute is null, so a missing attribute
		// leads to construction as well; the factory object itself is not kept.
		if (!(serviceManager.getFactory(ServiceAgreement.class).getAttribute("tripAssignment") instanceof ServiceAgreementTripAssignment)) {
			new SympaAttributeFactory(
					serviceManager.getResourceAttributeFactoryController(),
					serviceManager.getCustomerService(),
					serviceManager.getEmployeeService(),
					serviceManager.getActivityTypeService(),
					serviceManager.getPropertyService(),
					serviceManager.getRota(),
					serviceManager.getRouteService(),
					serviceManager.getServiceAgreementService(),
					serviceManager.getQualificationService());
		}
	}
	
	
	@SuppressWarnings("serial")
	private static class TimePanelOverlay extends JViewport {
		
		private RouteSummaryDatePanel timeline;
		public TimePanelOverlay(RouteSummaryDatePanel timeline) {
			this.timeline = timeline;
			setOpaque(false);
			setPreferredSize(new Dimension(800, 800));

			// Copies the timeline's mouse and motion listeners so that events over the viewport
			// reach them; listeners added to the timeline later are not forwarded.
			Stream.of(timeline.getMouseListeners())
					.forEach(this::addMouseListener);
			Stream.of(timeline.getMouseMotionListeners())
					.forEach(this::addMouseMotionListener);


		}
		public void paint(Graphics g) {
	
			super.paint(g);
			// Painted after super.paint so the strip lies on top of the view, sized to the full
			// viewport width and 50 pixels high.
			timeline.setBounds(0, 0, getWidth(), 50);
			timeline.paintComponent(g);
					
		}
	}
	
	protected Component getRouteSummaryTab(ServiceManager serviceManager) {
		util = new TripUtil(serviceManager.getServiceAgreementService());
		
		
		RouteSummary workPlan = new RouteSummary(serviceManager, 
				dateSpanController, dragAndDropController, resourceStateController);
		

		JPanel panel = new JPanel(new BorderLayout());
		
		
		/* Labels with dates */
		RouteSummaryDatePanel timeline = new RouteSummaryDatePanel(
				serviceManager, 
				dateSpanController
				);
		
		
		
		controlPanel = new RouteSummaryControlPanel(serviceManager, workPlan, dateSpanController);
		workPlan.initialize();
		/* Buttons and local panel and project panel */
		panel.add(controlPanel, BorderLayout.NORTH);
		
		JScrollPane scrollPane = new JScrollPane(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		
		// Replaces the scroll pane's default viewport so the timeline overlay paints over the
		// scrolled work plan.
		TimePanelOverlay viewport = new TimePanelOverlay(timeline);
		scrollPane.setViewport(viewport);
		// A black border while the work plan has focus and a gray one when it loses focus give a
		// visible focus cue.
		workPlan.addFocusListener(new FocusListener() {
			
			@Override
			public void focusLost(FocusEvent e) {
				 scrollPane.setBorder(new LineBorder(Color.GRAY, 2));

				
			}
			
			@Override
			public void focusGained(FocusEvent e) {
				 scrollPane.setBorder(new LineBorder(Color.BLACK, 2));
				
			}
		});
		
		JPanel p = new JPanel(new BorderLayout());
		JPanel topbuffer = new JPanel();
		// A 50-pixel spacer matching the timeline strip's height, so the work plan starts below
		// the strip rather than under it.
		topbuffer.setPreferredSize(new Dimension(1,50));
		// Plain wheel moves the vertical scroll bar in the wheel direction by the same 100 units per
		// notch as Alt+Up/Down. Events with Alt or Shift held are ignored here. The model clamps
		// values outside its range.
		workPlan.addMouseWheelListener(new MouseWheelListener() {
			
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if( (e.getModifiersEx() & (InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
					
					BoundedRangeModel vScrollBarModel =  scrollPane.getVerticalScrollBar().getModel();
					int value = vScrollBarModel.getValue();
					// For example, a rotation of -3 at value 250 gives -50, which the model then
					// clamps to its minimum.
					value += e.getWheelRotation() * 100;
					vScrollBarModel.setValue(value);
				}
			}
		});
		// The timeline is outside the component tree, so the scroll pane must be repainted to
		// redraw its dates after a span change.
		dateSpanController.addDateSpanListener(new DateSpanController.DateSpanListener() {
			@Override
			public void dateSpanChanged(LocalDate from, LocalDate to, Object source) {
				scrollPane.repaint();
				
			}
		});
		p.add(topbuffer, BorderLayout.NORTH);
		p.add(workPlan, BorderLayout.CENTER);
		// The view stacks the spacer above the work plan; both it and the work plan are set
		// non-opaque.
		viewport.setView(p);
		p.setOpaque(false);
		workPlan.setOpaque(false);

		
		
		panel.add(scrollPane, BorderLayout.CENTER);
		
		/* Background white */
		panel.setBackground(Color.WHITE);
		
		// Customers go on the left and the service agreements of the focused customer on the
		// right.
		JSplitPane bottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		bottom.setRightComponent(getTripTab(serviceManager));
		bottom.setLeftComponent(getProjectTab(serviceManager));

		JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// Three quarters of any extra height goes to the work plan half.
		all.setResizeWeight(0.75);
		
		all.setTopComponent(panel);
		all.setBottomComponent(bottom);
		
		// Sets the initial date span once the service manager is online
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		 executor.scheduleAtFixedRate(() -> {
			 if(serviceManager.isOnline()) {
				 dateSpanController.setDateSpan(LocalDate.now().minusDays(7), LocalDate.now().plusDays(35), this);
				 executor.shutdown();
			 }
		  }, 10000,
	                100, TimeUnit.MILLISECONDS);
		 // Bindings sit on the outer split pane, so they work from any focused component in the
		 // window.
		 setKeyBindings(all, scrollPane);
		 // Showing the tab moves focus to the work plan, which also switches the scroll pane to
		 // its black border.
		 all.addComponentListener(new ComponentAdapter() {
			 public void componentShown(ComponentEvent ce) {
				 workPlan.requestFocusInWindow();
			 }
		 });
		 
		 
		return all;

	}
	
	private static final String UP = "Up";
	private static final String DOWN = "Down";
	private static final String LEFT = "Left";
	private static final String RIGHT = "Right";
	
	/**
	 * Alt+Up/Down move the vertical scroll model by 100 in either direction. Alt+Left/Right pass
	 * -7 or 7 to DateSpanController.shiftDate.
	 */
	private void setKeyBindings(JSplitPane all, JScrollPane  scrollPane) {
		
		int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		InputMap inMap = all.getInputMap(condition);
		ActionMap actMap = all.getActionMap();
		
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), UP);
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK), DOWN);
		actMap.put(UP, new UpDownAction(UP, scrollPane.getVerticalScrollBar().getModel(), -100));
		actMap.put(DOWN, new UpDownAction(DOWN, scrollPane.getVerticalScrollBar().getModel(), 100));
		
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), LEFT);
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), RIGHT);
		actMap.put(LEFT, new LeftRightAction(LEFT, -7));
		actMap.put(RIGHT, new LeftRightAction(RIGHT, 7));
	
		
	}

	@SuppressWarnings("serial")
	private class UpDownAction extends AbstractAction {

		private BoundedRangeModel vScrollBarModel;
		private int scrollableIncrement;
		public UpDownAction(String name ,BoundedRangeModel vScrollBarModel, int scrollableIncrement) {
			super(name);
			this.vScrollBarModel = vScrollBarModel;
			this.scrollableIncrement = scrollableIncrement;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			
			int value = vScrollBarModel.getValue();
			value +=  scrollableIncrement;
			vScrollBarModel.setValue(value);
			
		}
		
	}
	
	@SuppressWarnings("serial")
	private class LeftRightAction extends AbstractAction {
	
		private int scrollableIncrement;
		public LeftRightAction(String name, int scrollableIncrement) {
			super(name);
			this.scrollableIncrement = scrollableIncrement;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			RouteSummaryTab.this.dateSpanController.shiftDate(scrollableIncrement);			
		}
		
	}
	/**
	 * The model starts with no customer and is later filtered by the focus listener below.
	 * Clicking a toolbar row calls serviceManager.focusOn, which comes back into that listener and
	 * into the customer table's listener.
	 */
	private JComponent getTripTab(ServiceManager serviceManager) {
		ServiceAgreementTableModelByCustomer serviceAgreementTableModel = new ServiceAgreementTableModelByCustomer(serviceManager, null);
		
		ResourceTable<ServiceAgreement> table = 
				new SympaServiceAgreementTable(serviceManager,serviceAgreementTableModel, dragAndDropController, resourceStateController);
		
		SympaServiceAgreementToolbar serviceAgreementToolbar = new SympaServiceAgreementToolbar(table, serviceAgreementTableModel, serviceManager){
			@Override
			protected void resourceSelected(ServiceAgreement sa, MouseEvent e) {
				serviceManager.focusOn(sa);
			}
		};
	
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		serviceManager.addContextListener(new ContextListener() {

			@Override
			public void focusOn(AbstractResource r, LocalDate date) {
				// Resolves the customer from either a Customer or a ServiceAgreement; any other
				// resource leaves the title and filter unchanged.
				Customer c = null;
				if (r instanceof Customer) {
					c = (Customer) r;
				} else if (r instanceof ServiceAgreement) {
					c = ((ServiceAgreement) r).getCustomer();
				}
				if (c != null) {
					setTripBorderText(c);
					serviceAgreementTableModel.setCustomer(c.getId());
					serviceAgreementToolbar.setCustomer(c);
				}
				
				// For an agreement, every active agreement of the same customer sharing its trip
				// is highlighted. An agreement with no trip gets no highlight, since old
				// highlights are cleared first. A Customer or any other resource only clears the
				// selection.
				if (r instanceof ServiceAgreement sa) {
					String trip = TripUtil.getTrip(sa);
					
					table.clearRowHighlight();
					if (trip != null) {
					
					for (ServiceAgreement s : util.getServiceAgreementByTrip(trip,
									sa.getCustomer().getId()))
					{
						if (s.isActive())
						{
							table.addRowHighlight(s.getId());
							
						}
					}
					}
					// The agreement's row is then made the single selection and scrolled into
					// view.
					table.clearSelection();
					table.addRowSelection(sa.getId());
					
					int row = table.getSelectedRow();
					scrollToVisible(table, row, 0);
				} 
				else {
					table.clearSelection();
				}
				
			}
			
		});
		serviceAgreementTableModel.setReport("planningtab", "Planning tab");
		serviceAgreementTablePanel = getResourceTab(serviceAgreementTableModel, table, serviceAgreementToolbar, true);
		// Created with an empty title, then given the plain label by setTripBorderText(null).
		tripBorder = BorderFactory.createTitledBorder("");

		setTripBorderText(null);
		serviceAgreementTablePanel.setBorder(tripBorder);
		return  serviceAgreementTablePanel;
	
	}
	
	/**
	 * Builds the title as the label alone, or for a customer the label + " til: " + full name + "
	 * - " + the projectname property. The panel is repainted because changing a border's title
	 * does not repaint its component.
	 */
	private void setTripBorderText(Customer c) {
		String s = GuiConstants.serviceAgreements();
		if (c != null) {
			s +=  " til: " + c.getFullName() + " - " + c.getProperty("projectname");
		}
		tripBorder.setTitle(s);
		serviceAgreementTablePanel.repaint();
	}
	
	/**
	 * A customer table whose toolbar click focuses the service manager on the customer. Its
	 * listener selects the focused customer's row, or the owning customer's row for an agreement,
	 * and scrolls only when that row is found.
	 */
	private JComponent getProjectTab(ServiceManager serviceManager) {
		CustomerTableModel customerTableModel = new CustomerTableModel(serviceManager);
		customerTableModel.setReport("planningtab", "Planning tab");
		ResourceTable<Customer> table = new ResourceTable<>(customerTableModel);
		
		CustomerTableToolbar cToolbar = new SympaCustomerTableToolbar(table, customerTableModel, serviceManager) {

			@Override
			protected void resourceSelected(Customer c, MouseEvent e) {
				serviceManager.focusOn(c);
				
			}
		};
		serviceManager.addContextListener(new ContextListener() {
			
			@Override
			public void focusOn(AbstractResource resource, LocalDate date) {
				AbstractResource r = resource;
				if (r instanceof ServiceAgreement) {
					r = ((ServiceAgreement)r).getCustomer();
				}
				if (r instanceof Customer) {
					table.clearSelection();
					table.addRowSelection(r.getId());
					int row =  table.getSelectedRow();
					if (row != -1)
					{
						scrollToVisible(table, row, 0);
					}
				}
			}
		});
		
		// Maps Page Down in this table's ancestor input map to an action key that has no action,
		// so the table's own Page Down handling no longer runs.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "none");
		JComponent p = getResourceTab(customerTableModel, table, cToolbar, true);
		p.setBorder(new TitledBorder(GuiConstants.customersTab()));
		return p;
	}
	

	
	/** Tries to scroll the table so that the specified row 
     * (in view coordinates) is visible.
     * (This method does nothing if the table is not within a 
     * JViewport.)
     *
     * @param   table    A JTable
     * @param   rowIndex View row index
     * @param   vColIndex View column index
     */
    public static void scrollToVisible(JTable table, int rowIndex, int vColIndex) {

        // When the table is not yet wrapped in a scroll pane, there is nothing to scroll.
        if (!(table.getParent() instanceof JViewport)) {
            return;
        }
        JViewport viewport = (JViewport) table.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);

        // Scroll the area into view
        viewport.scrollRectToVisible(rect);
    }

	/**
	 * The toolbar goes below the table when switchOrder is true, as both callers pass, or above it
	 * otherwise; a null toolbar is simply left out. A toolbar that implements
	 * ResourceTableListener is registered on the model so it hears table changes.
	 */
	private JComponent getResourceTab(ResourceTableModel<?> model, JTable table,
			ResourceTableToolbar<?> toolbar, boolean switchOrder) {
		JPanel panel = new JPanel(new BorderLayout());

		if (toolbar != null) {
			panel.add(toolbar, switchOrder ?  BorderLayout.SOUTH : BorderLayout.NORTH);
		}

		panel.add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

		if (toolbar instanceof ResourceTableListener) {
			model.setResourceTableListener((ResourceTableListener) toolbar);
		}

		return panel;

	}
		
	
}
