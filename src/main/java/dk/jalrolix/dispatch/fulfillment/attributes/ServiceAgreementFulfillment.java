/*
 * Provides the "fulfillment" column for service agreements. getAttribute reads the agreement's
 * activity log, decodes it into a Fulfillment through FulfillmentJSON, and wraps it in a subclass
 * whose toString gives the cell text. The tooltip and background-color methods call getAttribute
 * again and branch on the wrapped object's type, which the anonymous subclasses keep. Child
 * agreements never get a value, and a refresh handler re-reads an agreement whenever its activity
 * log changes.
 */
package dk.jalrolix.dispatch.fulfillment.attributes;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.ActivityLogService;
import dk.jalrolix.dispatch.activity.attributes.AbstractActivityLogAttribute;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.fulfillment.Fulfillment;
import dk.jalrolix.dispatch.fulfillment.FulfillmentCalendar;
import dk.jalrolix.dispatch.fulfillment.FulfillmentDuration;
import dk.jalrolix.dispatch.fulfillment.FulfillmentPackage;
import dk.jalrolix.dispatch.fulfillment.FulfillmentRota;
import dk.jalrolix.dispatch.fulfillment.FulfillmentStatusUtil;
import dk.jalrolix.dispatch.fulfillment.impl.FulfillmentJSON;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceAttributeRefreshMonitor;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.servicepackage.ServicePackage;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;

