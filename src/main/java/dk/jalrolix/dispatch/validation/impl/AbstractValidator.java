/*
 * Runs a list of ResourceValidators against resources of type R and keeps their stored violations
 * current. Change events from registered resource streams are filtered by enabled flags and by
 * each validator's isValidationNeeded. The affected R resources, found through the getResourcesBy
 * hooks, are queued on an asynchronous refresh handler running on a single tenant thread. That
 * handler calls refreshViolations, which recomputes through calculateStatusOfResource and
 * reconciles through updateAllViolations. Enabled flags are read from the
 * "validationConfiguration" properties, keyed by class simple names, with one cached monitor per
 * key.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.PersonalVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AsyncResourceUpdateHandler;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceProviderGetResource;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.util.TenantExecutors;
import dk.jalrolix.dispatch.validation.ResourceValidator;
import dk.jalrolix.dispatch.validation.ResourceValidatorHandler;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Validator for generic resources.
 *
 * @param <R>
 */
public abstract class AbstractValidator<R extends AbstractResource> extends AbstractValidationStorage implements ResourceValidatorHandler<R> {

	/**
	 * Queue of resources awaiting recalculation. Its performAction calls refreshViolations, and
	 * close() stops it.
	 */
	AsyncResourceUpdateHandler<R> refreshHandler;

	/**
	 * Replaced, not changed in place, by addValidator, so a loop already iterating keeps working
	 * on the old list.
	 */
	private List<ResourceValidator<R>> validators = new LinkedList<>();

	/**
	 * One property monitor per enable key, created lazily by enabled(String).
	 */
	private ConcurrentHashMap<String, PropertySetValueMonitor<Boolean>> enabled = new ConcurrentHashMap<>();

	private PropertyService propertyService;

	protected ResourceProviderGetResource<R> addtionalResourceProvider;

	public AbstractValidator(ValidationService service, PropertyService propertyService) {
		super(service);
		this.propertyService = propertyService;
		// Refresh delay is read from the "validator.refresh.delay" property in
		// "serverconfiguration".
		refreshHandler = new AsyncResourceUpdateHandler<R>(propertyService, "serverconfiguration", "validator.refresh.delay") {
			@Override
			public void performAction(R r) {
				refreshViolations(r);
			}
		};
		// The handler runs on its own single-thread executor for the tenant, so refreshes happen
		// one at a time.
		TenantExecutors.newSingleThreadExecutor(propertyService.getTenantId(), "violation refresh")
			.execute(refreshHandler);
	}

	@Override
	public void setAdditionalResourceProvider(ResourceProviderGetResource<R> resourceProvider) {
		this.addtionalResourceProvider = resourceProvider;
	}

	public void close() {
		refreshHandler.close();
	}

	/**
	 * Copy-on-write: builds a new list with the validator appended and swaps the field, with
	 * writers serialized by synchronized.
	 */
	protected synchronized void addValidator(ResourceValidator<R> validator) {
		List<ResourceValidator<R>> temp = new LinkedList<>(validators);
		temp.add(validator);
		validators = temp;
	}

