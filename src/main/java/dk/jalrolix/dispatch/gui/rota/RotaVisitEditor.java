/*
 * Builds one grid row of Swing inputs for a single rota visit and turns the edits into a create,
 * update or deletion ResourceUpdate. The row holds a checkbox, an ad hoc description, a frequency,
 * a route, a start time, a duration, an anchor date and per-weekday deviations. setupRotaVisit
 * must run once after construction: it creates every field and wires the listeners that the other
 * methods rely on. In edit-visit mode the route and time inputs are left out, and those values
 * come from the pattern or the visit; otherwise the row's own route and time are used. save
 * creates a visit when none was given and updates the visit otherwise; update deletes it when the
 * row is unchecked, has no positive duration or has no route.
 */
package dk.jalrolix.dispatch.gui.rota;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeInput;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.attributes.AttributeTimeOfDay;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitFrequency;
import dk.jalrolix.dispatch.gui.combobox.RouteComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.DeviatingWhen;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequency.Kind;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * A widget editing a {@link RotaVisit}
 *
 */
public class RotaVisitEditor extends JPanel {

	/**
	 * Used as every padding and gap of the compact grid this row is laid out in.
	 */
	protected static final int INSERTS = 5;

	/**
	 * Null for a new row; otherwise the existing visit whose values fill the fields and which
	 * update replaces or deletes.
	 */
	protected RotaVisit visit;
	protected AttributeVisitFrequency frequency;
	protected RouteComboBox route;
	protected AttributeTimeOfDay time;
	protected AttributeDurationField duration;
	protected JLabel adHocDescLabel;
	protected AttributeTextField adHocDescription;
	protected DeviationPanel deviations;
	protected AttributeDate dateSelector;
	protected ServiceManager serviceManager;
	/**
	 * Fallback for the start time, anchor date and default duration when there is no visit; may
	 * itself be null.
	 */
	protected WhenDate suggestedWhen;
	protected ServiceAgreement serviceAgreement;
	protected JCheckBox selected;
	/**
	 * When true, route and time are taken from the pattern or the visit, and the agreement
	 * description is shown instead of the time and route columns.
	 */
	private boolean editVisitMode;

	public RotaVisitEditor(ServiceManager serviceManager, WhenDate suggestedWhen) {
		super(new SpringLayout());
		this.serviceManager = serviceManager;
		this.suggestedWhen = suggestedWhen;
	}

	/**
	 * Components are added in a fixed order, which becomes the column order of the single grid
	 * row, so this must run exactly once before any other method.
	 */
	public void setupRotaVisit(VisitFrequency freq, RotaVisit visit, ServiceAgreement sa,
			boolean editVisitMode, ActionListener seperationListener) {
		this.visit = visit;
		this.serviceAgreement = sa;
		this.editVisitMode = editVisitMode;
		
		// The separation button adds an extra leading column only when a listener is supplied.
		if (seperationListener != null) {
			JButton seperate = new JButton(GuiConstants.separate());
			add(seperate);
			seperate.addActionListener(seperationListener);
		}
		
		// Start time falls back from the visit's when to suggestedWhen, and then to the fixed
		// value 9*60 with zero duration.
		When when = null;
		if (visit != null) {
			when = visit.when();
		}
		if (when == null) {
			when = suggestedWhen;
		}
		if (when == null) {
			when = new When(9*60, 0);
		}
		
		selected = new JCheckBox();
		// Re-derives enabled state from the checkbox; route and time stay locked for child visits,
		// and deviations show only for a daily frequency.
		selected.addActionListener(e -> {
			boolean enabled = selected.isSelected();
			frequency.setEnabled(visit == null);
			route.setEnabled(enabled && !isChild());
			time.setEnabled(enabled && !isChild());
			duration.setEnabled(enabled);
			dateSelector.setEnabled(enabled);
			deviations.setVisible(enabled && route != null && 
					frequency.getVisitFrequency().getKind() == VisitFrequency.Kind.Daily);});
		add(selected);
		if (editVisitMode) {
			// The agreement description is cut to at most 60 characters; this path needs sa to be
			// non-null.
			String text = sa.getDescription();
			add(new JLabel(text.substring(0, Math.min(text.length(), 60))));
		} else {
			// An empty label keeps the column count the same in both modes.
			add(new JLabel());
		}
		setupAdHocDescription();
		frequency = new AttributeVisitFrequency(true, true);
		frequency.setVisitFrequency(freq);
		frequency.setEnabled(visit == null);
		add(frequency);
		route = getRouteSelector(visit);
		route.setEnabled(! isChild());
		time = new AttributeTimeOfDay(false);
		time.setWhen(when);
		if (! editVisitMode) {
			add(time);
			add(route);
		}
		duration = new AttributeDurationField();
		// A missing or non-positive duration shows "-" rather than a number, so getDuration later
		// yields 0 unless the user types one.
		if (when.getDuration() > 0) {
			duration.setDuration(when.getDuration());
		} else {
			duration.setText("-");
		}
		add(duration);
		dateSelector = getDateSelector(visit);
		add(dateSelector);
		// Time-of-day deviations are editable only outside edit mode for non-children; durations
		// are editable in edit mode or for non-children.
		deviations = getDeviationPanel(visit, sa, time, !editVisitMode && ! isChild(), editVisitMode || ! isChild());
		// Overrides the visibility that getDeviationPanel set from the GUI property.
		deviations.setVisible(freq.getKind() == Kind.Daily);
		add(deviations);
		
		// In edit mode deviations depend only on the frequency being daily, because no route
		// column is shown there.
		frequency.addFrequencyChangedListener(e -> deviations.setVisible((editVisitMode || route.getSelectedResource() != null) && frequency.getVisitFrequency().getKind() == Kind.Daily));

		if (! editVisitMode) {
			route.addActionListener(e -> routeSelected(route.getSelectedResource()));
			// Applies the initial route's enabled state once, since the listener fires only on
			// later changes.
			routeSelected(route.getSelectedResource());
		}
		// Leaves the row checked, so it counts as selected until the user unticks it.
		selected.setSelected(false);
		selected.setSelected(true);
		// One row, with as many columns as components were added above.
		SpringUtilities.makeCompactGrid(this,
				1, getComponentCount(),
				INSERTS, INSERTS, INSERTS, INSERTS);
	}

