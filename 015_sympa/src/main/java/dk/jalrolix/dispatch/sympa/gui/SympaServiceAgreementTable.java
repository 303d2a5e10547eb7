/*
 * Shows service agreements in a table and lets the user drag a row out as a rota visit. A single
 * mouse listener is registered in the constructor for both button events and motion events. On the
 * first drag event it takes a visit from the selected row and makes that visit the only selection
 * in the resource state controller. It then passes each drag, and the final release, to the
 * drag-and-drop controller. The visit is built on demand and is not stored in the table.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.utils.DragAndDropController;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.gui.workplan.ResourceStateController;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class SympaServiceAgreementTable extends ResourceTable<ServiceAgreement> {
    private DragAndDropController dragAndDropController;
    private ResourceStateController resourceStateController;
    private ServiceManager serviceManager;
    
    /**
     * The same instance handles button events and motion events. trip holds the dragged visit from
     * the first drag event until release, and is null otherwise.
     */
    MouseAdapter listener = new MouseAdapter() {
        private RotaVisit trip;

        @Override
        public void mouseDragged(MouseEvent e) {
            // Only the first drag event of a gesture looks up the selected row. Later events reuse
            // that visit, or do nothing if the lookup gave null.
            if (trip == null) {
                trip = getSelectedTrip();
                if (trip != null) {
                    resourceStateController.clearSelection();
                    resourceStateController.addSelected(trip);
                }
            }
            if (trip != null) {
                dragAndDropController.resourceDragged(List.of(trip), e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // A release with no drag in progress does nothing. Otherwise the visit is dropped, the
            // selection is cleared, and trip is reset so the next gesture looks up a row again.
            if (trip != null) {
                dragAndDropController.resourceReleased(List.of(trip), e);
                resourceStateController.clearSelection();
                trip = null;
            }
        }
    };   
    
    public SympaServiceAgreementTable(ServiceManager serviceManager,
            ServiceAgreementTableModel serviceAgreementTableModel,
            DragAndDropController dragAndDropController,
            ResourceStateController resourceStateController) {
        super(serviceAgreementTableModel);
        this.serviceManager = serviceManager;
        this.dragAndDropController = dragAndDropController;
        this.resourceStateController = resourceStateController;
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }
    
    /**
     * Maps the selected view row to its model row, so sorting does not change which agreement is
     * read. If the rota already has a trip assignment for that agreement, the method returns null
     * and no drag starts. Otherwise it builds an unsaved visit for the agreement's customer, dated
     * today, with no route, empty properties and the null version.
     */
    private RotaVisit getSelectedTrip() {
        int row = this.getSelectedRow();
        row = this.convertRowIndexToModel(row);
        ServiceAgreement sa = model.getResource(row);
        RotaVisit v = TripUtil.getTripAssignment(serviceManager.getRota(), sa.getId());
        if (v == null) {
            // Create non-persisted version if trip not set
            v = RotaVisitFactory.createRotaVisit(
                    UUID.randomUUID().toString(), 
                    sa.getCustomer(), 
                    sa, 
                    LocalDate.now(), 
                    null, 
                    new When(480, 480), 
                    new TreeMap<String, String>(), 
                    Version.getNullVersion());

            return v;
        }
        
        return null;
    }

}
