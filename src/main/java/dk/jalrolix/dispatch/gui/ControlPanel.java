/*
 * Builds a toolbar strip with the work-mode combo and a focus-dependent selector on the west, a
 * day or week label in the center, and a date picker with a today button on the east. Date changes
 * from the picker are passed to dateSelected subscribers unless setDate suppresses them through
 * the raiseDate flag, and the label is rebuilt on each date, mode or comment change. Work mode is
 * synced both ways with the ServiceManager, and setWorkMode's equality check ends the round trip.
 * In Customer focus a checkbox drives the "showSharedVisits" filter, first running an NSP login in
 * a SwingWorker or a password dialog when the service manager says an action is needed. A
 * right-click popup prints the supplied PrintableJPanel.
 */
package dk.jalrolix.dispatch.gui;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.login.DefaultBrowser;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectionList;
import dk.jalrolix.dispatch.gui.routechooser.RouteSelectorButton;
import dk.jalrolix.dispatch.gui.utils.HolidayEvaluator;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.smartboard.OnlineException;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.HolidayUtil;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;
import dk.au.perpos.core.userauthentication.openidconnect.LoginHelper;
import dk.au.perpos.core.userauthentication.openidconnect.TokenResponse;
import dk.au.perpos.core.webservice.client.ClientException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Control panel for gui.  Contains work mode,
 * route/customer selection and print function.
 *
 */
public class ControlPanel extends JPanel {

	/**
	 * Decides how updateDayLabel titles the date: None, Group and RouteDay show the day name, and
	 * the other modes show the week number.
	 */
	public enum ControlPanelMode {None, Group, Route, RouteWeek, RouteDay, Employee, Customer}
	/**
	 * Chooses which selector addSelectionCombo places on the west side.
	 */
	public enum Focus {Route, Customer, Employee};

	private RouteSelectorButton groupComboBoxButton;
	private JComboBox<WorkMode> workModeCombo;
	private AttributeDate dateSelector;
	/**
	 * False only while setDate runs, so dates set from code do not raise dateSelected.
	 */
	private boolean raiseDate = true;
	private String comment;
	private ControlPanelMode mode = ControlPanelMode.None;

	private WorkMode workMode;
	/**
	 * In Route focus this collection is handed to the RouteSelectorButton.
	 */
	private EventHandlerCollection<ValueEventArgs<RouteSelectionList>> groupSelected = new EventHandlerCollection<>();
	private EventHandlerCollection<ValueEventArgs<LocalDate>> dateSelected = new EventHandlerCollection<>();
	private JLabel dayLabel;
	private HolidayUtil holidayUtil;
	private PrintableJPanel printable;
	private ServiceManager serviceManager;
	/**
	 * The pending NSP login, kept so that a later click can cancel it.
	 */
	private SwingWorker<TokenResponse, Void> worker;
	/**
	 * The last Customer seen by the context listener; its id keys the per-customer shared-visits
	 * flag.
	 */
	private Customer currentCustomer;

	public Event<EventHandler<ValueEventArgs<RouteSelectionList>>> groupSelected() {
		return groupSelected;
	}

	public Event<EventHandler<ValueEventArgs<LocalDate>>> dateSelected() {
		return dateSelected;
	}

	public ControlPanel(ServiceManager sm, WorkMode workMode, Focus focus, PrintableJPanel printable) {
		this.printable = printable;
		serviceManager = sm;
		// Mode changes made elsewhere come back through setWorkMode, and its equality check keeps
		// setWorkMode and serviceManager.setWorkMode from calling each other endlessly.
		serviceManager.addWorkModeListener(this::setWorkMode);
		holidayUtil = new HolidayUtil(serviceManager.getPropertyService());

		setupPrintListener();
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		addWorkModeCombo(p, workMode);
		addSelectionCombo(p, focus);
		
		setLayout(new BorderLayout());
		add(p, BorderLayout.WEST);
		addDayLabel(this);

		JPanel datePanel = new JPanel(new BorderLayout());
		datePanel.setOpaque(false);
		addDateSelector(datePanel);
		addTodayButton(datePanel);
		add(datePanel, BorderLayout.EAST);

		// addDateSelector sets today's date before it attaches its listener, so the label is
		// filled here once. dayLabel already exists at this point.
		updateDayLabel();
	}

