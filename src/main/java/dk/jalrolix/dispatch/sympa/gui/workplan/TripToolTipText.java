/*
 * Builds the HTML tool tip for a trip, or returns null when there is no trip. It starts with the
 * agreement description, then lists the names of routes with a rota assignment for any agreement
 * that shares this trip's trip id and customer. With Alt held, it also lists the visit id and
 * every visit property as key = value lines.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.SympaTripDescription;

import java.awt.event.MouseEvent;
import java.util.Objects;

/**
 * Shared utility for creating tool tip information on a visit in the route.
 */
public class TripToolTipText {

	private ServiceManager serviceManager;
	private SympaTripDescription description;

	public TripToolTipText(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		this.description = new SympaTripDescription(serviceManager.getActivityTypeService());

	}

	public String getToolTipText(MouseEvent event, Trip trip) {
		if (trip != null) {
			RotaVisit v = trip.getVisit();
			ServiceAgreement sa = trip.getServiceAgreement();

			StringBuffer tip = new StringBuffer();

			tip.append("<html>");

			if (sa != null) {
				tip.append("<p>").append(description.getAttribute(sa)).append("</p>");
			}

			// Finds the agreements on the same trip and customer, turns each into its rota
			// assignment, drops agreements without one, and lists the assigned route's name;
			// routes the route service does not know are skipped.
			String tripId = TripUtil.getTrip(sa);
			String customerId = trip.getVisit().getCustomerId();
			tip.append("<ul>");
			new TripUtil(serviceManager.getServiceAgreementService())
					.getServiceAgreementByTrip(tripId, customerId)
					.stream()
					.map(a -> TripUtil.getTripAssignment(serviceManager.getRota(), a.getId()))
					.filter(Objects::nonNull)
					.forEach(t -> {
						Route r = serviceManager.getRouteService().getResource(t.getRoute());
						if (r != null) {
							tip.append("<li>").append(r.getName()).append("</li>");
						}
					})
			;
			tip.append("</ul>");

			// The Alt key adds the visit id under the label "Grundplan", followed by one paragraph
			// per property.
			if (event.isAltDown()) {
				String s = "Grundplan";
				tip.append("<p>").append(s).append(": ").append(v.getId()).append("</p><p/>");
				v.getProperties().forEach((key, val) -> tip.append("<p>").append(key).append(" = ").append(val).append("</p>"));
			}

			tip.append("</html>");
			return tip.toString();
		}
		return null;
	}

}