import java.awt.Color;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ServiceAgreementFulfillment
		extends AbstractActivityLogAttribute<ServiceAgreement>
		implements ResourceAttributeRefreshMonitor {
	
	private DayTimeIntervalUtil dayTimeIntervalUtil;
	private FulfillmentJSON fulfillmentJSON;

	private ResourceProvider<ResourceGroup> resourceGroupService;

	private ResourceProvider<ServiceAgreement> serviceAgreementService;

	private PropertyService propertyService;

	/**
	 * Built from the service package provider passed to the constructor; used only for the
	 * background color.
	 */
	private FulfillmentStatusUtil fulfillmentStatusUtil;

	public ServiceAgreementFulfillment(
			ActivityLogService activityLogService, 
			ResourceProvider<ResourceGroup> resourceGroupService,
			ResourceProvider<ServiceAgreement> serviceAgreementService,
			ResourceProvider<ServicePackage> servicePackageService,
			PropertyService propertyService, 
			DayTimeIntervalUtil dayTimeIntervalUtil) {
		super("fulfillment", activityLogService);
		this.resourceGroupService = resourceGroupService;
		this.serviceAgreementService = serviceAgreementService;
		this.propertyService = propertyService;
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
		this.fulfillmentJSON = new FulfillmentJSON(propertyService);
		this.fulfillmentStatusUtil = new FulfillmentStatusUtil(servicePackageService);
	}

	@Override
	public void startRefreshMonitor() {
		activityLogService.resourceUpdated().addRefreshHandler((source, e) -> {
			ActivityLog al = e.getUpdated();
			resourceRefreshed(al.getSourceId());
		});
	}

	@Override
	public Class<?> getAttributeClass() {
		return Fulfillment.class;
	}

	@Override
	public Object getAttribute(ServiceAgreement sa) {
		// Child agreements show nothing; the value belongs to the family's non-child agreement.
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			return null;
		}
		ActivityLog al = getActivityLog(sa);
		// A missing log or a decode that returns null gives null, so no text, tooltip or color is
		// shown.
		return Optional.ofNullable(al)
				.map(x -> fulfillmentJSON.decode(sa, x))
				.filter(Objects::nonNull)
				.map(f -> printable(f, dayTimeIntervalUtil))
				.orElse(null);
	}
	


	/**
	 * Each branch returns an anonymous subclass that copies the input and only overrides toString,
	 * so instanceof checks elsewhere still see the original fulfillment kind. Unmatched kinds
	 * become an EmptyFulfillment that prints as an empty string.
	 */
	public static Fulfillment printable(Fulfillment f, DayTimeIntervalUtil dayTimeIntervalUtil) {
		switch (f) {
			case FulfillmentCalendar fc -> {
				return new FulfillmentCalendar(fc) {
					@Override
					public String toString() {
						// For example, 5 actual against 7 target prints "5 / 7".
						return String.format("%d / %d", getActual(), getTarget());
					}
				};
			}
			case FulfillmentPackage fp -> {
				return new FulfillmentPackage(fp) {
					@Override
					public String toString() {
						// A missing profile prints "?"; otherwise the current week's total is
						// shown, followed in parentheses by each part of the day's abbreviation
						// and count when the profile has parts of the day.
						VisitProfile p = getVisitProfile();
						if(p==null) {return "?";}
						VisitProfile profile = p.byWeek(LocalDate.now());
						String byPartOfDay = profile.getPartsOfDay().stream().map(
								partOfDay ->	dayTimeIntervalUtil.getAbbrevation(partOfDay)+": "+profile.byPartOfDay(partOfDay).getCount()
								).collect(Collectors.joining(", "));
						if (byPartOfDay.isEmpty()) {
							return ""+profile.getCount();
						} else {
							return profile.getCount()+" ("+byPartOfDay+")";
						}
					}
				};
			}
			case FulfillmentRota fr -> {
				return new FulfillmentRota(fr) {
					@Override
					public String toString() {
						return getDescription(this, dayTimeIntervalUtil);
					}					
				};
			}
			default -> {
				return new Fulfillment.EmptyFulfillment() {
					@Override
					public String toString() {
						return "";
					}
				};
			}
		}
	}
	
	/**
	 * Entries are ordered by their day-time interval, and entries with both actual and target at
	 * zero are dropped. Each remaining entry prints as its interval's abbreviation with ": " and
	 * then "actual/target", for example "3/4" when the abbreviation is empty, joined with ", ".
	 */
	public static String getDescription(FulfillmentRota fulfillment, DayTimeIntervalUtil dayTimeIntervalUtil) {
		Collection<FulfillmentDuration> durations = fulfillment.getDurationState();
		String s = durations.stream()
			.sorted((e1,e2) -> dayTimeIntervalUtil.compareTo(e1.getDayTimeInterval(), e2.getDayTimeInterval()))
			.filter(e -> (e.getActual() + e.getTarget()) > 0)
			.map(e -> {
				String n = dayTimeIntervalUtil.getAbbrevation(e.getDayTimeInterval());
				if(!n.isEmpty()) {
					n = n+": ";
				}
				return n+String.format("%d/%d", e.getActual(), e.getTarget());
			})
			.collect(Collectors.joining(", "));
		return s;
	}

	@Override
	public AbstractResource getShowRawResource(ServiceAgreement sa) {
		// Children have no raw log to show, matching getAttribute.
		if (ServiceAgreementFamilyUtil.isChild(sa)) {
			return null;
		}
		return getActivityLog(sa);
	}

	@Override
	public String getToolTipText(ServiceAgreement sa) {
		return getToolTipTextAlt(sa, false);
	}

	public String getToolTipTextAlt(ServiceAgreement sa) {
		return getToolTipTextAlt(sa, true);
	}

	/**
	 * The alt flag only affects the package tooltip; calendar and rota tooltips ignore it, and
	 * EmptyFulfillment or null gives no tooltip.
	 */
	protected String getToolTipTextAlt(ServiceAgreement sa, boolean alt) {		
		Object f = getAttribute(sa);
		if (f instanceof Fulfillment) {
			if (f instanceof FulfillmentCalendar) {
				return new ServiceAgreementFulfillmentCalendarTooltip(getTranslater())
					.getToolTip(sa, (FulfillmentCalendar) f);
			} else if (f instanceof FulfillmentRota) {
				return new ServiceAgreementFulfillmentRotaTooltip(dayTimeIntervalUtil, getTranslater())
					.getToolTip(sa, (FulfillmentRota) f);
			} else if (f instanceof FulfillmentPackage) {
				return new ServiceAgreementFulfillmentPackageTooltip(resourceGroupService, serviceAgreementService, propertyService, getTranslater(), alt)
					.getToolTip(sa, (FulfillmentPackage) f);
			} 
		} 
		return null;
	}

	@Override
	public Color getBackgroundColor(ServiceAgreement sa) {
		// The status comes from FulfillmentStatusUtil, and UNKNOWN maps to a null color, so
		// EmptyFulfillment and undetermined rotas get no background.
		return Optional.ofNullable(
				getAttribute(sa))
			.filter(f -> f instanceof Fulfillment)
			.map(f -> fulfillmentStatusUtil.getStatus(sa, (Fulfillment) f))
			.map(Fulfillment::getStatusColor)
			.orElse(null);
	}

	



}