	private void setupPrintListener() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Both checks are made because the popup trigger is reported differently across
				// platforms.
				if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
					JPopupMenu popup = new JPopupMenu();
					JMenuItem menuItem = new JMenuItem("Print");
					menuItem.addActionListener(e1 -> printScreenshot());
					popup.add(menuItem);
					popup.show(ControlPanel.this, e.getX(), e.getY());
				}
			}
		});
	}

	public LocalDate getDate() {
		return dateSelector.getLocalDate();
	}

	public RouteSelectionList getRouteSelection() {
		return groupComboBoxButton.getRouteSelection();
	}
	
	/**
	 * A null or unchanged date is ignored. The finally block restores raiseDate even if setDate
	 * throws, so later user changes still raise events. The label is still updated by the
	 * selector's listener.
	 */
	protected void setDate(LocalDate date) {
		if (date == null || Objects.equals(date, dateSelector.getLocalDate()))
			return;
		
		try {
			raiseDate = false;
			dateSelector.setDate(date);
		} finally {
			raiseDate = true;
		}
	}

	private void addWorkModeCombo(JPanel p, WorkMode workMode) {
		workModeCombo = new JComboBox<>();
		workModeCombo.addItem(WorkMode.Calendar);
		workModeCombo.addItem(WorkMode.Rota);
		// this.workMode is still null here, so the initial mode is always applied. The combo's
		// action listener is attached later, so this selection does not call back into
		// setWorkMode.
		setWorkMode(workMode);

		workModeCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Shows the translation for the key "WorkMode_" plus the item's string form
				// instead of the raw item.
				value = GuiConstants.getInstance().translate("WorkMode_" + value);
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});

		// Under the "team" profile the combo is disabled and gets no listener, so the mode can
		// only change through the service manager.
		if (serviceManager.hasProfile("team")) {
			workModeCombo.setEnabled(false);
		} else {
			workModeCombo.addActionListener(mode -> setWorkMode((WorkMode)workModeCombo.getSelectedItem()));	
		}
		p.add(workModeCombo, BorderLayout.CENTER);
	}

	public void setWorkMode(WorkMode mode) {
		// setSelectedItem fires the combo's action listener, which calls this method again with
		// the same mode. This guard makes that second call do nothing.
		if (!mode.equals(this.workMode)) {
			this.workMode = mode;
			workModeCombo.setSelectedItem(mode);
			setBackground(mode.getColor());
			serviceManager.setWorkMode(mode);
		}
	}

	private void addDayLabel(JPanel p) {
		dayLabel = new JLabel("", JLabel.CENTER);
		dayLabel.setFont(dayLabel.getFont().deriveFont(14f));
		p.add(dayLabel, BorderLayout.CENTER);
	}
	
	/**
	 * Goes straight to the selector, so dateSelected is raised. For example, shiftDate(-7) on the
	 * 10th moves to the 3rd.
	 */
	public void shiftDate(int days) {
		dateSelector.setDate(dateSelector.getLocalDate().plusDays(days));
	}

	private void addDateSelector(JPanel p) {
		final HolidayEvaluator holidayEvaluator = new HolidayEvaluator(serviceManager.getPropertyService());
		dateSelector = new AttributeDate(holidayEvaluator, GuiConstants.dateMonthLongYearFormat());
		dateSelector.setDate(LocalDate.now());
		dateSelector.setFont(dateSelector.getFont().deriveFont(14f));
		dateSelector.setPreferredSize(new Dimension(145, 30));
		// dateSelected is raised only for a non-null "date" property change while raiseDate is
		// true. The label is refreshed on every property change.
		dateSelector.addPropertyChangeListener(evt -> {
			LocalDate d = dateSelector.getLocalDate();
			if (("date".equals(evt.getPropertyName())) && d != null) {
				if (raiseDate) {
					dateSelected.raise(this, new ValueEventArgs<>(d));
				}
			}
			updateDayLabel();
		});
		dateSelector.setOpaque(false);
		p.add(dateSelector, BorderLayout.CENTER);
	}

	private void addTodayButton(JPanel p) {
		JButton todayButton = new JButton(GuiConstants.today());

		// Sets the date outside setDate, so subscribers are notified.
		todayButton.addActionListener(l -> dateSelector.setDate(LocalDate.now()));
		p.add(todayButton, BorderLayout.EAST);
	}

	private void addSelectionCombo(JPanel p, Focus focus) {
		switch (focus) {
		case Route:
			groupComboBoxButton = new RouteSelectorButton(GuiConstants.routeSelector(), serviceManager, groupSelected);
			p.add(groupComboBoxButton, BorderLayout.WEST);
			break;
		// No selector is added, so groupComboBoxButton stays null; enableResourceSelection checks
		// for this.
		case Employee:
			break;
		case Customer:
			String text = "Eksterne aftaler";
			JCheckBox checkBox = new JCheckBox(text);
			if (serviceManager.isGuiPropertyEnabled("nspKeycloakLogin", true)) {
				checkBox.addActionListener(getNSPLoginAction(text, checkBox));
			} else {
				checkBox.addActionListener(getLocalLoginAction(text, checkBox));
			}
			// When the service manager marks the filter as needing a login, the box is unticked
			// and relabelled. A later successful login puts back the plain text.
			serviceManager.addFilterListener(f -> {
				if (f.is("showSharedVisits") && f.isActionNeeded()) {
					checkBox.setSelected(false);
					checkBox.setText("Eksterne aftaler: Login");
				}
			});
			// Only a switch to a different customer matters. The box then shows whatever
			// setShowShared returns for that customer's id.
			serviceManager.addContextListener((r, date) -> {
				if ((r instanceof Customer) && !Objects.equals(r, currentCustomer)) {
					currentCustomer = (Customer) r;
					checkBox.setSelected(serviceManager.setShowShared(currentCustomer.getId()));
				}
			});
			p.add(checkBox, BorderLayout.WEST);
			break;
		}
	}

	/**
	 * A login starts only when the box is ticked and one is needed. In every other case the tick
	 * state and the current action-needed flag go straight to showSharedVisits. helper.login runs
	 * in doInBackground off the event thread, and done() runs on it.
	 */
	private ActionListener getNSPLoginAction(String text, JCheckBox checkBox) {
		return l -> {
			boolean selected = checkBox.isSelected();
			boolean actionNeeded = serviceManager.isFilterActionNeeded("showSharedVisits");
			if (selected && actionNeeded) {
				// clean up from previous login
				if (worker != null) {
					try {
						// Cancels a login that may still be running before a new one starts.
						worker.cancel(true);
					} catch (Exception e2) {}
				}
				LoginHelper helper = new LoginHelper(serviceManager.getUserAuthenticationService().getUserAuthenticationProviderInfo(), new DefaultBrowser());
				worker = new SwingWorker<TokenResponse, Void>() {
					protected TokenResponse doInBackground() {
						return helper.login("acr_values=nsp");
					}
					protected void done() {
						try {
							TokenResponse token = get();
							// A valid token gives showSharedVisits(true, false). An invalid one
							// unticks the box and gives showSharedVisits(false, true).
							boolean actionNeeded = !token.isValid();
							if (token.isValid()) {
								SwingUtilities.invokeLater(() -> checkBox.setText(text));
							} else {
								SwingUtilities.invokeLater(() -> checkBox.setSelected(false));
							}
							showSharedVisits(!actionNeeded, actionNeeded);
						} catch (InterruptedException | ExecutionException e) {}
					}
				};
				worker.execute();
			} else {
				showSharedVisits(selected, actionNeeded);
			}
		};
	}

	/**
	 * The per-customer flag is stored only when a customer is known, but the filter is published
	 * every time.
	 */
	private void showSharedVisits(boolean selected, boolean actionNeeded) {
		if (currentCustomer != null) {
			serviceManager.setShowSharedVisits(currentCustomer.getId(), selected);
		}
		serviceManager.setFilter(new Filter("showSharedVisits", selected, actionNeeded));	
	}

	/**
	 * The dialog and authenticate both run on the event thread. If the user cancels, or
	 * authentication throws, the box is unticked and the filter becomes (false, true). A 403
	 * response also publishes that filter at once and shows an error dialog.
	 */
	private ActionListener getLocalLoginAction(String text, JCheckBox checkBox) {
		return l -> {
			boolean selected = checkBox.isSelected();
			boolean actionNeeded = serviceManager.isFilterActionNeeded("showSharedVisits");
			if (selected && actionNeeded) {
				boolean loginSuccess = false;
				JPasswordField pf = new JPasswordField();
				int okCxl = JOptionPane.showConfirmDialog(checkBox, pf, "Indtast password til eksternt system", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (okCxl == JOptionPane.OK_OPTION) {
					String password = new String(pf.getPassword());
					try {
						serviceManager.getCalendarService().authenticate(null, PersonalCalendar.getSharedCalendarId(), "x", password);
						loginSuccess = true;
					} catch (OnlineException ex) {
						if ((ex.getCause() instanceof ClientException) && ((ClientException) ex.getCause()).getResponseCode() == 403) {
							serviceManager.setFilter(new Filter("showSharedVisits", false, true));	
							JOptionPane.showMessageDialog(checkBox, "Login fejlede", "SOSI login", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				if (loginSuccess) {
					actionNeeded = false;
					SwingUtilities.invokeLater(() -> checkBox.setText(text));
				} else {
					SwingUtilities.invokeLater(() -> checkBox.setSelected(false));
					selected = false;
				} 
			}
			showSharedVisits(selected, actionNeeded);
		};
	}

	protected void printScreenshot() {
		if (printable != null) {
			printable.printScreenshot();
		}
	}
	
	/**
	 * The comment is appended in parentheses. For example, a title T with comment C becomes "T
	 * (C)". The week number is Calendar.WEEK_OF_YEAR of the Gregorian form of the date.
	 */
	private void updateDayLabel() {
		String title = "";
		LocalDate gc = dateSelector.getLocalDate();
		
		switch (mode) {
		case None:
		case Group:
		case RouteDay:
			DayOfWeek d = DayOfWeek.getDayOfWeek(gc);
			title = LocaleTerms.getDayName(d, true);
			title += (holidayUtil.isHoliday(gc) ? " (" + GuiConstants.holiday() + ")" : "");
			break;
		case Route:
		case RouteWeek:
		case Employee:
		case Customer:
			title = GuiConstants.week(TimeUtility.asGregorian(gc).get(Calendar.WEEK_OF_YEAR));
			break;
		}

		dayLabel.setText((title + (comment != null ? " (" + comment + ")" : "")));
	}

	/**
	 * Redraws the label right away so the new comment appears.
	 */
	public void setComment(String comment) {
		this.comment = comment;
		updateDayLabel();
	}

	/**
	 * Switches the label between day and week form right away.
	 */
	public void setMode(ControlPanelMode mode) {
		this.mode = mode;
		updateDayLabel();
	}

	public void enableResourceSelection(boolean enabled) {
		// Only Route focus creates the button, so it may be null here.
		if (groupComboBoxButton != null)
			groupComboBoxButton.setEnabled(enabled);
	}
	
	public void hideWorkModeSelection(boolean hidden) {
		workModeCombo.setVisible(!hidden);
	}

	public void hideRouteGroupSelection(boolean hidden) {
		groupComboBoxButton.setVisible(!hidden);
	}
}
