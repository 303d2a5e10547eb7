package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.gui.dayroute.visit.VisitToolTip;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportRouteUtil;

import java.util.function.Supplier;

/**
 * The family and transport utils come from suppliers and are fetched again on every tooltip
 * request rather than once at construction.
 */
public class InfoPainterServiceVisit extends InfoPainterAbstract<ServiceVisit> {

	private Supplier<ServiceVisitFamilyUtil> familyUtil;
	private Supplier<TransportRouteUtil<?>> transportUtil;

	public InfoPainterServiceVisit(ServiceManager serviceManager, Supplier<ServiceVisitFamilyUtil> familyUtil, Supplier<TransportRouteUtil<?>> transportUtil) {
		super(serviceManager);
		this.familyUtil = familyUtil;
		this.transportUtil = transportUtil;
	}

	@Override
	public String getTooltipText(ServiceVisit r) {
		return VisitToolTip.getVisitToolTipText(r, transportUtil.get(), serviceManager, familyUtil.get());
	}

}
