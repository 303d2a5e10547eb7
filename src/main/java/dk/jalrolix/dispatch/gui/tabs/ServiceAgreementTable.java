/*
 * Service agreement table that lets selected rows be dragged out as agreements together with
 * matching rota visits. On the first drag event the selection becomes a list of agreements, a
 * visit is built for each, and the combined list is cached. Every drag event hands that list to
 * the drag-and-drop controller, and release passes it on asynchronously and resets the cache.
 * Visits are laid out back to back from time 0. Each visit's length is the granted duration,
 * divided among the planned weekly visits of a daily parent's children where that applies.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.utils.ContextListener;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.TransportUtil;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.transport.ServiceTransportUtil;
import dk.jalrolix.dispatch.transport.TransportRelationUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ServiceAgreementTable extends ResourceTable<ServiceAgreement> {

	private ServiceManager serviceManager;
	/**
	 * Resources being dragged; null means no drag is in progress. It is filled once per drag and
	 * cleared on release.
	 */
	private List<? extends AbstractResource> resources;
	private ServiceAgreementFamilyUtil util;
    private DayTimeIntervalUtil dayTimeIntervalUtil;


	/**
	 * Registered as both a mouse listener and a motion listener, because drags arrive as motion
	 * events and the release arrives as a mouse event.
	 */
	MouseAdapter listener = new MouseAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			handleMouseDragged(e);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			handleMouseReleased(e);
		}
	};

	public ServiceAgreementTable(ServiceManager serviceManager, ServiceAgreementTableModel serviceAgreementTableModel) {
		super(serviceAgreementTableModel);
		this.serviceManager = serviceManager;
		// The family util is built over the agreement service so that parents and children can be
		// looked up for highlighting and for durations.
		this.util = new ServiceAgreementFamilyUtil((ResourceBySourceProvider) serviceManager.getServiceAgreementService());
        this.dayTimeIntervalUtil = serviceManager.getDayTimeIntervalUtil();
		addMouseListener(listener);
		addMouseMotionListener(listener);
	}

	/**
	 * Highlights the agreements of the given family role of the context resource, see
	 * {@link ResourceTable#getFamilyHighlightContextListener}.
	 */
	public ContextListener getFamilyHighlightContextListener(ResourceFamilyMemberType type) {
		return getFamilyHighlightContextListener(serviceManager, util, this, type);
	}

	/**
	 * Passes the family util so the inherited handler can find the given agreement's relatives of
	 * the requested role.
	 */
	public Consumer<ServiceAgreement> getFamilyHighlightHandler(ServiceManager serviceManager, ResourceFamilyMemberType type) {
		return getFamilyHighlightHandler(serviceManager, util, this, type);
	}

	protected void handleMouseDragged(MouseEvent e) {
		// Builds the list only on the first motion of a drag; later motions reuse it.
		if (resources == null) {
			List<ServiceAgreement> sas = getDragAndDropServiceAgreements();

			if (sas != null && !sas.isEmpty()) {
				// Turns off row selection so that dragging across rows does not change the
				// selection being dragged.
				setRowSelectionAllowed(false);
				LinkedList<AbstractResource> dragged = new LinkedList<>(sas);
				dragged.addAll(getDragAndDropVisits(sas));
				resources = dragged;

			}
		}
		if (resources != null && !resources.isEmpty()) {
			serviceManager.getDragAndDropController().resourceDragged(resources, e);
			e.consume();
		}
	}

	protected void handleMouseReleased(MouseEvent e) {
		if (resources != null) {
			setRowSelectionAllowed(true);
			clearSelection();
			// Copied into a local variable because the field is cleared below before the
			// asynchronous call runs.
			List<? extends AbstractResource> released = resources;
			WebClient.runSwingAsync(() -> serviceManager.getDragAndDropController().resourceReleased(released, e), serviceManager.getSwingAsyncTimeout());
			resources = null;
			e.consume();
		}
	}

	protected List<ServiceAgreement> getDragAndDropServiceAgreements() {
		int[] rows = getSelectedRows();
        // View rows are converted to model indices, so a sorted or filtered view still maps to the
        // right agreements.
        List<dk.jalrolix.dispatch.admin.ServiceAgreement> sas = Arrays.stream(rows)
                .boxed()
                .map (i -> convertRowIndexToModel(i))
                .map (r -> model.getResource(r))
                .collect(Collectors.toList());
		return sas;
	}

	protected List<ServiceVisit> getDragAndDropVisits(List<ServiceAgreement> sas) {
		// Running start time: each visit begins where the previous one ended, unless a transport
		// relation moves it. For example, durations 30 and 45 give visits at 0 to 30 and 30 to 75.
		int from = 0;
		List<ServiceVisit> visits = new LinkedList<ServiceVisit>();
		for (dk.jalrolix.dispatch.admin.ServiceAgreement sa : sas) {
			Map<String, String> properties = new TreeMap<String, String>();
			// Frequency
			VisitFrequency freq = sa.getVisitFrequency();
			// Takes the first time slot of the agreement whose frequency kind is defined, if there
			// is one.
			DayTimeInterval byFrequency = dayTimeIntervalUtil.getTimeSlots(sa, false)
                    .stream()
                    .filter(s -> s.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined)
                    .findFirst()
                    .orElse(null);
			// Without such a slot, a planned-daily agreement becomes daily every 1. Otherwise the
			// slot's frequency, or the agreement's own, is rebuilt with the same kind, every and
			// repeats, and the third argument set to 1.
			if (byFrequency == null && VisitFrequencyUtil.isPlannedDaily(freq)) {
				freq = new VisitFrequencyImpl(VisitFrequency.Kind.Daily, 1, 1, freq.repeats());
			}
			else {
				if (byFrequency != null)
					freq = byFrequency.getVisitFrequency();
				freq = new VisitFrequencyImpl(freq.getKind(), freq.every(), 1, freq.repeats());
			}
			RotaUtil.setFrequency(properties, freq);
			// Drag&drop tag to transport relations
			String demander = UUID.randomUUID().toString();

			// Transport relation
            if (TransportRelationUtil.hasTransportConstraints(sa)) {
                // The relation can move the start time, so the returned value replaces from before
                // this visit's When is built.
                from = addTransportRelation(sa, demander, properties, visits, from);
            }

			When when = new When(from, getDragAndDropDuration(sa));
            // Each visit gets its own random demander, today's date and the null version.
            RotaVisit v = RotaVisitFactory.createRotaVisit(demander, sa.getCustomer(), sa, LocalDate.now(), null, when, properties, Version.getNullVersion());
			visits.add(RepeatedServiceVisit.createRepeatedVisit(v));

			from = from + when.getDuration();
		}
		return visits;
	}

	/**
	 * Only the first transport constraint is used; its reference id names the agreement travelled
	 * from, and the helper returns the new start time. With no constraint, the time comes back
	 * unchanged.
	 */
	private Integer addTransportRelation(ServiceAgreement to, String demander, Map<String, String> properties, List<ServiceVisit> visits, int time) {
        return TransportRelationUtil.getTransportConstraints(to).stream().findFirst().map(timerelation -> {
            ServiceAgreement from = serviceManager.getServiceAgreementService().getResource(timerelation.getReferenceId());
            return ServiceTransportUtil.addTransportRelation(from, to, demander, properties, visits, time, new TransportUtil(serviceManager.getGeoDistanceService(), serviceManager.getPropertyService()), this::getDragAndDropDuration);
        }).orElse(time);
    }

	/**
	 * Returns the visit length: the granted duration divided by the planned visits per week when
	 * the grant is a daily parent, otherwise the duration itself, and never below 1.
	 */
	protected int getDragAndDropDuration(dk.jalrolix.dispatch.admin.ServiceAgreement sa) {
		double plannedVisitsPrWeek = 1;
        ServiceAgreement granted;
        // A child without its own duration takes its parent's.
        if (ServiceAgreementFamilyUtil.isChild(sa) && !sa.isDurationDefined()) {
            granted = util.getParent(sa);
        } else {
            granted = sa;
        }
		int duration = granted.getDuration();
		if (ServiceAgreementFamilyUtil.isParent(granted)) {
            // Looks up the parent's slot at the midpoint of the dragged agreement's default hours.
            // A slot that is found supplies the duration and the part of day, and a slot with its
            // own defined frequency turns the daily split off.
            DayTimeInterval ts = dayTimeIntervalUtil.getTimeSlots(granted, sa.getVisitHours().getDefaultHours().getMidpoint());
			PartOfDay part;
            boolean isDaily = VisitFrequencyUtil.isGrantDaily(granted.getVisitFrequency());
            if (ts != null) {
                duration = ts.getDuration();
                part = ts.getPartOfDay();

                if (ts.getVisitFrequency().getKind() != VisitFrequency.Kind.Undefined) {
                    isDaily = false;
                }
            } else {
                // Without a slot, the all-day part is used when matching children.
                part = dayTimeIntervalUtil.getAllDay();
            }
            if (isDaily) {
				List<dk.jalrolix.dispatch.admin.ServiceAgreement> children = ResourceUtil.pruneDeleted(util.getChildren(granted));
				// Sums the weekly visits of active children that have not yet ended and whose time
				// falls in the part of day, each as count times 7 divided by the standard period.
				// For example, counts 7 and 1 over a period of 7 give 7 + 1 = 8.
				plannedVisitsPrWeek = children
				        .stream()
                        .filter(s -> s.isActive())
                        .filter(s -> s.getEndDate() == null || s.getEndDate().isAfter(LocalDate.now()))
                        .filter(s -> timeslotContainsServiceAgreementTime(part, s))
                        .map(s -> {
                            double d = ((double) s.getVisitFrequency().count() * 7 / (double) s.getVisitFrequency().getStandardPeriod());
                            return d;
                        })
                        .mapToDouble(Double::doubleValue)
                        .sum();
			}
		}
		// Integer cast truncates: 120 over 8 gives 15, and 100 over 8 gives 12. A sum of 0 keeps
		// the full duration, and Math.max keeps the result at least 1.
		return Math.max(1, plannedVisitsPrWeek > 0 ? (int) (duration / plannedVisitsPrWeek) : duration);
	}

    private boolean timeslotContainsServiceAgreementTime(PartOfDay ts, dk.jalrolix.dispatch.admin.ServiceAgreement s) {
        // Matches on the midpoint of the child's default hours, and also tries the value
        // When.afterMidnight derives from it.
        int t = s.getVisitHours().getDefaultHours().getMidpoint();
        return ts.getWhen().contains(t) || ts.getWhen().contains(When.afterMidnight(t));
    }
}
