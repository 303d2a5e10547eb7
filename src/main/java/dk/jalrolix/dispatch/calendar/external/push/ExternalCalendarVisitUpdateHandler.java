/*
 * Keeps external calendar entries in step with calendar-owned service visits and returns the link
 * properties to store on each visit. Outside legacy mode, a pre-update rule registered by the
 * constructor marks a visit as requested when it needs deleting or updating externally. handle
 * then acts only on requested visits, cleaning or updating the external entry and marking the
 * properties done. In legacy mode handle makes the delete-or-update decision itself from the two
 * versions. Before that, a changed child visit triggers a sync of its parent and, outside legacy
 * mode, a slave whose route changed triggers one of its master.
 */
package dk.jalrolix.dispatch.calendar.external.push;

import dk.jalrolix.dispatch.calendar.DeliveredState;
import dk.jalrolix.dispatch.calendar.MovedBy;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitUtil;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.calendar.rules.SlaveVisitRule;
import dk.jalrolix.dispatch.cancellation.CancellationUtil;
import dk.jalrolix.dispatch.resource.ExternalSyncCommandUtil;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.rule.PreResourceUpdateRule;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ExternalCalendarVisitUpdateHandler handles synchronization between ServiceVisits in Cura and external calendars.
 *
 * The link to the external calendar is stored as properties of the service visit.
 */
public class ExternalCalendarVisitUpdateHandler implements ResourceEventHandler<ServiceVisit>{

	/**
	 * Runs before each visit update; when it applies, its returned properties mark the visit as
	 * requested, which updateExternalCalender later checks through isRequested.
	 */
	PreResourceUpdateRule<ServiceVisit> preUpdateRule = new PreResourceUpdateRule<ServiceVisit>() {
		
		@Override
		public String getId() {
			return "externalSync";
		} 
		@Override
		public boolean enabled() {
			// Turned off in legacy mode, where handle decides on the sync itself instead of
			// relying on the requested marker.
			return !factory.useLegacySync();
		}
		
		@Override
		public Map<String, String> apply(ServiceVisit prev, ServiceVisit update) {
			if(shouldApplyRule(prev,update)) {
				Map<String, String> prop = new TreeMap<>();
				externalCommandUtil.setRequested(prop);
				return prop;
			} 
			// No sync is needed here, so the rule contributes an empty immutable map.
			return Map.of();
		}

		private boolean shouldApplyRule(ServiceVisit prev, ServiceVisit update) {
			// Only non-tentative visits owned by the calendar qualify; updateNeeded also treats a
			// missing previous version as a first sync.
			return nonTentativeCalendarVisit(update) && (deleteNeeded(update) || updateNeeded(prev, update));
		}
	};
	
	protected Logger log = Logger.getLogger(this.getClass().getName());

	private ExternalCalendar factory;
	/**
	 * Writes the requested and done markers into property maps and reads the requested marker back
	 * from a visit.
	 */
	private ExternalSyncCommandUtil<ServiceVisit> externalCommandUtil = new ExternalSyncCommandUtil<>();
	private ResourceByDateService<ServiceVisit> serviceVisitService;
	private ServiceVisitFamilyUtil familyUtil;

	/**
	 * Construct the handler and register the pre update rule that requests external calendar synchronization.
	 * @param factory
	 * @param serviceVisitService
	 */
	public ExternalCalendarVisitUpdateHandler(ExternalCalendar factory, ResourceByDateService<ServiceVisit> serviceVisitService) {
		this.factory = factory;
		this.serviceVisitService = serviceVisitService;
		this.familyUtil = new ServiceVisitFamilyUtil(serviceVisitService);
		serviceVisitService.addPreUpdateRule(preUpdateRule);
	}
	
	@Override
	public void handle(Object source, VersionUpdateEvent<ServiceVisit> e) {
		ServiceVisit prev = e.getPreviousVersion();
		ServiceVisit v = e.getValue().getResource();
		// The computed link, done or error properties are attached to the event rather than
		// written to the service here.
		Map<String, String> propertyUpdate = updateExternalCalender(prev,v);
		e.addPropertyUpdate(propertyUpdate);
	}

