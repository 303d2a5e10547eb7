/*
 * Builds the HTML tooltip text for service visits in the day-route view, plus a shorter variant
 * for personal visits. getVisitToolTipText assembles a header with the visit's owner and status, a
 * description, frequency and placement details, times, employee, route, transport, customer data,
 * the last modification and extra debug details. Status text comes from getStatus, which hands
 * cancelled or undelivered visits to getCancelledState and getReplacementStatus. Placement
 * compares a visit with its rota or calendar counterpart through getRotaCalenderLink and the two
 * getPlacement overloads. Several sections depend on KeyboardUtil.isAltPressed at the moment the
 * text is built, so holding Alt shows hidden children and debug data.
 */
package dk.jalrolix.dispatch.gui.dayroute.visit;

import dk.jalrolix.dispatch.admin.attributes.ResourceModification;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementFrequency;
import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.RepeatedServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit.Origin;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.attributes.ServiceVisitMoved;
import dk.jalrolix.dispatch.calendar.attributes.VisitActualDuration;
import dk.jalrolix.dispatch.calendar.attributes.VisitActualHour;
import dk.jalrolix.dispatch.calendar.attributes.VisitAssignedEmployee;
import dk.jalrolix.dispatch.calendar.attributes.VisitDate;
import dk.jalrolix.dispatch.calendar.attributes.VisitHour;
import dk.jalrolix.dispatch.cancellation.Cancellation;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.location.GeoDistance;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.TransportMode;
import dk.jalrolix.dispatch.location.TransportRouteUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateProvider;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.resource.ResourceCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceFamilyMemberType;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.route.attributes.RouteName;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.web.WebClient;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class VisitToolTip {
	/**
	 * Compares a visit with its counterpart on the other side and lists only what differs, each
	 * part followed by a space: route name, then date, then hour. For example, same route and day
	 * but a new hour yields just the counterpart's hour. If nothing differs it returns "Samme
	 * placering"; otherwise any non-blank moved text is appended in parentheses.
	 */
	private static String getPlacement(ServiceVisit v, ServiceVisit inCalendar, ServiceManager serviceManager) {
		String placement = "";
		if (!inCalendar.getRouteId().equals(v.getRouteId())) {
			// The route is looked up by the counterpart's route id, so its name describes where
			// the counterpart now sits.
			Route route = serviceManager.getRouteService().getResource(inCalendar.getRouteId());
			placement = route.getName() + " ";
		}
		if (!inCalendar.when().sameDayAs(v.when())) {
			placement += new VisitDate().getAttribute(inCalendar).toString() + " ";
		}
		// This uses full When equality rather than the same-day test above, so a move to another
		// time on the same day still adds the hour.
		if (!new When(inCalendar.when()).equals( v.when())) {
			placement += new VisitHour().getAttribute(inCalendar);
		}
		// An empty string at this point means route, day and time all matched.
		if (placement.length() == 0) {
			placement = "Samme placering";
		} else {
			String s = ServiceVisitMoved.getText(v);
			if (!s.isBlank()) {
				placement +=  " (" + s + ")";
			}
		}
		return placement;
	}
	
	/**
	 * Used for past visits: it compares the visit with its original rota placement instead of a
	 * live counterpart. The route name is added only when familyUtil reports an origin route that
	 * differs from the current one. The date is added only when the rota date taken from the id
	 * differs from the visit's date.
	 */
	private static String getPlacement(ServiceVisit v, ServiceManager serviceManager, ServiceVisitFamilyUtil familyUtil) {
		String placement = "";
		placement += Optional.ofNullable(familyUtil.getOriginRoute(v))
			.filter(originalRoute -> !originalRoute.equals(v.getRouteId()))
			.map(serviceManager.getRouteService()::getResource)
			.map(Route::getName)
			.orElse("");
		// The separating space is always added, which is why the result is tested with isBlank
		// rather than isEmpty. For example, same route with rota date 3 March and current date 5
		// March gives " " plus the formatted 3 March.
		placement += " ";
		placement += Optional.ofNullable(ServiceVisit.getRotaDate(v.getId()))
			.filter(originalDate -> !originalDate.equals(v.when().getLocalDate()))
			.map(DateFormatter::formatDateOnly)
			.orElse("");
		return placement.isBlank() ? "Samme rute og dato" : placement;
	}
	
	/**
	 * Returns null for a null visit instead of HTML; otherwise util must answer transport queries
	 * for the visit's id.
	 */
	public static String getVisitToolTipText(
			final ServiceVisit v,
			final TransportRouteUtil<?> util,
            ServiceManager serviceManager,
            ServiceVisitFamilyUtil familyUtil) {
		
		if (v == null) {
			return null;
		}
		
		// Built up front because the lambda passed to WebClient near the end needs an effectively
		// final local.
		ResourceModification<ServiceVisit> modificationAttribute =
			new ResourceModification<>((ResourceProvider) serviceManager.getEmployeeService(), false);
		
		Customer c = v.getCustomer();

		String status = getStatus(serviceManager, v, familyUtil);

		StringBuffer tip = new StringBuffer();

		tip.append("<html>");
		
		// The header keys on getCurrentOwner, while the frequency block below keys on getOrigin,
		// so the two can disagree for a visit that moved between sides.
		String s = v.getCurrentOwner()==Origin.Rota?"GRUNDPLAN-BESØG ":"KALENDER-BESØG";
		
		if (status != null) {
			s += " ("+status+")";
		}
		
		tip.append( "<p><b>" + s + "</b></p>");

		// For visits the user has excluded, the description, frequency and customer sections are
		// left out, but times, employee and transport are still shown.
		if (!serviceManager.getResourceGroupController().isExcludedByUser(v)) {
			tip.append(getDescription(v, serviceManager, familyUtil));
			
			List<VisitFrequency> freqs = getFrequencies(v, familyUtil);
			// The set of weekdays is copied into a list because getFrequencyString takes it
			// alongside the frequency list.
			List<DayOfWeek> hours = new LinkedList<>(getDaysOfWeek(v, familyUtil));
			if (v.getOrigin()==Origin.Rota) {
				ServiceAgreementFrequency attr = new ServiceAgreementFrequency(serviceManager.getDayTimeIntervalUtil());
				attr.setTranslater(GuiConstants.getInstance());
				// An empty frequency list, meaning no child or visit carries a frequency, is shown
				// as "Ad-hoc".
				String freqText = freqs.isEmpty()?"Ad-hoc":attr.getFrequencyString(freqs, hours);
				tip.append("<p>")
				.append("<b>Frekvens:</b> ")
				.append(freqText);
				
				tip.append("<p>")
				.append("<b>Opstart:</b> ")
				.append(v.getProperty("firstdate"));
				
				tip.append("</p><p/>");
			}
		}
		if (v.getOrigin()==Origin.Rota) {
			// The placement lookup runs through WebClient.requestSwingAsync with a placeholder
			// text; a null result adds no paragraph.
			String placement = WebClient.requestSwingAsync(() -> getRotaCalenderLink(v,serviceManager,familyUtil), "henter...");
			if (placement != null) {
				tip.append("<p>")
					.append(placement)
					.append("</p>");
			}
		}
		

		// Allotted time is shown only when there is a service agreement and it has an
		// "allottedTime" property.
		if (v.getServiceAgreement()!=null && v.getServiceAgreement().getProperty("allottedTime") != null) {
			tip.append("<p>")
				.append("<b>Visiteret tid:</b> ")
				.append(v.getServiceAgreement().getProperty("allottedTime") + " minutter").append("</p>");
		}
		tip.append("<p>")
		.append("<b>Planlagt tid:</b> ")
		.append(new When(v.when()))
		.append(" (")
		.append(familyUtil.getDuration(v) + " minutter)");

		VisitAssignedEmployee assignedEmployeeAttribute = new VisitAssignedEmployee(
			(ResourceProvider) serviceManager.getEmployeeService(),
			(ResourceProvider) serviceManager.getDayRouteService(),
			(ResourceProvider) serviceManager.getRouteService());
		
		tip.append("</p><br/><p><b>Medarbejder:</b> ")
				.append(assignedEmployeeAttribute.getAttribute(v))
				.append("</p>");

		Route route = serviceManager.getRouteService().getResource(v.getRouteId());
		if (route != null) {
			tip.append("<p/><b>Rute:</b> ").append(route.getName()).append("</p>");
		}
		
		// The actual-time line and its duration appear only when the actual-hour attribute renders
		// as non-empty text.
		String actualTime = new VisitActualHour().getAttribute(v).toString();
		if (actualTime.length() > 0) {
			String actualDuration = new VisitActualDuration().getAttribute(v).toString();	
			tip.append("<b>Faktisk tid :</b> ").append(actualTime).append(" (").append(actualDuration).append(" minutter)</p>");
		}
		
		tip.append("<p/>");
	
		// These objects only decide which optional parts getTransport adds; the minutes and
		// distances themselves are queried from util again by id.
		GeoDistance transportBefore = util.getTransportBefore(v.getId());
		GeoDistance transportAfter = util.getTransportAfter(v.getId());
		
		tip.append(getTransport(v, util, transportBefore, transportAfter, serviceManager));
		
		// The customer block assumes the visit has a customer, because c is dereferenced without a
		// check.
		if (!serviceManager.getResourceGroupController().isExcludedByUser(v)) {
			tip.append("<p>")
				.append("<b>" + GuiConstants.customer() + ":</b> ")
				.append(c.getFullName())
				.append("</p>");
			
			String adr = getAddress(serviceManager, v);
	
			tip.append("<p>")
			.append("<b>Adresse:</b> ")
			.append(adr)
			.append("</p>");
			
			String phone = c.getProperty("phone");
			if (phone != null) {
				tip.append("<p>")
					.append("<b>Telefon:</b> ")
					.append(phone)
					.append("</p>");
			}
			
			// Relatives text is cut to at most 50 characters; Math.min keeps substring in range,
			// so a 30-character value is shown whole.
			String relative = c.getProperty("relatives");
			if (relative != null) {
				tip.append("<p>")
					.append("<b>Pårørende:</b> ")
					.append(relative.substring(0,Math.min(relative.length(),50)))
					.append("</p>");
			}
	
			tip.append("<p>");
		}
		if (v.getProperty("planningDetails")!=null) {
			tip.append("<p>").append("<b>Planning:</b> ").append(v.getProperty("planningDetails")).append("</p>");
		}
		
		// The modification attribute is resolved through the same async helper, so the placeholder
		// can appear in place of the real value.
		String modification = WebClient.requestSwingAsync(() -> modificationAttribute.getAttribute(v).toString(), "henter...");
		tip.append("<p>")
			.append("<b>Ændret:</b> ")
			.append(modification)
			.append("</p>");

		// The Alt-only debug block is appended last so it sits at the bottom of the tooltip.
		tip.append(getAltInfo(v, serviceManager));
		
		tip.append("</html>");

		return tip.toString();
	}

	/**
	 * The "Transport hertil" line is always written, even when transportBefore is null. The
	 * outgoing line is written only when transportAfter exists.
	 */
	private static String getTransport(
			ServiceVisit v,
			TransportRouteUtil<?> util,
			GeoDistance transportBefore,
			GeoDistance transportAfter,
			ServiceManager serviceManager) {
		
		StringBuilder tip = new StringBuilder();
		
		tip.append("<br/><b>Transport hertil:</b> ")
				.append(String.format("%d minutter", util.getTransportTimeBefore(v.getId())))
				.append(String.format(" \\ %.2f km", util.getDistanceBefore(v.getId())));

		TransportMode transportationMode = util.getTransportModeBefore(v.getId());
		// TransportMode.None is left out, so only a real mode is translated and shown in
		// parentheses.
		if(transportationMode != TransportMode.None) {
			tip.append(String.format(" (%s)", GuiConstants.getInstance().translate(transportationMode.name())));
		}

		long parkingTimeInMinutes = util.getParkingTimeBefore(v).toMinutes();
		// Parking is shown only when the visit is reached by travel and parking takes time. One
		// minute picks the singular word, e.g. 1 gives minute() and 3 gives minutes().
		if (parkingTimeInMinutes > 0 && util.getTransportTimeBefore(v.getId()) > 0) {
			tip.append("<br/>")
				.append("<b>Parkering:</b> " + parkingTimeInMinutes + " " + (parkingTimeInMinutes == 1 ? GuiConstants.minute(): GuiConstants.minutes()));
		}

		if (transportAfter != null) {
			tip.append("<br/><b>Transport herfra:</b> ")
					.append(String.format("%d minutter", util.getTransportTimeAfter(v.getId())))
					.append(String.format(" \\ %.2f km", util.getDistanceAfter(v.getId())));
		}

		if(transportBefore != null) {
			tip.append(getAltAdressInfo(transportBefore, serviceManager));
		}
		tip.append("</p><p/>");
		return tip.toString();
	}
	
	/**
	 * Adds from and to addresses only while Alt is held. The current paragraph is closed first, so
	 * with Alt held but an unresolved endpoint the result is just "</p>".
	 */
	private static String getAltAdressInfo(GeoDistance transport, ServiceManager serviceManager){
		StringBuilder tip = new StringBuilder();

		if(KeyboardUtil.isAltPressed()) {
			tip.append("</p>");

			GeoLocation from = transport.getFrom() != null ?
					serviceManager.getGeoLocationService().getResource(transport.getFrom()) : null;

			GeoLocation to = transport.getTo() != null ?
					serviceManager.getGeoLocationService().getResource(transport.getTo()) : null;

			if(from != null && to != null) {
				tip.append("<p><b>Fra:</b> " + from.getGeoLocatedAddress());
				tip.append("<p><b>Til:</b> " + to.getGeoLocatedAddress());
			}
		}

		return tip.toString();
	}

	/**
	 * Get the distinct frequencies of a visit or of its children
	 */
    private static List<VisitFrequency> getFrequencies(ServiceVisit v, ServiceVisitFamilyUtil familyUtil) {
		// For a parent, the result holds each child's frequency once, in child order.
		if (ServiceVisitFamilyUtil.isParent(v)) {
			return familyUtil.getChildren(v).stream()
				.map(ServiceVisit::getVisitFrequency)
				.distinct()
				.collect(Collectors.toList());
		}
		// A non-parent gives a one-element list, or an empty list when it has no frequency.
		if (v.getVisitFrequency()!=null){
			return Arrays.asList(v.getVisitFrequency());
		}
		return Collections.emptyList();
	}

	/**
	 * Get unique days of week from family of visits
	 */
	private static Set<DayOfWeek> getDaysOfWeek(ServiceVisit v, ServiceVisitFamilyUtil familyUtil) {
		// For a parent, the weekday keys of every child's when-deviation map are merged into one
		// set, so duplicates collapse and the order is not defined.
		if (ServiceVisitFamilyUtil.isParent(v)) {
			return familyUtil.getChildren(v).stream()
				.map(c -> RotaUtil.getWhenDeviation(c, null).keySet())
				.flatMap(x -> x.stream())
				.collect(Collectors.toSet());
		}
		return RotaUtil.getWhenDeviation(v, null).keySet();
	}

	/**
	 * Calendar-owned visits are checked in this order: suspended (with retired shown as ended),
	 * not completed on time, then lifecycle state. Any other owner is either suspended or
	 * "Planlagt". A lifecycle state not named in the switch keeps "<ukendt>".
	 */
	private static String getStatus(ServiceManager serviceManager, ServiceVisit v, ServiceVisitFamilyUtil familyUtil) {

		String status;
		
		if (v.getCurrentOwner()==Origin.Calendar) {
			status = "<ukendt>";
			
			// The state is read before the suspension check but used only in the switch.
			VisitLifeCycleState state = VisitLifeCycleState.getState(v);
			if (familyUtil.isSuspended(v)) {
				if (VisitCancelledState.isRetired(v)) {
					status = GuiConstants.getInstance().translate("ENDED");
				} else {
					status = GuiConstants.suspended();
				}
			} else {
				if (VisitLifeCycleState.notCompletedOnTime(v)) {
					// The translated Completed label is lower-cased to continue the sentence.
					status = "Mangler at blive "+GuiConstants.getInstance().translate(VisitLifeCycleState.Completed).toLowerCase();
				} else {
					
					switch (state) {
					case New:
						status = "Planlagt - ændring ikke set af medarbejder";
						break;
					case Accepted:
						status = "Planlagt";
						break;
					case Completed:
						// A completed but not-delivered visit is described like a cancellation.
						if (DeliveredState.getState(v)==DeliveredState.NotDelivered) {
							status = getCancelledState(v, serviceManager);
						} else {
							status = GuiConstants.getInstance().translate(state);
						}
						break;
					case Cancelled:
						status = getCancelledState(v, serviceManager);
						break;
					default:
						break;
					}
				}
			}
		} else { // visit from rota
			if (familyUtil.isSuspended(v)) {
				status = GuiConstants.suspended();
			} else {
				status = "Planlagt";
			}
		}
	
		return status;
	}
		
	/**
	 * The base label is deviation when a delivered state exists, else cancelled. Suspension
	 * replaces the label entirely; otherwise the cancellation name is appended, plus replacement
	 * details for replacement cancellations. Without a cancellation, an unknown-reason suffix is
	 * appended.
	 */
	private static String getCancelledState(ServiceVisit v, ServiceManager serviceManager) {
		Cancellation cancellation = CancellationUtil.getCancellation((ResourceProvider)serviceManager.getCancellationService(), v);
		String status = DeliveredState.hasDeliveredState(v)?
				GuiConstants.deviation():GuiConstants.cancelled();

		if (VisitCancelledState.isSuspended(v)) {
			// This assumes a suspended visit has a service agreement. With an end date of 10 May
			// and a visit on 12 May the label is ended; an end on 12 May itself is not before, so
			// it stays suspended.
			LocalDate end = v.getServiceAgreement().getEndDate();
			if (end != null && end.isBefore(v.getDate())) {
				status = GuiConstants.getInstance().translate("ENDED");
			} else {
				status = GuiConstants.suspended();
			}
		} else if (cancellation != null) {
			status += ": " + cancellation.getName();
			if (cancellation.isReplacement()) {
				status += " - " + getReplacementStatus(v, serviceManager);
			}
		} else {
			status += " - ukendt årsag";
		}
		return status;
	}

	/**
	 * Resolves the "replacementVisit" property into a reference and looks it up in the route
	 * calendar, tentative visits included. It reports one of three cases: missing, on the
	 * "unplanned" route, or planned with its time and route name after a line break.
	 */
	private static String getReplacementStatus(
			ServiceVisit v, ServiceManager serviceManager
	) {
		ResourceReference replacementId = ResourceReferenceUtil.getResourceReference(
			v.getProperty("replacementVisit")
		);

		ServiceVisit rv = null;
		if (replacementId != null) {
			rv = serviceManager.getRouteCalendar().getResource(
					replacementId.getReferenceId(),
					TentativeFilter.include
			);
		}

		String status;
		if (rv != null) {
			if (rv.getRouteId().equals("unplanned")) {
				status = "erstatningsbesøg ikke planlagt";
			} else {
				status = "<br/>erstatningsbesøg " + rv.when() + "; " +
					new RouteName().getAttribute(
						serviceManager.getRouteService().getResource(
							rv.getRouteId()
						)
					);
			}
		} else {
			status = "erstatningsbesøg mangler";
		}
		return status;
	}

	/**
	 * Simpler tooltip for personal visits. The "tooltipWhen" and "tooltip" properties, when
	 * present, replace the computed time text and the employee section. A missing customer shows
	 * "?".
	 */
	public static String getPersonalVisitToolTipText(ServiceVisit v, ServiceVisitFamilyUtil familyUtil, ServiceManager serviceManager) {
		StringBuffer tip = new StringBuffer();
		
		tip.append("<html>");

		tip.append(getDescription(v, serviceManager, familyUtil));
		
		String tooltipWhen = v.getProperty("tooltipWhen");
		if(tooltipWhen == null) {
			tooltipWhen = new When(v.when()) + " (" + familyUtil.getDuration(v) + " minutter)";
		}

		tip.append("<p>")
			.append("<b>Tidspunkt:</b> ")
			.append(tooltipWhen);
		tip.append("<p>")
			.append("<b>" + GuiConstants.customer()+":</b> ")
			.append(v.getCustomer()!=null?v.getCustomer().getFullName():"?")
			.append("</p>");

		String tooltip = v.getProperty("tooltip");
		if(tooltip != null) {
			tip.append(tooltip);
		}
		else {
			VisitAssignedEmployee assignedEmployeeAttribute = new VisitAssignedEmployee(
				(ResourceProvider) serviceManager.getEmployeeService(),
				(ResourceProvider) serviceManager.getDayRouteService(),
				(ResourceProvider) serviceManager.getRouteService());

			tip.append("</p><br/><p><b>Medarbejder:</b> ")
				.append(assignedEmployeeAttribute.getAttribute(v))
				.append("</p>");
		}

		tip.append(getAltInfo(v, serviceManager));
		tip.append("</html>");
		return tip.toString();
	}
	
	/**
	 * Lists the visit, or each child of a parent, with its description, duration and status.
	 * Children of a parent that are retired are hidden unless Alt is held. A separate ad-hoc
	 * description section follows for visits that are not ad-hoc.
	 */
	private static String getDescription(ServiceVisit v, ServiceManager serviceManager, ServiceVisitFamilyUtil familyUtil) {
		StringBuilder tip = new StringBuilder();
		List<ServiceVisit> children;
		boolean isParent = ServiceVisitFamilyUtil.isParent(v);

		tip.append("<p><b>Beskrivelse</b>"+(isParent?" (sammensat besøg)":""));

		if (isParent) {
			children = familyUtil.getChildren(v);
			if (!KeyboardUtil.isAltPressed()) {
				// Retired children are removed from a copy, so the list returned by familyUtil is
				// left unchanged.
				children = new LinkedList<>(children);
				children.removeIf(VisitCancelledState::isRetired);
			}
		} else {
			children = List.of(v);
		}
		
		tip.append(toHTMLUL(children, 100, child -> true, child -> {
			String cd = child.getDescription() +
					String.format(" / %d min. ", child.when().getDuration()) + ": " +
							getStatus(serviceManager, child, familyUtil);
			// Suspended entries are set in italics so they stand out from active ones.
			if (VisitCancelledState.isSuspended(child)) {
				cd = "<i>"+cd+"</i>";
			}
			return cd;
		}));

		if (!v.isAdHoc()) {
			String note = Objects.toString(v.getProperty("adhocDesc"), "");
			// After each run of 75 characters the rest of the current word is also matched, and
			// "<p>" is inserted after it. A 100-character string without spaces is matched whole,
			// so it gets a single "<p>" at the end.
			note = note.replaceAll("(.{75}\\S*)", "$1<p>");
			
			String ul = toHTMLUL(familyUtil.getChildren(v), 100,
					child -> child.getProperty("adhocDesc")!=null,
					child -> child.getDescription() + ": " + child.getProperty("adhocDesc"));	

			// toHTMLUL returns either "" or a non-blank list, so the isEmpty and isBlank tests
			// agree here.
			if (!note.isBlank() || !ul.isEmpty()) {
				tip.append("<p><b>"+GuiConstants.adHocDescription()+":</b> "+note+"</p>");
				if (ul.isBlank()) {
					tip.append("<p>");
				} else {
					tip.append(ul);
				}
			}
		}
		
		return tip.toString();
	}
	
	/**
	 * Keeps the elements the filter accepts, turns each into text, and wraps each text after width
	 * characters plus the rest of that word. The result is joined into one unordered list, or ""
	 * when nothing passes the filter.
	 */
	public static <E> String toHTMLUL(List<E> elements, int width, Function<E,Boolean> elementFilter, Function<E,String> elementToString) {
		List<String> list = elements.stream().filter(elementFilter::apply).map(elementToString::apply).map(s -> s.replaceAll("(.{"+width+"}\\S*)", "$1<p>")).toList();
		if (!list.isEmpty()) {
			return "<ul><li>" + String.join("</li><li>",list) + "</li></ul>";
		}
		return "";
	}
	

	/**
	 * Debug block shown only while Alt is held. It shows the parent id for child visits, the
	 * version state, id and owner, the visit id, and any external id with its sync state. It also
	 * adds external error properties and, for rota-owned visits, the rota visit's sync data.
	 */
	private static String getAltInfo(ServiceVisit v, ServiceManager serviceManager){
		StringBuilder tip = new StringBuilder();

		if(KeyboardUtil.isAltPressed()) {
			tip.append("<br/>");

			tip.append("<b>------</b><br/>");
			tip.append("<br/>");
			
			if (ServiceVisitFamilyUtil.getType(v)==ResourceFamilyMemberType.Child) {
				tip.append(" (Parent: "+ServiceVisitFamilyUtil.getParentId(v));
			}
			
			tip.append("<p><b>Version:</b> ")
			.append(v.getVersion().getState())
			.append(" / ").append(v.getVersion().getId())
			.append(" / ").append(v.getCurrentOwner())
			.append("</p>");
			
			tip.append("<br/>");
			tip.append("<p><b>Id:</b> ").append(v.getId()).append("</p>");
			
			if (v.getProperty("curaId") != null) {
				tip.append("<p>")
				.append("<b>External Id:</b> ")
				.append(v.getProperty("curaId"))
				.append(" / ").append(v.getProperty("curaVersion"));

				ResourceCommandUtil<ServiceVisit> util = new ResourceCommandUtil<>("externalSync");
				if (util.hasState(v)) {
					tip.append("<p>")
					.append("<b>External sync state:</b> " + util.getState(v));
				}
			}
			// Every property whose key starts with "curaError" is rendered as key[value] and
			// joined with commas. For example, two errors x and y give "curaError1[x],
			// curaError2[y]", ordered as the property map iterates.
			String errors = v.getProperties().entrySet().stream().filter(e -> e.getKey().startsWith("curaError")).
					map(e -> e.getKey()+"["+e.getValue()+"]").collect(Collectors.joining(", "));
			if (!errors.isEmpty()) {
				tip.append("<p>")
				.append("<b>External Update Error:</b> ")
				.append(errors);
			}
			if (v.getCurrentOwner()==Origin.Rota) {
				RotaVisit rv = getRotaVisit(v, serviceManager);
				if (rv != null) {
					tip.append("</p><p>");
					ResourceCommandUtil<RotaVisit> util = new ResourceCommandUtil<>("informSync");
					if (util.hasState(rv)) {
						tip.append("<p>").append("<b>Inform rota sync state:</b> " + util.getState(rv));
					}
					if (rv.getProperty("curaId")!=null) {
						tip.append("<p>")
						.append("<b>Inform rota Id:</b> ")
						.append(rv.getProperty("curaId"))
						.append(" / ").append(rv.getProperty("curaVersion"));
					}
				}
			}
			tip.append("</p>");
		}
		return tip.toString();
	}

	/**
	 * There are three cases: no geolocation shows the customer's address marked "(ukendt)", an
	 * anywhere location shows "uden adresse", and otherwise the written address is shown.
	 */
	private static String getAddress(ServiceManager serviceManager, ServiceVisit v) {
		GeoLocation gl = v.getGeoLocation();
		
		String adr;
		if (gl == null) {
			adr = v.getCustomer().getAddress() + " (ukendt)";
		} else if (gl.isAnywhere()) {
			adr = "uden adresse";
		} else {			
			adr = gl.getWrittenAddress();
		}
		return adr;
	}

	/**
	 * Labels the side opposite the current owner. Past rota dates show the original placement. For
	 * future dates, a rota-owned visit is compared with its non-tentative calendar copy, used only
	 * if that copy is calendar-owned. A calendar-owned visit is compared with the visit
	 * regenerated from the rota.
	 */
	private static String getRotaCalenderLink(ServiceVisit v, ServiceManager serviceManager, ServiceVisitFamilyUtil familyUtil) {
		String status = "Placering";
		String where = v.getCurrentOwner()==Origin.Rota?"kalender":"grundplan";
		String placement = "Ikke overført";
		// This is reached only from the rota-origin branch, where the id must carry a rota date.
		// "Today" comes from LocalDate.now() in the system default zone.
		if (ServiceVisit.getRotaDate(v.getId()).isBefore(LocalDate.now())) {
			// Past visits only show their original placement
			status = "Oprindelig placering";
			placement = getPlacement(v, serviceManager, familyUtil);
		} else {
			if (v.getCurrentOwner() == Origin.Rota) {
				ServiceVisit inCalendar = serviceManager.getRouteCalendar().getResource(v.getId(), TentativeFilter.exclude);
				if (inCalendar != null && inCalendar.getCurrentOwner() == Origin.Calendar) {
					placement = getPlacement(v, inCalendar, serviceManager);
					if (inCalendar.isDeleted()) {
						status = "Slettet";
					}
				}
			} else {
				ServiceVisit inCalendar = getVisitFromRota(v,true,serviceManager);
				if (inCalendar != null) {
					placement = getPlacement(v, inCalendar, serviceManager);
					if (inCalendar.isDeleted()) {
						RotaVisit rv = getRotaVisit(v, serviceManager);
						// getVisitFromRota returns a visit only when the rota visit exists, so
						// looking it up again by the same id finds it here.
						if (rv.isDeleted()) {
							status = "Nedlagt";
						} else {
							// If the rota visit still runs on that weekday the placement is
							// current; otherwise only that weekday was removed.
							if (rv.getDays().contains(DayOfWeek.getDayOfWeek(inCalendar.getDate()))) {
								status = "Aktuel placering";
							} else {
								status = "Nedlagt ugedag";							
							}
						}
					}
				}
			}
		}
		return "<b>"+status+" i "+where+":</b> "+ placement;
	}

	/**
	 * The rota id is taken from the visit id; an id without one gives null without any lookup.
	 */
	private static RotaVisit getRotaVisit(ServiceVisit v, ServiceManager serviceManager) {
		RotaVisit rv = null;
		String id = ServiceVisit.getRotaId(v.getId());
		if (id!=null) {
			rv = serviceManager.getRota().getResource(id);
		}
		return rv;
	}
	
	/**
	 * Rebuilds the rota visit as a repeated visit and generates its occurrence for the rota date
	 * encoded in the id. It returns null when either the rota visit or that date is missing.
	 */
	private static ServiceVisit getVisitFromRota(ServiceVisit v, boolean includeTentative, ServiceManager serviceManager) {
		RotaVisit rv = getRotaVisit(v, serviceManager);
		LocalDate date = ServiceVisit.getRotaDate(v.getId());

		if (rv != null && date != null) {
			RepeatedServiceVisit repeated = RepeatedServiceVisit.createRepeatedVisit(rv);
			RotaVisitFamilyUtil util = new RotaVisitFamilyUtil((ResourceBySourceProvider)serviceManager.getRota());
			return repeated.getServiceVisit(date,
					serviceManager.getServiceAgreementService(),
					serviceManager.getRouteService(),
					serviceManager.getRouteCalendar(),
					util,
					serviceManager.getDayRouteService()
				);
		}
		return null;
	}
	
}
