/*
 * Registers two handlers on the Rota given at construction: one for Customer updates and one for
 * ServiceAgreement updates. A customer whose inactive periods changed gets the visits sourced from
 * it rebuilt. A service agreement update takes the first matching branch. If the agreement is
 * deleted, its visits are removed. If its state changed, its visits are retired or restored
 * through the "deletedState" property. If its period or inactive periods changed, its visits are
 * rebuilt. Every write uses a VersionModifier made from the visit and the triggering resource's
 * version.
 */
package dk.jalrolix.dispatch.rota.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adjusts rota visits on customer/serviceagreement changes that affect rota visits.
 * Remakes rota visits when active periods change, retires or restores visits when the
 * serviceagreement state changes, and removes visits of deleted serviceagreements.
 */
public class AdjustCustomerAndServiceAgreementEventRule extends AbstractResourceEventRule {
	/**
	 * Marker property and value put on visits deleted because their agreement went inactive; only
	 * visits carrying this marker are restored when the agreement becomes active again.
	 */
	private static final String PROPERTY_DELETED_STATE = "deletedState";
	private static final String PROPERTY_STATE_RETIRED = "retired";
	private final Logger log = Logger.getLogger(getClass().getName());
	private Rota rota;

	public AdjustCustomerAndServiceAgreementEventRule(Rota rota) {
		this.rota = rota;
	}

	@Override
	public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
		return List.of(new DefaultResourceEventRuleHandler(Customer.class, (source, event) -> {
			handleCustomerUpdate(event);
		}), new DefaultResourceEventRuleHandler(ServiceAgreement.class, (source, event) -> {
			handleServiceAgreementUpdate(event);
		}));
	}

	/**
	 * A first version (prev null) has nothing to compare against, so visits are left alone.
	 */
	private void handleCustomerUpdate(VersionUpdateEvent<Customer> e) {
		Customer c = e.getValue().getResource();
		Customer prev = e.getPreviousVersion();

		if (prev != null && ActiveResourceUtil.changedInactivePeriods(c, prev)) {
			bumbRotaVisitBySource(Customer.class, c);
		}
	}

	/**
	 * Branch order matters: deletion wins over everything, and a state change suppresses the
	 * period check, so an update that changes both state and period only retires or restores
	 * visits and does not rebuild them.
	 */
	private void handleServiceAgreementUpdate(VersionUpdateEvent<ServiceAgreement> e) {
		ServiceAgreement sa = e.getValue().getResource();
		ServiceAgreement prev = e.getPreviousVersion();
		if (sa.getVersion().isDeleted()) {
			removeVisitsByServiceAgreement(sa);
		} else if (prev != null && ActiveResourceUtil.changedState(prev, sa)) {
			handleStateChanged(sa);
		} else if (prev != null && (!sa.samePeriod(prev) || ActiveResourceUtil.changedInactivePeriods(sa, prev))) {
			bumbRotaVisitBySource(ServiceAgreement.class, sa);
		}
	}

	/**
	 * Each non-deleted visit of this source is rebuilt from itself with an empty map and written
	 * in its own one-element transaction, so a VersionException on one visit is logged and the
	 * loop still reaches the others.
	 */
	private void bumbRotaVisitBySource(Class<? extends AbstractResource> sourceType, AbstractResource r) {
		for (RotaVisit rv : ResourceUtil.pruneDeleted(rota.getResourcesBySource(sourceType, r.getId()))) {
			try {
				List<ResourceUpdate<RotaVisit>> transaction = new LinkedList<>();
				VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv, r.getVersion());
				RotaVisit updated = RotaVisitFactory.createRotaVisit(rv, Map.of());
				transaction.add(ResourceUpdate.getResourceUpdate(updated, vm));
				rota.setResources(transaction);
			} catch (VersionException e1) {
				log.log(Level.SEVERE, "customerHandler - Failed to forceMove RotaVisit", e1);
			}
		}
	}

	/**
	 * Trunk visits are fetched including deleted ones, because retired visits are deleted and must
	 * be found to be restored; all changes are collected and applied in a single setResources call
	 * at the end, even when the list is empty.
	 */
	private void handleStateChanged(ServiceAgreement serviceAgreement) {
		List<ResourceUpdate<RotaVisit>> transaction = new LinkedList<>();
		for (RotaVisit rv : rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId(),
				ResourceBranchFilter.trunk.includeDeleted())) {
			if (serviceAgreement.isActive()) {
				// Restores only deleted visits whose deletedState is "retired"; visits deleted for
				// any other reason stay deleted.
				if (rv.getVersion().isDeleted() && PROPERTY_STATE_RETIRED.equals(rv.getProperty(PROPERTY_DELETED_STATE))) {
					Map<String, String> prop = new TreeMap<>();
					// A null value clears the marker; a TreeMap is used because Map.of rejects
					// null values.
					prop.put(PROPERTY_DELETED_STATE, null);
					// For a child visit, the parent id is written into the same property map, so
					// the restore update carries the parent link.
					if (RotaVisitFamilyUtil.isChild(rv)) {
						RotaVisitFamilyUtil.setAsChild(prop, RotaVisitFamilyUtil.getParentId(rv));
					}
					VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv,
							serviceAgreement.getVersion());
					transaction.add(ResourceUpdate.getResourcePropertyUpdate(rv.getId(), prop, vm));
				}
			} else {
				// Inactive agreement: every visit that is still live is deleted with deletedState
				// set to "retired", so a later reactivation can find and restore it.
				if (!rv.getVersion().isDeleted()) {
					Map<String, String> prop = new TreeMap<>();
					prop.put(PROPERTY_DELETED_STATE, PROPERTY_STATE_RETIRED);
					VersionModifier vm = rota.getVersionModifierFactory().getVersionModifier(rv,
							serviceAgreement.getVersion());
					transaction.add(ResourceUpdate.getResourceDeletion(rv.getId(), prop, vm));
				}
			}
		}
		rota.setResources(transaction);
	}

	/**
	 * Unlike retirement, these deletions set no "retired" marker, so handleStateChanged will not
	 * restore them later; each visit is deleted separately and a failure is logged without
	 * stopping the loop.
	 */
	private void removeVisitsByServiceAgreement(ServiceAgreement serviceAgreement) {
		for (RotaVisit v : rota.getResourcesBySource(ServiceAgreement.class, serviceAgreement.getId())) {
			if (!v.isDeleted()) {
				try {
					rota.deleteResource(v.getId(),
							rota.getVersionModifierFactory().getVersionModifier(v, serviceAgreement.getVersion()));
				} catch (VersionException e) {
					log.log(Level.SEVERE, "Could not remove visit by service agreement.", e);
				}
			}
		}
	}

}
