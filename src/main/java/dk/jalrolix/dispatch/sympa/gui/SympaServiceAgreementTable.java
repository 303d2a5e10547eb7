/*
 * Lets a service agreement be dragged from the table into the work plan as a new trip visit. On
 * the first drag event, the mouse adapter builds a visit for the selected row, but only if that
 * agreement has no trip assignment yet. It makes that visit the only selected resource in the
 * shared state controller and forwards each drag event to the drag-and-drop controller. Release
 * forwards the drop and clears the state.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.tabs.ResourceTable;
import dk.jalrolix.dispatch.gui.tabs.ResourceTableModel;
import dk.jalrolix.dispatch.gui.tabs.ServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.gui.workplan.DragAndDropController;
import dk.jalrolix.dispatch.sympa.gui.workplan.ResourceStateController;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.Version;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.TreeMap;
import java.util.UUID;

public class SympaServiceAgreementTable extends
		ResourceTable<ServiceAgreement> {

	private DragAndDropController dragAndDropController;
	private ResourceStateController resourceStateController;
	private ServiceManager serviceManager;
	public SympaServiceAgreementTable(
			ServiceManager serviceManager,
			ServiceAgreementTableModel serviceAgreementTableModel,
			DragAndDropController dragAndDropController, 
			ResourceStateController resourceStateController) {
		// The raw cast lets the agreement model be passed to the generic ResourceTable
		// constructor.
		super((ResourceTableModel) serviceAgreementTableModel);
		this.serviceManager = serviceManager;
		this.dragAndDropController = dragAndDropController;
		this.resourceStateController = resourceStateController;
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	
	/**
	 * A field initializer runs before the constructor body, so this adapter already exists when
	 * the constructor registers it.
	 */
	MouseAdapter listener = new MouseAdapter() {
		
		// The visit being dragged. It is null between drags and stays null throughout a drag whose
		// agreement already has a trip.
		private RotaVisit trip;
		@Override
		public void mouseDragged(MouseEvent e) {
			if (trip == null)
			{
				// Retried on each drag event while no visit exists.
				trip = getSelectedTrip();
				if (trip != null) {
					
					resourceStateController.clearSelection();
					resourceStateController.addSelected(trip);
				}
			}
			if (trip != null)
			{
				dragAndDropController.resourceDragged(trip, e);
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			// A release with no visit in progress does nothing, so plain clicks leave the state
			// controller untouched.
			if (trip != null)
			{
			dragAndDropController.resourceReleased(trip, e);	
			resourceStateController.clearSelection();
			trip = null;
			}
		}
	};
	
	private RotaVisit getSelectedTrip() {
		int row = getSelectedRow();
		// The view row is converted to a model row so sorting or filtering does not pick the wrong
		// agreement.
		row =  convertRowIndexToModel(row);
		ServiceAgreement sa = model.getResource(row);
		RotaVisit v = TripUtil.getTripAssignment(serviceManager.getRota(), sa.getId());
		if (v == null)
		{
			// The new visit gets a random id, today's date, a fixed When(480, 480), an empty map
			// and the null version.
			v =
			RotaVisitFactory.createRotaVisit(
			UUID.randomUUID().toString(),
			sa.getCustomer(),
			sa,
			LocalDate.now(),
			null,
			new When(480,Integer.valueOf(480)),
			new TreeMap<>(),
			Version.getNullVersion());
			
		} else {
			// Service agreements that already have a trip assignment are not dragged
			v = null;
		}
		return v;
	}

}
