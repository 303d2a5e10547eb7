/*
 * Detects which parts of a service agreement changed between two states and records the result in
 * a caller-supplied property map, as an encoded change report and an order process status. The
 * constructor registers comparison functions per change id and reads two feature parameters: the
 * ids to ignore and whether planned end dates must always be confirmed. setChangeAndProcessStatus
 * either sends the update to the ending flow, or builds a report, merges it with any stored one
 * and marks planned or in-progress agreements as changed. setChangeReport writes only the report.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;

public class ServiceAgreementChangeReportUtil {

	public static ServiceAgreementChangeReport getChangeReport(ServiceAgreement sa) {
		
		return new ServiceAgreementChangeReport(sa);
	
	}

	/**
	 * Change ids skipped when a report is built. The comma-separated feature parameter replaces
	 * the whole set; its default is description, notes and inActivePeriod. A null parameter value
	 * keeps the current set.
	 */
	private Set<String> ignoreIds = new HashSet<>();
	/**
	 * Holds the comparison functions for each change id, in a TreeMap so reports are built in
	 * sorted id order. An id can have several checks, and it is marked as changed if any of them
	 * returns true.
	 */
	private Map<String,Set<BiFunction<ServiceAgreement,ServiceAgreement,Boolean>>> handlers = new TreeMap<>();
	private PropertySetValueMonitor<Boolean> alwaysConfirmEndDate;
	/**
	 * The value written to the process status on a change: CHANGED while the feature is enabled
	 * and null otherwise. The monitor callback keeps it current.
	 */
	private String serviceAgreementChangedState = null;
	private FeatureConfigurationMonitor monitor;
	

	public static	final String PROPERTYSET_ID_IGNORE_IDS = "ignoreAttributes";
	public static	final String PROPERTYSET_ID_CONFIRM_END_DATE = "alwaysConfirmPlannedEndDate";
	public static final String PROPERTY_ID_CHANGE_REPORT = "changeReport";
	
	public static final String CHANGE_ID_RESOURCE_GROUPS = "resourceGroups";
	public static final String CHANGE_ID_QUALIFICATIONS = "qualifications";
	public static final String CHANGE_ID_START = "start";
	public static final String CHANGE_ID_END = "end";
	public static final String CHANGE_ID_DESCRIPTION = "description";
	
	public static final String CHANGE_ID_NOTES = "notes";
	public static final String CHANGE_ID_VISIT_HOURS = "visitHours";
	public static final String CHANGE_ID_VISIT_FREQUENCY = "visitFrequency";
	public static final String CHANGE_ID_DISTRIBUTIONS = "distributions";
	public static final String CHANGE_ID_DELIVERYGROUP = "deliveryGroup";
	
	public static final String CHANGE_ID_INACTIVEPERIOD = "inActivePeriod";
	
	private static final String[] DEFAULT_IGNORE_IDS = {CHANGE_ID_DESCRIPTION,CHANGE_ID_NOTES,CHANGE_ID_INACTIVEPERIOD};
	
	
	public ServiceAgreementChangeReportUtil(PropertyService propertyService) {
		monitor = ServiceAgreementStatusFlow.getFeatureConfigurationMonitor(propertyService);
		monitor.getFeatureEnabledMonitor().setAndFireCallback(enabled -> serviceAgreementChangedState	= enabled ? ServiceAgreementOrderStatus.PROPERTY_VALUE_CHANGED : null);

		registerChangeHandler(CHANGE_ID_START,(p,c) -> !Objects.equals(p.getStartDate(), c.getStartDate()));
		registerChangeHandler(CHANGE_ID_END,(p,c) -> !Objects.equals(p.getEndDate(), c.getEndDate()));
		registerChangeHandler(CHANGE_ID_QUALIFICATIONS,(p,c) -> QualificationUtil.qualificationsChanged(p,c));
		registerChangeHandler(CHANGE_ID_RESOURCE_GROUPS,(p,c) -> !ResourceGroupUtil.sameGroups(c,p));
		// Never reports a difference, so distributions only appear in a report through the
		// single-id setChangeAndProcessStatus overload.
		registerChangeHandler(CHANGE_ID_DISTRIBUTIONS,(p,c) -> false);
		registerChangeHandler(CHANGE_ID_VISIT_FREQUENCY,(p,c) -> !Objects.equals(p.getVisitFrequency(),c.getVisitFrequency()));
		registerChangeHandler(CHANGE_ID_VISIT_HOURS,(p,c) -> !Objects.equals(p.getVisitHours(),c.getVisitHours()));
		registerChangeHandler(CHANGE_ID_NOTES,(p,c) -> !Objects.equals(p.getProperty(CHANGE_ID_NOTES),c.getProperty(CHANGE_ID_NOTES)));
		registerChangeHandler(CHANGE_ID_DESCRIPTION,(p,c) -> !Objects.equals(p.getDescription(),c.getDescription()));
		// Duration and time-slot changes are also reported under visitFrequency, so that id is set
		// if any of its three checks differs.
		registerChangeHandler(CHANGE_ID_VISIT_FREQUENCY,(p,c) -> !Objects.equals(p.getDuration(),c.getDuration()));
		registerChangeHandler(CHANGE_ID_VISIT_FREQUENCY,(p,c) -> new DayTimeIntervalUtil(propertyService).changedTimeSlots(p,c));
		registerChangeIdExceptions(propertyService);
		
	}
	private void registerChangeIdExceptions(PropertyService propertyService) {
		String defaultIgnores = String.join(",",DEFAULT_IGNORE_IDS);
		FeatureConfigurationMonitor functionEnabledMonitor = ServiceAgreementStatusFlow.getFeatureConfigurationMonitor(propertyService);
		functionEnabledMonitor.getStringParameterMonitor(PROPERTYSET_ID_IGNORE_IDS,defaultIgnores).setAndFireCallback(encoding -> {
			if (encoding != null) {
				ignoreIds = new HashSet<>(Arrays.asList(encoding.split(",")));
			}
		});
		alwaysConfirmEndDate = functionEnabledMonitor.getBooleanParameterMonitor(PROPERTYSET_ID_CONFIRM_END_DATE,false);

	}

	private void registerChangeHandler(String id, BiFunction<ServiceAgreement,ServiceAgreement,Boolean> evaluator) {
		// getOrDefault followed by put accumulates evaluators, so registering the same id again
		// adds to its set instead of replacing it.
		Set<BiFunction<ServiceAgreement,ServiceAgreement,Boolean>> evaluators = handlers.getOrDefault(id,new HashSet<>());
		evaluators.add(evaluator);
		handlers.put(id, evaluators);
	}

	/**
	 * True when the updated agreement is already completed. It is also true when
	 * alwaysConfirmPlannedEndDate is on and the updated agreement is a child with an end date.
	 */
	private boolean confirmEnd(ServiceAgreement updated) {
		return ServiceAgreementOrderStatus.isCompleted(updated) ||
				((alwaysConfirmEndDate.getValue() && ServiceAgreementFamilyUtil.isChild(updated) && updated.getEndDate() != null));
	}
	
	public void setChangeAndProcessStatus(ServiceAgreement updated, ServiceAgreement prev, Map<String,String> properties) {
		// The report is built before the branch, but the ending branch does not use it.
		ServiceAgreementChangeReport changeReport = createChangeReport(prev,updated);
		if (confirmEnd(updated)) {
			ServiceAgreementOrderStatus.setEndingProcessStatus(prev,updated,properties);
		} else {
			setChangeAndProcessStatus(changeReport,prev,properties);
		}
	}
	
	private ServiceAgreementChangeReport createChangeReport(ServiceAgreement prev, ServiceAgreement current) {
		ServiceAgreementChangeReport report = new ServiceAgreementChangeReport();
		handlers.entrySet().forEach(e -> {
			if (!ignoreIds.contains(e.getKey())) {
				if (e.getValue().stream().anyMatch(evaluator -> evaluator.apply(prev, current))) {
					// Each recorded change is paired with the id of the previous version.
					report.addChange(e.getKey(),prev.getVersion().getId());
				}
			}
		});
		return report;
	}

	public void setChangeAndProcessStatus(ServiceAgreement prev, String changeId, Map<String,String> properties) {
		ServiceAgreementChangeReport changeReport = createChangeReport(prev,changeId);
		setChangeAndProcessStatus(changeReport,prev,properties);
	}
	private ServiceAgreementChangeReport createChangeReport(ServiceAgreement prev, String changeId) {
		ServiceAgreementChangeReport report = new ServiceAgreementChangeReport();
		if (!ignoreIds.contains(changeId)) {
			report.addChange(changeId,prev.getVersion().getId());
		}
		return report;
	}

	
	
	public static ServiceAgreementChangeReport mergeChangeReports(ServiceAgreementChangeReport prev, ServiceAgreementChangeReport current) {
		ServiceAgreementChangeReport merged = new ServiceAgreementChangeReport();
		merged.addAllChanges(prev);
		merged.addAllChanges(current);
		return merged;
	}

	
	
	public static boolean hasReport(ServiceAgreement sa) {
		return sa.getProperty(PROPERTY_ID_CHANGE_REPORT) != null; 
	}
	
	private void setChangeAndProcessStatus(ServiceAgreementChangeReport changeReport, ServiceAgreement planA, Map<String,String> properties) {
		// Agreements with no process status are left untouched, and so are empty reports. Example:
		// a PLANNED prev with a new start date gives a report holding only start, and the process
		// status becomes CHANGED.
		if (!ServiceAgreementOrderStatus.isNew(planA) && changeReport.anyChanges()) {

			if (monitor.isEnabled()) {
				ServiceAgreementChangeReport extendedReport;
				// A planned agreement starts a fresh report. In any other status, the report
				// stored on planA is merged with the new one, so earlier changes are kept
				// alongside the new ones.
				if (ServiceAgreementOrderStatus.isPlanned(planA)) {
					extendedReport = changeReport;
				} else {
					extendedReport = mergeChangeReports(ServiceAgreementChangeReportUtil.getChangeReport(planA),changeReport);
				}
				properties.put(PROPERTY_ID_CHANGE_REPORT,extendedReport.encode());
			}
			// This runs even when the feature is disabled, and then the value written is null.
			if (ServiceAgreementOrderStatus.isPlanned(planA) || ServiceAgreementOrderStatus.isInProgress(planA)) {
				properties.put(ServiceAgreementOrderStatus.PROPERTY_ID_PROCESS,serviceAgreementChangedState);
			}
		}
	}

	/**
	 * Unlike setChangeAndProcessStatus, this skips the order-status and confirm-end rules, does
	 * not merge with a stored report and leaves the process status alone. Nothing is written when
	 * no id changed.
	 */
	public void setChangeReport(ServiceAgreement prev, ServiceAgreement updated, Map<String,String> properties) {
		if (monitor.isEnabled()) {
			ServiceAgreementChangeReport changeReport = createChangeReport(prev,updated);
			if (changeReport.anyChanges()) {
				properties.put(ServiceAgreementChangeReportUtil.PROPERTY_ID_CHANGE_REPORT,changeReport.encode());
			}
		}
		
	}
	

}
