package dk.jalrolix.dispatch.gui.timerelation;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.WorkMode;
import dk.jalrolix.dispatch.gui.dayroute.MovedVisit;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionController;
import dk.jalrolix.dispatch.gui.dayroute.VisitActionListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Owns the {@link TimeRelationSlotPanel} and the headline bar above it, reacting to visit selection
 * on the day route.
 */
public class TimeRelationPanelSetup {
    /**
     * Date format used in the calendar-owned headline badge.
     */
    private static final DateTimeFormatter HEADLINE_DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final ServiceManager serviceManager;
    private final VisitActionController actionController;

    private Component panel;
    private TimeRelationSlotPanel graphicPanel;
    private JLabel headlineBadge;
    private CroppingLabel headlineText;

    /**
     * @param actionController the day route's action controller; this panel registers its own
     *            {@link VisitActionListener} on it
     */
    public TimeRelationPanelSetup(ServiceManager serviceManager, VisitActionController actionController) {
        this.serviceManager = serviceManager;
        this.actionController = actionController;
    }

    /**
     * Creates (once) and returns the time-relation panel.
     */
    public synchronized Component getPanel() {
        if (panel == null) {
            panel = buildPanel();
        }
        return panel;
    }

    private Component buildPanel() {
        graphicPanel = new TimeRelationSlotPanel(serviceManager);
        graphicPanel.activate();

        // Headline row: a scope badge on the left, a cropping description label filling the rest.
        this.headlineBadge = new JLabel();
        headlineBadge.setOpaque(true);
        headlineBadge.setFont(headlineBadge.getFont().deriveFont(Font.BOLD));
        headlineBadge.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        this.headlineText = new CroppingLabel();
        headlineText.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 0));
        JPanel headlineRow = new JPanel(new BorderLayout());
        headlineRow.add(headlineBadge, BorderLayout.WEST);
        headlineRow.add(headlineText, BorderLayout.CENTER);

        // Registered only after the headline labels exist, since the callback writes to them.
        graphicPanel.setOnHeadChanged(this::updateHeadline);

        JPanel p = new JPanel(new BorderLayout());
        p.add(headlineRow, BorderLayout.NORTH);
        p.add(graphicPanel, BorderLayout.CENTER);

        actionController.addVisitActionListener(new VisitActionListener() {
            @Override
            public void visitSelected(ServiceVisit v) {
                // Deferred to the Swing event dispatch thread, where the slot panel is changed.
                SwingUtilities.invokeLater(() -> focusOnVisit(v));
            }

            @Override
            public void visitDeselected(ServiceVisit v) {
                SwingUtilities.invokeLater(() -> graphicPanel.setHead(null));
            }

            @Override
            public void visitDragged(MovedVisit v, boolean shift) {
            }

            @Override
            public void visitReleased(ServiceVisit v, boolean tentative, boolean push) {
            }
        });
        return p;
    }

    /**
     * Shows the slot panel for the family head of {@code visit}.
     */
    private void focusOnVisit(ServiceVisit visit) {
        // Visits of internal customers get no time-relation view, so the panel is cleared instead.
        if (ServiceVisitUtil.getType(visit) == Customer.Type.Internal) {
            graphicPanel.setHead(null);
            return;
        }
        // A child is replaced by its family head; any other visit serves as its own head.
        ServiceVisit head = ResourceFamilyUtil.isChild(visit)
                ? new ServiceVisitFamilyUtil((ResourceByDateProvider) serviceManager.getRouteCalendar())
                        .getHeadOfFamily(visit)
                : visit;
        // Re-fetch the current copy rather than trusting the instance carried by the selection event.
        ServiceVisit freshHead = TimeRelationSlotUtil.refreshVisit(serviceManager, head);
        graphicPanel.setHead(freshHead);
    }

    /**
     * Updates the headline for the slot panel's current head: a badge naming the scope ("Grundplan"
     * for a rota-owned head, "Dag-til-dag-kalender" with the head's date otherwise) and either a hint
     * text, when no slot has a fulfillment, or the head's description.
     */
    private void updateHeadline(ServiceVisit head) {
        if (head == null) {
            // Made non-opaque so the empty badge paints no background colour.
            headlineBadge.setOpaque(false);
            headlineBadge.setText("");
            headlineText.setFullText("");
            return;
        }
        boolean rotaOwned = TimeRelationSlotUtil.isRotaOwned(head);
        headlineBadge.setOpaque(true);
        headlineBadge.setText(rotaOwned
                ? "Grundplan"
                : "Dag-til-dag-kalender, " + head.getDate().format(HEADLINE_DATE_FORMAT));
        // The badge colour follows the work mode that owns the head.
        headlineBadge.setBackground(rotaOwned ? WorkMode.Rota.getColor() : WorkMode.Calendar.getColor());

        // With no slots at all, allMatch is true and the hint is shown.
        boolean hasNoRelations = graphicPanel.getSlots().values().stream().allMatch(TimeRelationSlotData::isEmpty);
        if (hasNoRelations) {
            headlineText.setFullText("Træk besøg ned fra borgerkalenderen for at skabe en kobling");
        } else {
            // Only the description is bold; the "Koblinger til: " prefix stays plain.
            headlineText.setFullText("Koblinger til: ", TimeRelationSlotUtil.describe(serviceManager, head));
        }
    }
}
