/*
 * A table of service visits that supports dragging a visit out. The first drag event captures the
 * selected visit, and every drag event reports it to the drag-and-drop controller. On mouse
 * release, the controller receives an Accepted copy of the visit and the capture is cleared.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class VisitTable extends ResourceTable<ServiceVisit> {
	private ServiceManager serviceManager;
	/**
	 * One adapter serves both mouse and mouse-motion events, so the captured visit is shared
	 * between drag and release handling.
	 */
	MouseAdapter listener = new MouseAdapter() {
		private ServiceVisit resource;

		@Override
		public void mouseDragged(final MouseEvent e) {
			if (resource == null) {
				// Captured once per drag, so the same visit is reported even if the selection
				// changes mid-drag.
				resource = getSelectedResource();
			}
			if (resource != null) {
				serviceManager.getDragAndDropController().resourceDragged(Arrays.asList(resource), e);
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			if (resource != null) {
				// Copies the properties into a new map, so setting the Accepted state leaves the
				// dragged visit's own map unchanged.
				final Map<String, String> properties = new TreeMap<>(resource.getProperties());
				VisitLifeCycleState.setState(properties, VisitLifeCycleState.Accepted);
				final ServiceVisit v = ServiceVisitFactory.createServiceVisit(resource.getCurrentOwner(), resource
						.getId(), resource.getCustomer(), resource.getServiceAgreement(), resource.getRouteId(),
						resource.when(), properties, resource.getVersion());
				serviceManager.getDragAndDropController().resourceReleased(Arrays.asList(v), e);
				// Clearing the capture ends the drag; a release with no drag before it does
				// nothing.
				resource = null;
			}
		}
	};

	public VisitTable(ServiceManager serviceManager, final ResourceTableModel<ServiceVisit> tableModel) {
		super(tableModel);
		this.serviceManager = serviceManager;
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}
}