	/**
	 * True as soon as one validator includes the resource. An empty list gives false.
	 */
	boolean anyMatch(List<ResourceValidator<R>> validators, R v) {
		for (ResourceValidator<R> validator : validators) {
			if (validator.includeResource(v)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Add a resource update callback to the resource checker.
	 *
	 */
	protected void addResoureStream(ResourceEventStream<? extends AbstractResource> stream) {

		ResourceEventHandler handler = new ResourceEventHandler<AbstractResource>() {

			@Override
			public void handle(Object source, VersionUpdateEvent<AbstractResource> e) {
				AbstractResource prev = e.getPreviousVersion();
				AbstractResource current = e.getValue().getResource();
				// Cheapest check first: the whole validator can be switched off. Then each
				// sub-validator's flag and its own isValidationNeeded are checked.
				if (!enabled(AbstractValidator.this)) {
					return;
				}
				List<ResourceValidator<R>> activeValidators = validators.stream()
					.filter(val -> (enabled(AbstractValidator.this, val)))
					.filter(val -> val.isValidationNeeded(prev, current))
					.collect(Collectors.toList());

				// Dependent resources are looked up only when at least one validator still cares.
				// Each found resource is queued only if an active validator includes it.
				if (!activeValidators.isEmpty()) {

					List<R> resourcesByReference = getResourcesByReference(prev, current);
					resourcesByReference.stream()
						.filter(v -> anyMatch(activeValidators, v))
						.forEach(refreshHandler::requestRefresh);
				}

			}
		};
		stream.addSideEffectHandler(handler);
	}

	private boolean enabled(AbstractValidator<R> validator) {
		return enabled(validator.getClass().getSimpleName());
	}

	/**
	 * Key is "<validator simple name>.<sub-validator simple name>". For example, classes
	 * FooValidator and BarCheck give the key "FooValidator.BarCheck". Both isEnabled() and the
	 * property must be true.
	 */
	private boolean enabled(AbstractValidator<R> validator, ResourceValidator<R> sub) {
		return sub.isEnabled()
			&&	enabled(validator.getClass().getSimpleName() + "." + sub.getClass().getSimpleName());
	}

	/**
	 * A missing property defaults to true. A set value counts as true when Boolean.parseBoolean
	 * accepts it, which is case-insensitive "true", or when it is exactly "enabled".
	 */
	private boolean enabled(String key) {
		return enabled.computeIfAbsent(key,
			x -> PropertySetValueMonitor.getBooleanValueMonitor(propertyService, "validationConfiguration", x, true, v -> Boolean.parseBoolean(v) || "enabled".equals(v))
		).get();
	}

	/**
	 * Dispatch on the new version's type, first match wins. For DayRouteHeader and Route the
	 * previous version is passed too, so prev must be null or of the same type. Unlisted types
	 * give an empty list.
	 */
	List<R> getResourcesByReference(AbstractResource prev, AbstractResource reference) {
		if (reference instanceof PersonalVisit) {
			return getResourcesByPersonalVisit((PersonalVisit) reference);
		}
		if (reference instanceof ServiceVisit) {
			return getResourcesByServiceVisit((ServiceVisit) reference);
		}
		if (reference instanceof RotaVisit) {
			return getResourcesByRotaVisit((RotaVisit) reference);
		}
		if (reference instanceof ServiceAgreement) {
			return getResourcesByServiceAgreement((ServiceAgreement) reference);
		}
		if (reference instanceof DayRouteHeader) {
			return getResourcesByDayRouteHeader((DayRouteHeader) reference, (DayRouteHeader) prev);
		}
		if (reference instanceof Route) {
			return getResourcesByRoute((Route) reference, (Route) prev);
		}
		if (reference instanceof Customer) {
			return getResourcesByCustomer((Customer) reference);
		}
		if (reference instanceof Employee) {
			return getResourcesByEmployee((Employee) reference);
		}
		if (reference instanceof ActivityLog) {
			return getResourcesByActivityLog((ActivityLog) reference);
		}
		if (reference instanceof DutyDay) {
			return getResourcesByDutyRoster((DutyDay) reference);
		}
		return Collections.emptyList();
	}

	/**
	 * Each hook returns no resources unless a subclass overrides it to name the R resources that
	 * depend on the changed one.
	 */
	protected List<R> getResourcesByServiceVisit(ServiceVisit serviceVisit) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByPersonalVisit(PersonalVisit visit) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByRotaVisit(RotaVisit rotaVisit) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByServiceAgreement(ServiceAgreement serviceAgreement) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByDayRouteHeader(DayRouteHeader dayRouteHeader, DayRouteHeader prev) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByRoute(Route route, Route prev) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByCustomer(Customer customer) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByEmployee(Employee employee) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByActivityLog(ActivityLog activityLog) {
		return Collections.emptyList();
	}

	protected List<R> getResourcesByDutyRoster(DutyDay dutyDay) {
		return Collections.emptyList();
	}


	/**
	 * Refresh all violation for the resource.
	 *
	 * @param r
	 */
	protected void refreshViolations(R r) {
		// Old violations are read before recalculation so updateAllViolations can pair them by
		// subtype.
		List<Violation> oldViolations = ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class, r.getId()));
		try {
			List<Violation> newViolations = Collections.emptyList();
			// A deleted resource, or an ActiveResource that is not active, gets an empty new list.
			// updateAllViolations then deletes all its old violations.
			if (!r.getVersion().isDeleted() && (!(r instanceof ActiveResource) || ((ActiveResource) r).isActive())) {
				newViolations = calculateStatusOfResource(r);
			}

			updateAllViolations(r.getId(), oldViolations, newViolations);
		} catch (Exception e) {
			handleCalculationError(r.getId(), e);
		}
	}

	protected abstract R getResource(String id, LocalDate date);

	
	/**
	 * Hook for subclasses. A resource not accepted gets no calculated violations and triggers no
	 * refresh from getStatusOfResource.
	 */
	protected boolean accepts(R resource){
		return true;
	}


	/**
	 * Get the stored violations of the resource. If none are stored return an
	 * empty List and schedule a refresh.
	 *
	 * @param resourceId
	 * @param date
	 * @return
	 */
	public List<Violation> getStatusOfResource(String resourceId, Date date) {
		List<Violation> violations = getViolations(resourceId);
		// Only null triggers a refresh. An empty list is returned as is, and deleted violations
		// are pruned.
		if (violations == null) {
			// no calculated status exist, recalculate this
			R resource = getResource(resourceId, null);
			// Refresh is queued only for a found and accepted resource. The caller gets an empty
			// list now and the calculated violations on a later call.
			if (resource != null && accepts(resource)) {
				refreshHandler.requestRefresh(resource);
			}
			violations = Collections.emptyList();
		}
		return ResourceUtil.pruneDeleted(violations);
	}

	/**
	 * Calculate the status of the violations for the resource.
	 *
	 * @param r resource to check;
	 * @return list of violations.
	 */
	@Override
	public List<Violation> calculateStatusOfResource(R r) {
		List<Violation> violations = new LinkedList<>();
		// Deleted or not-accepted resources give an empty list without consulting any validator.
		if (!r.getVersion().isDeleted() && accepts(r)) {
			for (ResourceValidator<R> rv : validators) {
				if (enabled(AbstractValidator.this, rv) && rv.includeResource(r)) {
					try {
						violations.addAll(rv.calculate(r));
					} catch (Exception ex) {
						Violation vi = new ViolationImpl(SubType.CalculationError, r.getId(), rv.getDate(r));
						violations.add(vi);
						log.log(Level.WARNING, "Unable to calculate violation=" + rv.getClass().getSimpleName() + " for resource=" + r.getId(), ex);
					}
				}
			}
		}
		return violations;
	}
}