	private void updateParentForChangedCancelationOrNote(ServiceVisit prev,ServiceVisit v) throws IOException {
		// Only a child with a known previous version reports to its parent; a cancellation change
		// counts only while neither version is delivered, while a notes change always counts.
		if (ServiceVisitFamilyUtil.isChild(v) && prev!=null) {
			if ((changedCancelledState(prev, v) && !DeliveredState.hasDeliveredState(prev) && !DeliveredState.hasDeliveredState(v)) ||
				changedNotes(prev, v)) {

				ServiceVisit p = this.familyUtil.getParent(v);
				if (p != null) {
					if (factory.useLegacySync()) {
						updateParentInExternalCalenderLegacy(p);
					} else {
						// Outside legacy mode the parent is only marked for a sync command, using
						// a version modifier built from the parent and the child's version.
						this.externalCommandUtil.requestCommand(this.serviceVisitService, p.getId(), this.serviceVisitService.getVersionModifierFactory().getVersionModifier(p, v.getVersion()));
					}
				}
			}
		}
	}

	private void updateMasterVisit(ServiceVisit prev, ServiceVisit v) {
		// Only a non-deleted slave visit whose route changed between versions affects its master,
		// and only outside legacy mode.
		if (prev != null && !v.isDeleted() && SlaveVisitRule.isSlaveVisit(v) && ServiceVisitUtil.changeOfRoute(prev, v)) {
			ServiceVisit master = this.serviceVisitService.getResource(SlaveVisitRule.getMasterVisit(v));
			if (master != null && !factory.useLegacySync()) {
				this.externalCommandUtil.requestCommand(this.serviceVisitService, master.getId(), this.serviceVisitService.getVersionModifierFactory().getVersionModifier(master, v.getVersion()));
			}
		}
	}

	private void updateParentInExternalCalenderLegacy(ServiceVisit v) {
		//update external calendar with parent visit
		Map<String, String> propertyUpdateMap = new TreeMap<>();
		try {
			// A retired parent has its external entry removed; otherwise the parent is passed as
			// both the previous and the new version.
			if (familyUtil.isRetired(v)) { 
				propertyUpdateMap = factory.cleanCalendar(v);
			} else {
				propertyUpdateMap = factory.updateCalendar(v, v);
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "Could not update external calendar. visitId="+v.getId(), e);
		}
		// After an IOException the map is still empty, so nothing is written back to the parent.
		if(!propertyUpdateMap.isEmpty()) {
			serviceVisitService.addResourceProperties(v.getId(), propertyUpdateMap, serviceVisitService.getVersionModifierFactory().getVersionModifier(v, v.getVersion()));
		}
	}

	/**
	 * Synchronize changes with external Calendar
	 * @param prev - previous visit
	 * @param v - next visit
	 * @return map of external propertyupdates. Links visit to external calendar
	 */
	private Map<String, String> updateExternalCalender(ServiceVisit prev, ServiceVisit v) {
		Map<String, String> prop = new HashMap<>();
		try {
			// Parent and master propagation runs only for non-tentative calendar visits, and
			// before this visit's own sync.
			if (nonTentativeCalendarVisit(v)) {
				updateParentForChangedCancelationOrNote(prev,v);
				updateMasterVisit(prev, v);
			}
			if (factory.useLegacySync()) {
				prop.putAll(updateExternalCalenderLegacy(prev, v));
			} else if (externalCommandUtil.isRequested(v))  {
				// Delete takes precedence over update; a requested visit that is ignored but has
				// no external entry gets neither, yet is still marked done.
				if (deleteNeeded(v)) {
					prop.putAll(factory.cleanCalendar(v));
				} else if (!ignore(v)) {
					prop.putAll(factory.updateCalendar(prev,v));
				}
				externalCommandUtil.setDone(prop);
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "Could not update external calendar. visitId="+v.getId(), e);
			// The error message is returned under curaError, so it is stored with the visit
			// instead of the event failing.
			prop.put("curaError", ExternalResource.getErrorMessage(e));
		}
		

		return prop;

	}

