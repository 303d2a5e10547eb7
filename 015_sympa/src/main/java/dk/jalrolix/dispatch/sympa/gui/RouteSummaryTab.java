/*
 * Builds a planning screen with a scrollable route summary on top, under a date timeline that
 * stays painted across the top of the scroll area, and below it a split of a customer table and a
 * service agreement table. The date span, drag and drop and resource state controllers are fields
 * handed to several of these parts, so a date shift, drag or state change made in one is seen by
 * the others. Selection runs through the service manager: choosing a customer or agreement calls
 * focusOn, and both tables' context listeners select, highlight and scroll to the matching rows.
 * getComponent builds everything, and fields such as util, tripBorder and
 * serviceAgreementTablePanel are set only during that build.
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
import dk.jalrolix.dispatch.gui.utils.DragAndDropController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.SmartboardService;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.SympaAttributeFactory;
import dk.jalrolix.dispatch.sympa.gui.workplan.DateSpanController;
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
import java.util.List;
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
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class RouteSummaryTab implements SmartboardService.SmartboardComponentProvider {

	/**
	 * Shared by the route summary, its control panel and the timeline; LeftRightAction shifts it,
	 * and its listener here repaints the scroll pane so the overlaid timeline follows.
	 */
	private DateSpanController dateSpanController = new DateSpanController();
	private RouteSummaryControlPanel controlPanel;
	/**
	 * The same instance goes to the route summary and to the service agreement table, so drags
	 * between them go through one controller.
	 */
	private DragAndDropController dragAndDropController = new DragAndDropController();
	private ResourceStateController resourceStateController = new ResourceStateController();
	/**
	 * Set at the start of getRouteSummaryTab and used by the agreement table's context listener to
	 * find all agreements of a trip.
	 */
	private TripUtil util;
	/**
	 * Created in getTripTab; setTripBorderText changes its title, so that method needs both this
	 * and serviceAgreementTablePanel to be assigned.
	 */
	private TitledBorder tripBorder;
	private JComponent serviceAgreementTablePanel;

	public Component getComponent(ServiceManager serviceManager) {
		// The factory is built only for what its constructor does; no reference to it is kept.
		new SympaAttributeFactory(
				serviceManager.getResourceAttributeFactoryController(),
				serviceManager.getCustomerService(),
				serviceManager.getEmployeeService(),
				serviceManager.getActivityTypeService(),
				serviceManager.getPropertyService(), serviceManager.getRota(),
				serviceManager.getRouteService(),
				serviceManager.getServiceAgreementService(),
				serviceManager.getQualificationService());
		return getRouteSummaryTab(serviceManager);
	}

	/**
	 * Viewport that draws the date timeline over the top 50 pixels of whatever it shows. The view
	 * below starts with a 50-pixel empty panel, so at scroll position 0 the timeline covers that
	 * gap and not the route summary. The timeline's mouse and motion listeners are copied at
	 * construction, so clicks and drags on the overlay reach its handlers; listeners added to the
	 * timeline later are not copied.
	 */
	private static class TimePanelOverlay extends JViewport {

		private RouteSummaryDatePanel timeline;

		public TimePanelOverlay(RouteSummaryDatePanel timeline) {
			this.timeline = timeline;
			setOpaque(false);
			setPreferredSize(new Dimension(800, 800));

			Stream.of(timeline.getMouseListeners()).forEach(
					this::addMouseListener);
			Stream.of(timeline.getMouseMotionListeners()).forEach(
					this::addMouseMotionListener);
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// Bounds are reset on every paint so the timeline's width follows the viewport; the
			// height of 50 matches the top buffer panel.
			timeline.setBounds(0, 0, getWidth(), 50);
			// Painted after super.paint so it lies on top of the scrolled view and does not move
			// with it.
			timeline.paintComponent(g);
		}
	}

	protected Component getRouteSummaryTab(ServiceManager serviceManager) {
		util = new TripUtil(serviceManager.getServiceAgreementService());

		RouteSummary workPlan = new RouteSummary(serviceManager,
				dateSpanController, dragAndDropController,
				resourceStateController);

		JPanel panel = new JPanel(new BorderLayout());

		RouteSummaryDatePanel timeline = new RouteSummaryDatePanel(
				serviceManager, dateSpanController);
		controlPanel = new RouteSummaryControlPanel(serviceManager, workPlan,
				dateSpanController);

		workPlan.initialize();
		panel.add(controlPanel, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		TimePanelOverlay viewport = new TimePanelOverlay(timeline);
		scrollPane.setViewport(viewport);

		// A black border while the route summary has focus and a gray one otherwise shows whether
		// Alt-key navigation is aimed at it.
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
		// Height 50 matches the timeline strip the overlay paints, keeping the start of the route
		// summary visible below it.
		topbuffer.setPreferredSize(new Dimension(1, 50));

		workPlan.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Alt or Shift plus wheel is left alone here. Otherwise each notch moves the vertical
				// model by the same 100 step as Alt+Up/Down, following the wheel direction. The model
				// clamps the value to its range.
				if ((e.getModifiersEx() & (InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
					BoundedRangeModel vScrollBarModel = scrollPane
							.getVerticalScrollBar().getModel();
					int value = vScrollBarModel.getValue();
					value += e.getWheelRotation() * 100;
					vScrollBarModel.setValue(value);
				}
			}
		});
		// The timeline is painted by the viewport rather than held as a child, so it needs an
		// explicit repaint when the span changes.
		dateSpanController
				.addDateSpanListener(new DateSpanController.DateSpanListener() {

					@Override
					public void dateSpanChanged(LocalDate from, LocalDate to,
							Object source) {
						scrollPane.repaint();
					}
				});

		p.add(topbuffer, BorderLayout.NORTH);
		p.add(workPlan, BorderLayout.CENTER);
		// The view and the route summary are non-opaque, like the viewport, so painting is left to
		// the components behind them.
		viewport.setView(p);
		p.setOpaque(false);
		workPlan.setOpaque(false);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.setBackground(Color.WHITE);

		JSplitPane bottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		bottom.setRightComponent(getTripTab(serviceManager));
		bottom.setLeftComponent(getProjectTab(serviceManager));

		JSplitPane all = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// The top panel takes 75% of any extra height when the split pane is resized.
		all.setResizeWeight(0.75);
		all.setTopComponent(panel);
		all.setBottomComponent(bottom);

		// After 10 seconds, poll until online, then set the date span around today once
		ScheduledExecutorService executor = Executors
				.newSingleThreadScheduledExecutor();
		// The first check runs 10000 ms after the build, then every 100 ms on a thread of its own;
		// the first online check sets the span from 7 days before today to 35 days after it and
		// stops the executor, so later checks never run.
		executor.scheduleAtFixedRate(() -> {
			if (serviceManager.isOnline()) {
				dateSpanController.setDateSpan(LocalDate.now().minusDays(7),
						LocalDate.now().plusDays(35), this);
				executor.shutdown();
			}
		}, 10000, 100, TimeUnit.MILLISECONDS);

		// Bindings go on the outer split pane so they work in the whole window, not just in the
		// route summary.
		setKeyBindings(all, scrollPane);

		// Focus goes to the route summary each time the tab is shown, which also turns its scroll
		// border black.
		all.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				workPlan.requestFocusInWindow();
			}

		});

		return all;
	}

	/**
	 * Action keys shared by the input map and the action map in setKeyBindings; each keystroke
	 * must map to a key present in both.
	 */
	private final static String UP = "Up";
	private final static String DOWN = "Down";
	private final static String LEFT = "Left";
	private final static String RIGHT = "Right";

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component in the window has focus.
	 * Alt+Up and Alt+Down move the vertical scroll model by -100 and 100, the same step as the
	 * mouse wheel; Alt+Left and Alt+Right call shiftDate with -7 and 7.
	 */
	private void setKeyBindings(JSplitPane all, JScrollPane scrollPane) {
		int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		InputMap inMap = all.getInputMap(condition);
		ActionMap actMap = all.getActionMap();
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), UP);
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,InputEvent.ALT_DOWN_MASK), DOWN);
		actMap.put(UP, new UpDownAction(UP, scrollPane.getVerticalScrollBar().getModel(), -100));		
		actMap.put(DOWN, new UpDownAction(DOWN, scrollPane.getVerticalScrollBar().getModel(), 100));	
		
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), LEFT);
		inMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.ALT_DOWN_MASK), RIGHT);
		actMap.put(LEFT, new LeftRightAction(LEFT, -7));		
		actMap.put(RIGHT, new LeftRightAction(RIGHT, 7));	
	}

	
	/**
	 * Adds a fixed step to the scroll model. With a value of 50, Up asks for -50 and the model
	 * keeps it within its range.
	 */
	private class UpDownAction extends AbstractAction {
		private BoundedRangeModel vScrollBarModel;
		private int scrollableIncrement;

		public UpDownAction(String name, BoundedRangeModel model, int scrollableIncrement){
			super(name);
			this.vScrollBarModel = model;
			this.scrollableIncrement = scrollableIncrement;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			int value = vScrollBarModel.getValue();
			value += scrollableIncrement;
			vScrollBarModel.setValue(value);
		}

	}
	
	/**
	 * Uses the outer dateSpanController, whose listeners include the repaint of the scroll pane.
	 */
	private class LeftRightAction extends AbstractAction {
		private int scrollableIncrement;

		public LeftRightAction(String name, int scrollableIncrement){
			super(name);
			this.scrollableIncrement = scrollableIncrement;
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {

			dateSpanController.shiftDate(scrollableIncrement);
		}

	}

	/**
	 * Builds the service agreement table, which starts with no customer and is filled only when a
	 * context listener receives a customer or agreement.
	 */
	private JComponent getTripTab(final ServiceManager serviceManager) {

		ServiceAgreementTableModelByCustomer serviceAgreementTableModel = new ServiceAgreementTableModelByCustomer(
				serviceManager, null);
		ResourceTable<ServiceAgreement> table = new SympaServiceAgreementTable(
				serviceManager, serviceAgreementTableModel,
				dragAndDropController, resourceStateController);
		SympaServiceAgreementToolbar serviceAgreementToolbar = new SympaServiceAgreementToolbar(
				table, serviceAgreementTableModel, serviceManager) {
			// Picking an agreement goes through serviceManager.focusOn, so this table and the
			// customer table both react to it.
			protected void resourceSelected(ServiceAgreement sa, MouseEvent e) {
				serviceManager.focusOn(sa);
			};
		};

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// For a customer, or an agreement's customer, the title and the table are switched to that
		// customer. For an agreement, the active agreements of the same trip and customer get row
		// highlights and the agreement itself is selected and scrolled to. Any other resource only
		// clears the selection, so the customer and the highlights stay.
		serviceManager.addContextListener(new ContextListener() {

			@Override
			public void focusOn(AbstractResource r, LocalDate date) {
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

				if (r instanceof ServiceAgreement) {
					ServiceAgreement sa = (ServiceAgreement) r;
					final String trip = TripUtil.getTrip(sa);
					
					// Highlights are cleared for every focused agreement, even one with no trip,
					// so old trip highlights never stay behind.
					table.clearRowHighlight();
					if (trip != null) {
						final List<ServiceAgreement> sas = util
								.getServiceAgreementByTrip(trip, sa
										.getCustomer().getId());
						for (ServiceAgreement s : sas) {
							if (s.isActive()) {
								table.addRowHighlight(s.getId());
							}
						}
					}					

					table.clearSelection();
					table.addRowSelection(sa.getId());
					int row = table.getSelectedRow();
					scrollToVisible(table, row, 0);
				} else {
					table.clearSelection();

				}
			}
		});
		serviceAgreementTableModel.setReport("planningtab");
		serviceAgreementTablePanel = getResourceTab(
				serviceAgreementTableModel, table, serviceAgreementToolbar,
				true);
		// The border must exist before setTripBorderText runs, and the panel must already be
		// assigned because that method repaints it.
		tripBorder = BorderFactory.createTitledBorder("");
		setTripBorderText(null);
		serviceAgreementTablePanel.setBorder(tripBorder);

		return serviceAgreementTablePanel;
	}

	/**
	 * Title is the agreements label alone, or with a customer full name "A" and projectname "B" it
	 * becomes the label followed by " til: A - B".
	 */
	private void setTripBorderText(Customer c) {
		String s = GuiConstants.serviceAgreements();
		if (c != null) {
			s += " til: " + c.getFullName() + " - "+c.getProperty("projectname");
		}

		tripBorder.setTitle(s);
		serviceAgreementTablePanel.repaint();
	}

	/**
	 * Builds the customer table; its listener maps a focused agreement to its customer, then
	 * selects and scrolls to that row only when the customer is in the table (row not -1).
	 */
	private JComponent getProjectTab(final ServiceManager serviceManager) {
		CustomerTableModel customerTableModel = new CustomerTableModel(
				serviceManager);
		customerTableModel.setReport("planningtab");
		final ResourceTable<Customer> table = new ResourceTable<Customer>(
				customerTableModel);
		CustomerTableToolbar cToolbar = new SympaCustomerTableToolbar(
				table, customerTableModel, serviceManager) {
			// Picking a customer goes through serviceManager.focusOn, so the agreement table also
			// switches to that customer.
			protected void resourceSelected(Customer c, MouseEvent e) {
				serviceManager.focusOn(c);
			};
		};
		serviceManager.addContextListener(new ContextListener() {

			@Override
			public void focusOn(AbstractResource r, LocalDate date) {
				if (r instanceof ServiceAgreement) {
					r = ((ServiceAgreement) r).getCustomer();
				}
				if (r instanceof Customer) {
					table.clearSelection();
					table.addRowSelection(r.getId());
					int row = table.getSelectedRow();
					if (row != -1) {
						scrollToVisible(table, row, 0);
					}
				}
			}
		});
		// Binds Page Down to the action key "none" in this map, replacing the table's own Page
		// Down binding at that condition.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "none");
		final JComponent p = getResourceTab(customerTableModel, table,
				cToolbar, true);

		p.setBorder(new TitledBorder(GuiConstants.customersTab()));

		return p;
	}

	/**
	 * Scrolls only when the table sits directly in a JViewport, as inside a JScrollPane; otherwise
	 * it returns without doing anything.
	 */
	public static void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the view relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);
	}

	/**
	 * Puts the table in its own scroll pane with the toolbar below it when switchOrder is true or
	 * above it otherwise; a toolbar that also implements ResourceTableListener is registered with
	 * the model.
	 */
	private JComponent getResourceTab(ResourceTableModel<?> model,
			JTable table, ResourceTableToolbar<?> toolbar, boolean switchOrder) {

		JPanel panel = new JPanel(new BorderLayout());

		if (toolbar != null) {
			panel.add(toolbar, switchOrder ? BorderLayout.SOUTH
					: BorderLayout.NORTH);
		}
		panel.add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

		if (toolbar instanceof ResourceTableListener) {
			model.setResourceTableListener((ResourceTableListener) toolbar);
		}
		return panel;
	}

}
