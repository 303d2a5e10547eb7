/*
 * Builds one row of editing controls for a single service visit under a service agreement, and
 * turns the edited values into a resource update. setupServiceVisit must run before any other
 * method, because it sets the visit, the agreement and the duration and ad hoc description fields
 * that the check and save methods read. save sends a new row (no visit) to create and an existing
 * visit to update. Both build their property maps through getMyProperties, which either makes the
 * visit a child of a parent pattern or copies the pattern's properties. A duration of zero or less
 * creates nothing, and update turns it into a deletion.
 */
package dk.jalrolix.dispatch.gui.servicevisit;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeTextField;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Panel displaying editor items for a {@link ServiceVisit}, which is used in the
 * {@link ServiceVisitFamilyPanel}
 */
public class ServiceVisitEditor extends JPanel {
    /**
     * Gap in pixels used for every padding and spacing argument of the single-row compact grid.
     */
    private static final int INSERTS = 5;

    /**
     * Visit being edited; null means save creates a new visit, and every comparison against an
     * existing visit needs it to be non-null.
     */
    private ServiceVisit visit;
    private AttributeDurationField duration;
    private AttributeTextField adHocDescription;;
    private JLabel adHocLabel;
    private ServiceManager serviceManager;
    /**
     * Agreement whose description heads the row and whose customer is given to a newly created
     * visit.
     */
    private ServiceAgreement serviceAgreement;

    /**
     * Initialize the {@link ServiceVisitEditor}
     * @param serviceManager the {@link ServiceManager}
     */
    public ServiceVisitEditor(ServiceManager serviceManager) {
        // SpringLayout is needed because makeCompactGrid lays out the components that
        // setupServiceVisit adds.
        super(new SpringLayout());
        this.serviceManager = serviceManager;
    }

    /**
     * Setup this editor to display the data corresponding to the {@link ServiceVisit} and {@link ServiceAgreement}.
     * If {@code visit} is {@code null}, then it is a prompt to create a new {@link ServiceVisit}, while if the
     * {@code visit} is not null, then the data in that {@code visit} will be used to populate the elements of
     * this panel
     * @param visit the {@link ServiceVisit} (can be null)
     * @param sa the {@link ServiceAgreement}
     * @param seperationListener {@link ActionListener} for separation item. If {@code null} this button is not added
     */
    public void setupServiceVisit(ServiceVisit visit, ServiceAgreement sa, ActionListener seperationListener) {
        this.visit = visit;
        this.serviceAgreement = sa;
        // The separation button, when present, becomes the first cell of the row, so the column
        // count depends on this argument.
        if (seperationListener != null) {
            JButton seperate = new JButton(GuiConstants.separate());
            add(seperate);
            seperate.addActionListener(seperationListener);
        }

        String text = sa.getDescription();
        // The description is cut to at most 60 characters, e.g. a 75-character text shows only its
        // first 60.
        add(new JLabel(text.substring(0, Math.min(text.length(), 60))));

        this.duration = new AttributeDurationField();
        if (visit != null) {
            duration.setDuration(visit.when().getDuration());
        } else {
            // A new visit has no duration yet, so the field shows a dash instead of a value.
            duration.setText("-");
        }
        add(duration);
        setupAdHocDescription();

        // The cancellation text is the last column; it is empty for a new visit or when no
        // cancellation is found.
        add(new JLabel(getCancelledReason(visit)));

        // All components go in one row, so the column count equals however many components were
        // added above.
        SpringUtilities.makeCompactGrid(this, 1, getComponentCount(), INSERTS, INSERTS, INSERTS, INSERTS);
    }