	/**
	 * For an existing visit the field starts disabled when the stored "adhocDesc" is empty, and a
	 * click enables it; save writes back under the same key.
	 */
	private void setupAdHocDescription() {
		adHocDescription = new AttributeTextField();
		adHocDescription.setEmptyStringAllowed(true);
		adHocDescription.setColumns(20);
		if(visit != null) {
			adHocDescription.setValue(visit.getProperty("adhocDesc"));
			adHocDescription.setEnabled(!adHocDescription.getValue().isEmpty());
			adHocDescription.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					adHocDescription.setEnabled(true);
					adHocDescription.requestFocus();
				}
			});
		}
		adHocDescLabel = new JLabel(GuiConstants.adHocDescription());
		adHocDescLabel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
		
		this.add(adHocDescLabel);
		this.add(adHocDescription);
	}

	/**
	 * New rows are never children.
	 */
	private boolean isChild() {
		return visit != null && ServiceVisitFamilyUtil.isChild(visit);
	}

	/**
	 * Without a route, time, duration and date are locked and deviations are hidden.
	 */
	private void routeSelected(Route route) {
		time.setEnabled(route != null && ! isChild());
		duration.setEnabled(route != null);
		deviations.setVisible(route != null && frequency.getVisitFrequency().getKind() == Kind.Daily);
		dateSelector.setEnabled(route != null && ! isChild());
	}

	private RouteComboBox getRouteSelector(RotaVisit visit) {
		RouteComboBox rc = new RouteComboBox(serviceManager, false);
		rc.allowNullSelection();
		if (visit != null) {
			rc.setSelectedResource(visit.getRoute());
		}
		return rc;
	}

	/**
	 * An existing visit keeps its anchor date; a new row uses the suggestion's date or today.
	 */
	private AttributeDate getDateSelector(RotaVisit visit) {
		AttributeDate ds = new AttributeDate();
		if (visit != null) {
			ds.setDate(visit.getAnchorDate());
		} else {
			ds.setDate(suggestedWhen != null ? suggestedWhen.getLocalDate() : LocalDate.now());
		}
		return ds;
	}

	/**
	 * Each caret move in the time field rebuilds the panel's default When: duration comes from the
	 * visit, else the suggestion, else 0. The start comes from the field, else the suggestion's
	 * start, else 9*60. Example: field empty, no visit, suggestion start 480 and duration 30 gives
	 * When(480, 30).
	 */
	private DeviationPanel getDeviationPanel(RotaVisit visit, ServiceAgreement sa, AttributeTimeOfDay time, boolean showTimeOfDay, boolean showDuration) {
		DeviationPanel dp = new DeviationPanel(visit, sa.getVisitHours(), showTimeOfDay, showDuration, true);
		// Visibility here follows the GUI property, defaulting to shown; the caller then overrides
		// it.
		dp.setVisible(serviceManager.isGuiPropertyEnabled("Rota.Deviation.Active", true));
		time.addCaretListener(new CaretListener() {

			@Override
			public void caretUpdate(CaretEvent arg0) {
				int duration;
				if (visit == null) {
					duration = suggestedWhen != null ? suggestedWhen.getDuration() : 0;
				} else {
					duration = visit.when().getDuration();
				}
				Integer starttime = time.getTimeOfDay();
				if (starttime == null) {
					starttime = suggestedWhen != null ? suggestedWhen.getFrom() : 9*60;
				}
				dp.setDefaultWhen(new When(starttime, duration));
			}
		});
		return dp;
	}

	/**
	 * A null frequency is invalid. A row without a selected route is accepted without checking
	 * fields; otherwise every visible field must be valid, which needs each to be an
	 * AttributeInput.
	 */
	protected boolean isInputValid() {
		if (frequency.getVisitFrequency() != null) {
			if (route.getSelectedResource() != null) {
				return (editVisitMode ? 
								Stream.of(duration, deviations, dateSelector)
								:
								Stream.of(route, time, duration, deviations, dateSelector))
						.filter(Objects::nonNull)
						.filter(Component::isVisible)
						.map(AttributeInput.class::cast)
						.allMatch(AttributeInput::isInputValid);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An unchecked row counts as changed, and so does a new row, because its frequency is compared
	 * with null.
	 */
	protected boolean hasInputChanged() {
		VisitFrequency current = visit != null ? visit.getFrequency() : null;
		return adHocDescription.hasInputChanged() || 
				! isSelected() || ! frequency.getVisitFrequency().equals(current) ||
				Stream.of(route, time, duration, deviations, dateSelector)
				.filter(Objects::nonNull)
				.filter(Component::isVisible)
				.map(AttributeInput.class::cast)
				.anyMatch(AttributeInput::hasInputChanged);
	}

	/**
	 * Start from the time field, duration from the duration field; either may be null.
	 */
	protected When getWhen() {
		Integer newFrom =time.getTimeOfDay();
		return new When(newFrom, duration.getDuration());
	}

	/**
	 * Indicates that an input has been changed,
	 * if it    would have to be updated in the system 
	 * in comparison to a given resource.
	 * 
	 * @param pattern the slave visit that has to be updated, or a parent from which everything have to be added as slave visits.
	 */
	protected boolean hasInputChanged(RotaVisit pattern) {
		// With a pattern, builds the properties that linking to it would write and compares those
		// as well.
		if (pattern != null) {
			TreeMap<String, String> prop = new TreeMap<>();
			setMyProperties(pattern, prop);
			return hasInputChanged(pattern.when(), pattern.getRoute(), prop);
		} else {
			return hasInputChanged();
		}
	}

	/**
	 * Needs a non-null visit. The last term is true when the update adds any entry missing from
	 * the visit's properties, because HashSet.addAll reports growth: visit {a=1} with update {a=2}
	 * gives true.
	 */
	protected boolean hasInputChanged(When updateWhen, String updateRoute, TreeMap<String, String> propertyUpdate) {
		return hasInputChanged() || 
				! updateRoute.equals(visit.getRoute()) || 
				updateWhen.getFrom() != visit.when().getFrom() ||
				new HashSet<>(visit.getProperties().entrySet()).addAll(propertyUpdate.entrySet());
	}
	
	/**
	 * An empty duration field counts as 0.
	 */
	protected int getDuration() {
		return Optional.ofNullable(duration.getDuration()).orElse(0);
	}
	
	/**
	 * Return a resource update that has to be saved to initialise or update a family.
	 * 
	 * @param pattern The pattern parent, from which slave visits is derived. May be <code>null</code>, if the pattern is a standalone and not child of a parent visit.
	 * @return a resource update, or an empty {@link Optional}, if there is nothing to do.
	 */
	public Optional<ResourceUpdate<RotaVisit>> save(RotaVisit pattern) {
		if (visit != null) {
			// Skips only unchanged rows whose pattern is absent or not a parent, or whose visit is
			// already a child; an unchanged non-child under a parent pattern still goes to update,
			// which links it as a child.
			if (! hasInputChanged(pattern) && (pattern == null || !ServiceVisitFamilyUtil.isParent(pattern) || ServiceVisitFamilyUtil.isChild(visit))) {
				// no input changed, no update needed
				return Optional.empty();
			}
			return update(pattern);
		} else {
			return create(pattern);
		}
	}

	/**
	 * A checked row with zero duration counts as not selected, so save creates nothing or deletes.
	 */
	private boolean isSelected() {
		return selected.isSelected() && getDuration() > 0;
	}

	/**
	 * Create a new {@link RotaVisit} based on the settings in the GUI.
	 */
	private Optional<ResourceUpdate<RotaVisit>> create(RotaVisit pattern) {
		// In edit mode the pattern must be non-null. Its start time and route are used, with the
		// duration from the field. Outside edit mode, a row without a route creates nothing.
		if (isSelected() && (editVisitMode || route.getSelectedResource() != null)) {
			TreeMap<String, String> prop = new TreeMap<>();
			When updateDateWhen;
			String updateRoute;
			if (editVisitMode) {
				updateDateWhen = new When(pattern.when().getFrom(), duration.getDuration());
				updateRoute = pattern.getRoute();
				setMyProperties(pattern, prop);
			} else {
				updateDateWhen = getWhen();
				updateRoute = route.getSelectedResource().getId();
			}
			
			DeviationPanel dp = deviations;
			// Deviations are stored only while their panel is shown.
			if (dp.isVisible()) {
				RotaUtil.setWhenDeviations(prop, dp.getDeviations());
			}
			VisitFrequency freq = frequency.getVisitFrequency();
			RotaUtil.setFrequency(prop, freq);
			VersionModifier vm = serviceManager.getVersionModifier();
			// New visits get a random UUID as id.
			String id = UUID.randomUUID().toString();
			// The description is always written, even when empty.
			prop.put("adhocDesc", adHocDescription.getValue());
			RotaVisit rv = RotaVisitFactory.createRotaVisit(id, serviceAgreement, dateSelector.getLocalDate(), updateRoute, updateDateWhen, prop);
			return Optional.of(ResourceUpdate.getResourceUpdate(rv, vm));
		}
		return Optional.empty();
	}

	/**
	 * In edit mode a child keeps its own when and route, and any other visit takes them from the
	 * pattern.
	 */
	private Optional<ResourceUpdate<RotaVisit>> update(RotaVisit pattern) {
		TreeMap<String, String> prop = new TreeMap<>();
		When updateDateWhen;
		String updateRoute;
		if (editVisitMode) {
			updateDateWhen = isChild() ? visit.when() : pattern.when();
			updateRoute = isChild() ? visit.getRoute() : pattern.getRoute();
			setMyProperties(pattern, prop);
		} else {
			updateDateWhen = getWhen();
			Route selectedRoute = route.getSelectedResource();
			updateRoute = selectedRoute != null ? selectedRoute.getId() : null;
		}
		if (isSelected() && updateRoute != null) {
			DeviationPanel dp = deviations;
			if (dp.isVisible()) {
				// With a pattern, the panel's deviations are merged over the pattern's own
				// deviations relative to its default when.
				if (pattern != null) {
					When defaultWhen = pattern.when();
					Map<DayOfWeek, DeviatingWhen> merged = RotaUtil.mergeDeviatingWhenDays(
							defaultWhen,
							RotaUtil.getWhenDeviation(pattern, defaultWhen),
							dp.getDeviations());
					RotaUtil.setWhenDeviations(prop, merged);
				} else {
					RotaUtil.setWhenDeviations(prop, dp.getDeviations());
				}
			}
			// Nothing is returned when nothing differs from the stored visit.
			if (hasInputChanged(updateDateWhen, updateRoute, prop)) {
				// Only the start is kept from the chosen when; the duration always comes from the
				// field.
				When newWhen = new When(updateDateWhen.getFrom(), duration.getDuration());
				// The version modifier is built from the visit's version.
				VersionModifier vm = serviceManager.getVersionModifier(visit.getVersion());
				prop.put("adhocDesc", adHocDescription.getValue());
				RotaVisit rv = RotaVisitFactory.createRotaVisit(visit, dateSelector.getLocalDate(), updateRoute, newWhen, prop);
				return Optional.of(ResourceUpdate.getResourceUpdate(rv, vm));
			}
			return Optional.empty();
		} else {
			// An unchecked row, zero duration or no route deletes the visit with no extra
			// properties.
			VersionModifier vm = serviceManager.getVersionModifier(visit.getVersion());
			return Optional.of(ResourceUpdate.getResourceDeletion(visit.getId(), Map.of(), vm));
		}
	}

	/**
	 * Child visits add nothing. For a parent pattern, the properties mark the visit as its child
	 * and map "visitMode" to null. For any other pattern, all of its properties are copied.
	 */
	private void setMyProperties(RotaVisit pattern, TreeMap<String, String> prop) {
		if (! isChild()) {
			if (RotaVisitFamilyUtil.isParent(pattern)) {
				RotaVisitFamilyUtil.setAsChild(prop, pattern.getId());
				prop.put("visitMode", null);
			} else {
				prop.putAll(pattern.getProperties());
			}
		}
	}

	public void setRoute(String routeId) {
		route.setSelectedResource(routeId);
	}

	public void setTimeOfDay(When when) {
		time.setWhen(when);
	}

	/**
	 * Marks the routes whose default employee lacks these qualifications; null turns it off.
	 */
	public void setQualificationsNeeded(Set<QualificationReference> qualificationReferences) {
		route.setQualificationsNeeded(qualificationReferences);
	}
	
}