	private Map<String, String> updateExternalCalenderLegacy(ServiceVisit prev, ServiceVisit v) throws IOException {
		Map<String, String> prop = new HashMap<>();
		// Unlike the pre-update rule, the delete branch here has no calendar-owner check, so any
		// ignored visit with an external entry is cleaned.
		if(deleteNeeded(v)) {
			prop.putAll(factory.cleanCalendar(v));
		} else if (updateNeeded(prev,v)) {
			prop.putAll(factory.updateCalendar(prev,v));
		}
		return prop;
	}

	private boolean nonTentativeCalendarVisit(ServiceVisit v) {
		return v.getCurrentOwner() == ServiceVisit.Origin.Calendar && !v.isTentative();
	}

	private boolean ignore(ServiceVisit v) {
		return v.isDeleted() || ServiceVisitFamilyUtil.isChild(v) || familyUtil.isRetired(v);
	}
	private boolean deleteNeeded(ServiceVisit v) {
		//external version exists but visit is not to be synced
		return factory.hasExternal(v) && ignore(v);
	}

	private boolean updateNeeded(ServiceVisit prev, ServiceVisit updated ) {
		
		// Visits that are not owned by the calendar, are tentative, deleted, children or retired
		// never trigger an update.
		if (!nonTentativeCalendarVisit(updated) || ignore(updated)) {
			return false;
		}
		//first external sync
		if (prev == null || !factory.hasExternal(prev)) {
			return true;
		}
		if (updated.getProperty(factory.getExternalErrorSubId()) != null) {
			//a previous sync of this visit failed, try again
			return true;
		}
		//subsequent sync.
		boolean needed = false;
		// The non-short-circuit |= runs every check, and any single true result makes the sync
		// needed.
		needed |= changedDscription(prev, updated);
		needed |= changedNotes(prev, updated);
		needed |= changedChildren(prev, updated);
		needed |= !SlaveVisitRule.sameSlaves(prev, updated);
		needed |= changedState(prev, updated);
		needed |= changedVisitMode(prev, updated);
		needed |= changedCancellation(prev, updated);
		needed |= wasPulled(prev, updated);
		needed |= wasMoved(prev, updated);
		needed |= changedMovedBy(prev, updated);
		needed |= leavesFamily(prev, updated);
		return needed;
	}
	private boolean changedDscription(ServiceVisit prev, ServiceVisit updated) {
		return !updated.getDescription().equals(prev.getDescription());
	}
	
	private boolean changedNotes(ServiceVisit prev, ServiceVisit updated) {
		// Notes live in the adhocDesc property, and Objects.equals treats two missing values as
		// unchanged.
		return !Objects.equals(updated.getProperty("adhocDesc"),prev.getProperty("adhocDesc"));
	}
	private boolean changedChildren(ServiceVisit prev, ServiceVisit updated) {
		return !ServiceVisitFamilyUtil.sameChildren(prev,updated);
	}
	private boolean changedCancelledState(ServiceVisit prev, ServiceVisit updated) {
		return VisitLifeCycleState.changedCancelledState(prev,updated);

	}
	private boolean changedState(ServiceVisit prev, ServiceVisit updated) {
		return VisitLifeCycleState.changedState(prev, updated);
	}
	
	private boolean changedVisitMode(ServiceVisit prev, ServiceVisit updated) {
		return !VisitMode.sameVisitMode(prev, updated);
	}
	private boolean changedCancellation(ServiceVisit prev, ServiceVisit updated) {
		return !Objects.equals(CancellationUtil.getCancellationId(prev),CancellationUtil.getCancellationId(updated));
	}
	private boolean wasMoved(ServiceVisit prev, ServiceVisit updated) {
		return ServiceVisitUtil.wasMoved(prev, updated);
	}
	private boolean changedMovedBy(ServiceVisit prev, ServiceVisit updated) {
		return MovedBy.changedMovedBy(prev, updated);
	}
	private boolean wasPulled(ServiceVisit prev, ServiceVisit updated) {
		// This is true when tentativeness flips in either direction. updateNeeded has already
		// rejected a tentative updated visit, so in practice it fires only when prev was tentative
		// and updated is not.
		return (updated.isTentative() ^ prev.isTentative());
	}
	private boolean leavesFamily(ServiceVisit prev, ServiceVisit updated) {
		return ResourceFamilyUtil.leavesFamily(prev, updated);
	}
}