    private void setupAdHocDescription() {
        adHocDescription = new AttributeTextField();
        adHocDescription.setEmptyStringAllowed(true);
        if (visit != null) {
            adHocDescription.setValue(visit.getProperty("adhocDesc"));
            // An existing visit's field starts disabled when the stored ad hoc description is
            // empty, and a click enables and focuses it; for a new visit the field stays enabled.
            adHocDescription.setEnabled(!adHocDescription.getValue().isEmpty());
            adHocDescription.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    adHocDescription.setEnabled(true);
                    adHocDescription.requestFocus();
                }
            });
        }
        // The label is added before the field, so it sits to the left of the text field in the
        // row.
        adHocLabel = new JLabel(GuiConstants.adHocDescription());
        add(adHocLabel);
        add(adHocDescription);

    }

    private String getCancelledReason(ServiceVisit visit) {
        if (visit == null) {
            return "";
        }
        // The prefix is the deviation text when the visit has a delivered state and the cancelled
        // text otherwise; e.g. a delivered visit with a cancellation named X shows the deviation
        // text, then ": X".
        String status = DeliveredState.hasDeliveredState(visit) ? GuiConstants.deviation() : GuiConstants.cancelled();
        Cancellation key = CancellationUtil.getCancellation(serviceManager.getCancellationService(), visit);
        return key != null ? (status + ": " + key.getName()) : "";
    }

    /**
     * Only the duration is validated; the ad hoc description accepts any text, including empty.
     */
    protected boolean isInputValid() {
        return duration.isInputValid();
    }

    protected boolean hasInputChanged() {
        return duration.hasInputChanged() || adHocDescription.hasInputChanged();
    }

    /**
     * A change is reported when the fields changed, the route or date differs from the visit's,
     * the start differs by !=, or the proposed properties hold an entry the visit lacks. addAll on
     * a copy returns true exactly when some entry is not already present, so an empty map never
     * counts as a change. It needs a non-null visit.
     */
    protected boolean hasInputChanged(WhenDate updateDateWhen, String updateRoute, TreeMap<String, String> propertyUpdate) {
        return hasInputChanged()
                || !updateRoute.equals(visit.getRouteId())
                || !updateDateWhen.getLocalDate().equals(visit.when().getLocalDate())
                || updateDateWhen.getFrom() != visit.when().getFrom()
                || new HashSet<>(visit.getProperties().entrySet())
                        .addAll(propertyUpdate.entrySet());
    }

    /**
     * With no pattern, only the field changes are checked; otherwise the pattern's time, route and
     * derived properties are compared as well.
     */
    protected boolean hasInputChanged(ServiceVisit pattern) {
        if (pattern != null) {
            TreeMap<String, String> prop = getMyProperties(pattern);
            return hasInputChanged(pattern.when(), pattern.getRouteId(), prop);
        }
        return hasInputChanged();
    }

    protected int getDuration() {
        // An empty duration field counts as 0, which create and update treat as no visit.
        return Optional.ofNullable(duration.getDuration()).orElse(0);
    }

    /**
     * Save this set of elements as a {@link ResourceUpdate} on the basis of a {@link ServiceVisit} pattern
     * @param pattern the pattern to use for calculating the {@link ResourceUpdate}
     * @return the {@link ResourceUpdate}
     */
    public Optional<ResourceUpdate<ServiceVisit>> save(ServiceVisit pattern) {
        if (visit != null) {
            /* Save if the input has changed, or if the pattern is a parent and this visit is not yet a child */
            if (hasInputChanged(pattern) || (ServiceVisitFamilyUtil.isParent(pattern) && !ServiceVisitFamilyUtil.isChild(visit))) {
                return update(pattern);
            }
        } else {
            // A new row is always passed to create, but create still returns empty when the
            // duration is not positive.
            return create(pattern);
        }
        return Optional.empty();
    }

    private Optional<ResourceUpdate<ServiceVisit>> create(ServiceVisit pattern) {
        // e.g. an agreement row that was added but left at duration 0 produces no update.
        if (getDuration() > 0) {
            // Date and start come from the pattern; only the length comes from this editor.
            WhenDate w = new WhenDate(pattern.when().getLocalDate(), pattern.when().getFrom(), duration.getDuration());
            TreeMap<String, String> prop = getMyProperties(pattern);
            // A random UUID becomes the new visit's id, and the visit starts at the null version.
            String id = UUID.randomUUID().toString();
            prop.put("adhocDesc", adHocDescription.getText());
            ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, id,
                    serviceAgreement.getCustomer(), serviceAgreement, pattern.getRouteId(), w, prop, Version.getNullVersion());
            return Optional.of(ResourceUpdate.getResourceUpdate(updated, serviceManager.getVersionModifier()));
        }
        return Optional.empty();
    }

    private Optional<ResourceUpdate<ServiceVisit>> update(ServiceVisit pattern) {
        if (getDuration() > 0) {
            // A child keeps its own date and route; any other visit is moved to the pattern's
            // date, start and route.
            WhenDate updateDateWhen = ServiceVisitFamilyUtil.isChild(visit) ? visit.when() : pattern.when();
            String updateRoute = ServiceVisitFamilyUtil.isChild(visit) ? visit.getRouteId() : pattern.getRouteId();
            TreeMap<String, String> prop = getMyProperties(pattern);

            // This is checked again with the chosen time and route, because save may reach update
            // only because the pattern is a parent.
            if (hasInputChanged(updateDateWhen, updateRoute, prop)) {
                prop.put("adhocDesc", adHocDescription.getValue());
                WhenDate w = new WhenDate(updateDateWhen.getLocalDate(), updateDateWhen.getFrom(), duration.getDuration());
                VersionModifier vm = serviceManager.getVersionModifier(visit.getVersion());
                ServiceVisit updated = ServiceVisitFactory.createServiceVisit(ServiceVisit.Origin.Calendar, visit,
                        updateRoute, w, prop);
                return Optional.of(ResourceUpdate.getResourceUpdate(updated, vm));
            }
            return Optional.empty();
        } else {
            // On an existing visit, a duration of 0 or less deletes it, with no extra properties.
            VersionModifier vm = serviceManager.getVersionModifier(visit.getVersion());
            return Optional.of(ResourceUpdate.getResourceDeletion(visit.getId(), Map.of(), vm));
        }
    }

    /**
     * For a visit that is already a child, the map stays empty. Otherwise, under a parent pattern
     * it marks the visit as a child of that pattern with visitMode set to null; under any other
     * pattern it copies all of the pattern's properties.
     */
    private TreeMap<String, String> getMyProperties(ServiceVisit pattern) {
        TreeMap<String, String> prop = new TreeMap<>();
        if (visit == null || !ServiceVisitFamilyUtil.isChild(visit)) {
            if (ServiceVisitFamilyUtil.isParent(pattern)) {
                ServiceVisitFamilyUtil.setType(prop, ResourceFamilyMemberType.Child);
                ServiceVisitFamilyUtil.setParent(prop, pattern.getId());
                prop.put("visitMode", null);
            } else {
                prop.putAll(pattern.getProperties());
            }
        }
        return prop;
    }

}
